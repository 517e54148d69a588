package unnamed;

/**
 * Receives each document the parser completes.
 */
public interface ParseListener {
	void parse(Document document);
}
