package unnamed;

import java.util.Vector;

/**
 * One page in the history: its address and post data, the focused index and the fold flags.
 */
public final class HistoryEntry {
	public String key;
	public byte[] data;
	public int position = -1;
	public Vector values;

	public HistoryEntry(String key, byte[] data) {
		this.key = key;
		this.data = data;
	}
}
