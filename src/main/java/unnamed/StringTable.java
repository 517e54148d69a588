package unnamed;

/**
 * A table of strings with five columns per row.<br>
 * For attribute descriptions.<br>
 */
public final class StringTable {

	/**
	 * Number of rows; each row has five columns
	 */
	private int rowCount = 0;
	/**
	 * Storage of all the strings
	 */
	private String[] cells = null;

	/**
	 * Accessor for row count
	 * 
	 */
	public final int getCount() {
		return rowCount;
	}

	/**
	 * Accessor for getting a row's name.
	 * 
	 */
	public final String getName(int row) {
		if (row < 0 || row >= rowCount)
			return null;
		// Each row uses five consecutive cells: property, name, value, caption, description; e.g.
		// the name of row 2 is cells[11].
		return cells[row * 5 + 1];
	}

	/**
	 * Accessor for getting a row's description.
	 * 
	 */
	public final String getDescription(int row) {
		if (row < 0 || row >= rowCount)
			return null;
		return cells[row * 5 + 4];
	}

	/**
	 * Add a new attribute value.
	 * 
	 * @param property
	 *            IN: the property that the new value belongs to.
	 * @param name
	 *            IN: the text name of the new value.
	 * @param value
	 *            IN: the digital value of the new value.
	 * @param caption
	 *            IN: the caption label of the new value.
	 * @param description
	 *            IN: the detailed description of the new value.
	 */
	public final void addRow(String property, String name, String value,
			String caption, String description) {
		int needed_rows = rowCount + 1;
		if (needed_rows > 0) {
			if (cells == null || cells.length == 0) {
				// The first allocation holds 25 cells (five rows) and doubles until the new row
				// fits.
				int i = 25;
				for (; i < (needed_rows * 5); i <<= 1)
					;
				String[] tmp_cells = new String[i];
				if (rowCount > 0) {
					System.arraycopy(cells, 0, tmp_cells, 0,
							rowCount * 5);
				}
				cells = tmp_cells;
			} else {
				int capacity = cells.length;
				if (capacity < (needed_rows * 5)) {
					// Grows by doubling; e.g. 25 cells become 50 when the sixth row needs 30.
					for (; capacity < (needed_rows * 5); capacity <<= 1)
						;
					String[] tmp_cells = new String[capacity];
					if (rowCount > 0) {
						System.arraycopy(cells, 0, tmp_cells, 0,
								rowCount * 5);
					}
					cells = tmp_cells;
				}
			}
		}
		// The row is written at the old rowCount, which is raised only after all five cells are
		// set.
		cells[rowCount * 5 + 0] = property;
		cells[rowCount * 5 + 1] = name;
		cells[rowCount * 5 + 2] = value;
		cells[rowCount * 5 + 3] = caption;
		cells[rowCount * 5 + 4] = description;
		rowCount += 1;
	}

	/**
	 * Set an attribute's description string
	 * 
	 * @param row
	 * @param description
	 */
	public final void setDescription(int row, String description) {
		// Unlike the getters, which return null, an out-of-range row throws here.
		if (row < 0 || row >= rowCount)
			throw new ArrayIndexOutOfBoundsException(
					"Attempt to modify attribute at illegal index: " + row);
		cells[row * 5 + 4] = description;
	}
}
