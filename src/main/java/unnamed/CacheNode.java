/*
 * Plain linked record; next chains nodes, and its numeric fields start at zero.
 */
package unnamed;

public final class CacheNode {
	int index = 0;
	Object data;
	Object owner;
	CacheNode next;
	int size = 0;
	short flags = 0;

	CacheNode() {
	}
}
