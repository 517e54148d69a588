package unnamed;

/**
 * A rectangle given by its four edges.
 */
public final class Display3 {
	public short left;
	public short top;
	public short right;
	public short bottom;

	public Display3() {
	}

	public Display3(short left, short top, short right, short bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}
}
