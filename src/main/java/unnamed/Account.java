package unnamed;

public final class Account {
	public int uin = 0;
	public boolean rememberPassword = false;
	public boolean hasPassword = false;
	public byte[] passwordDigest = null;
	public int iconIndex = 0;
	public String name = "";
	public boolean visible = true;
	public short lastZoneId = 0;
	public boolean active = true;
	
	public Account() {
	}
	
	/**
	 * hasPassword is true only for a non-empty digest. A null or empty name falls back to the
	 * number as text, e.g. 42 gives "42".
	 */
	public Account(int uin, boolean rememberPassword, byte[] passwordDigest, int iconIndex,
			String name, boolean visible, short lastZoneId, boolean active) {
		this.uin = uin;
		this.rememberPassword = rememberPassword;
		this.active = active;
		this.passwordDigest = passwordDigest;
		if(this.passwordDigest != null && this.passwordDigest.length != 0) {
			this.hasPassword = true;
		} else {
			this.hasPassword = false;
		}
		
		this.iconIndex = iconIndex;
		if(name != null && name.length() != 0) {
			this.name = name;
		} else {
			this.name = Integer.toString(uin);
		}
		
		this.visible = visible;
		this.lastZoneId = lastZoneId;
	}
}
