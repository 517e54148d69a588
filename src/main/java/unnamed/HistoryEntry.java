package unnamed;

import java.util.Vector;

/**
 * One page in the history: its address and post data, the focused index and the fold flags.
 */
public final class HistoryEntry {
	public String url;
	public byte[] postData;
	public int selectedIndex = -1;
	public Vector foldStates;

	public HistoryEntry(String url, byte[] postData) {
		this.url = url;
		this.postData = postData;
	}
}
