package unnamed;

/**
 * String helpers for the markup parser.
 */
public final class StringUtil {

	/**
	 * A null on either side is equal only to another null.
	 */
	public static boolean equalsIgnoreCase(String a, String b) {
		if (a == null || b == null) {
			return a == b;
		}
		return a.equalsIgnoreCase(b);
	}

	/**
	 * Each run of spaces, tabs and line breaks becomes one space.
	 */
	public static String normalize(String text) {
		StringBuffer buffer = new StringBuffer();
		boolean space = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
				if (!space) {
					buffer.append(' ');
				}
				space = true;
			} else {
				buffer.append(c);
				space = false;
			}
		}
		return buffer.toString();
	}
}
