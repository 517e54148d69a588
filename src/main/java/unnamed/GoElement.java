package unnamed;

/**
 * A go task: address, method and whether the referring page is sent.
 */
public final class GoElement extends TreeNode {
	public String href;
	public String method;
	public boolean sendReferer = false;

	public final void setHref(String href) {
		this.href = href;
	}

	public final void setMethod(String method) {
		this.method = method;
	}

	public final void setSendReferer(boolean sendReferer) {
		this.sendReferer = sendReferer;
	}
}
