/*
 * Holds a pair of short x and y coordinates.
 */
package unnamed;

public final class ShortPoint {

	public short x;
	public short y;
	
	public ShortPoint() { }
	public ShortPoint(short x, short y) {
		this.x = x;
		this.y = y;
	}
	
}
