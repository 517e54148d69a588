package unnamed;

/**
 * Receives each document the parser completes.
 */
public interface ParseListener {
	void onDocument(Document document);
}
