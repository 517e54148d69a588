package unnamed;

public final class Account {
	public int itemId = 0;
	public boolean enabled = false;
	public boolean hasData = false;
	public byte[] data = null;
	public int count = 0;
	public String name = "";
	public boolean visible = true;
	public short level = 0;
	public boolean active = true;
	
	public Account() {
	}
	
	/**
	 * hasData is true only for a non-empty array. A null or empty name falls back to the id as
	 * text, e.g. 42 gives "42".
	 */
	public Account(int itemId, boolean isEnabled, byte[] dataArray, int countValue, String itemName,
			boolean isVisible, short levelValue, boolean isActive) {
		this.itemId = itemId;
		this.enabled = isEnabled;
		this.active = isActive;
		this.data = dataArray;
		if(this.data != null && this.data.length != 0) {
			this.hasData = true;
		} else {
			this.hasData = false;
		}
		
		this.count = countValue;
		if(itemName != null && itemName.length() != 0) {
			this.name = itemName;
		} else {
			this.name = Integer.toString(itemId);
		}
		
		this.visible = isVisible;
		this.level = levelValue;
	}
}
