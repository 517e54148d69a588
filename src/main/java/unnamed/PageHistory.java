/*
 * Back and forward page history: a Vector of HistoryEntry with a cursor index that is -1 when
 * empty. push discards entries after the cursor and appends. stepBack and stepForward only move
 * the cursor, so callers check peekPrevious or peekNext first. Every read and write synchronizes
 * on one shared lock object.
 */
package unnamed;

import java.util.Vector;

public final class PageHistory {
	/**
	 * Zero-length array used only as the monitor for every method.
	 */
	int[] lock = new int[0];
	Vector pages = new Vector();
	int index = -1;

	public final HistoryEntry peekPrevious() {
		synchronized (this.lock) {
			int prev = this.index - 1;
			if (prev >= 0) {
				return (HistoryEntry) this.pages.elementAt(prev);
			}
			return null;
		}
	}

	/**
	 * Moves the cursor without a range check; pair it with a non-null peekPrevious.
	 */
	public final void stepBack() {
		synchronized (this.lock) {
			this.index = this.index - 1;
		}
	}

	public final HistoryEntry current() {
		synchronized (this.lock) {
			if (this.index >= 0) {
				return (HistoryEntry) this.pages.elementAt(this.index);
			}
			return null;
		}
	}

	public final void stepForward() {
		synchronized (this.lock) {
			this.index = this.index + 1;
		}
	}

	public final HistoryEntry peekNext() {
		synchronized (this.lock) {
			int next = this.index + 1;
			if (next < this.pages.size()) {
				return (HistoryEntry) this.pages.elementAt(next);
			}
			return null;
		}
	}

	public final void push(HistoryEntry entry) {
		synchronized (this.lock) {
			// drop any forward history before appending
			while (this.index < this.pages.size() - 1) {
				this.pages.removeElementAt(this.pages.size() - 1);
			}
			this.pages.addElement(entry);
			this.index = this.index + 1;
		}
	}

	/**
	 * Searches newest first and updates only the first entry whose url and post data both match.
	 * With no match, history is left unchanged.
	 */
	public final void updateEntry(String url, byte[] postData, int selectedIndex, Vector foldStates) {
		synchronized (this.lock) {
			int idx = this.pages.size();
			while (--idx >= 0) {
				HistoryEntry entry;
				if ((entry = (HistoryEntry) this.pages.elementAt(idx)).url.equals(url)
						&& HttpRequest.areEqual(entry.postData, postData)) {
					entry.selectedIndex = selectedIndex;
					entry.foldStates = foldStates;
					return;
				}
			}
		}
	}
}
