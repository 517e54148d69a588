/*
 * Scans the text once, copying ordinary characters and replacing each run from an ampersand to the
 * next semicolon with its character when it names a known entity or a decimal or hexadecimal code.
 */
package unnamed;

/**
 * Replaces character entities in markup text. An unknown entity is kept as written.
 */
public final class EntityDecoder {

	public static String decode(String text) {
		// Text without any ampersand, or null, is returned as the same object without building a
		// buffer.
		if (text == null || text.indexOf('&') == -1) {
			return text;
		}
		StringBuffer buffer = new StringBuffer();
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			int end = text.indexOf(';', i);
			if (c != '&' || end == -1) {
				buffer.append(c);
				i++;
				continue;
			}
			String name = text.substring(i + 1, end);
			int code = -1;
			if (name.equals("amp")) {
				code = '&';
			} else if (name.equals("lt")) {
				code = '<';
			} else if (name.equals("gt")) {
				code = '>';
			} else if (name.equals("quot")) {
				code = '\"';
			} else if (name.equals("apos")) {
				code = '\'';
			} else if (name.equals("nbsp")) {
				code = 0xa0;
			} else if (name.startsWith("#x") || name.startsWith("#X")) {
				try {
					code = Integer.parseInt(name.substring(2), 16);
				} catch (NumberFormatException e) {
				}
			} else if (name.startsWith("#")) {
				try {
					code = Integer.parseInt(name.substring(1));
				} catch (NumberFormatException e) {
				}
			}
			// An unknown or unparsable name copies only the ampersand and resumes right after it,
			// so "&foo;" stays as written; a match jumps past the semicolon, so "&amp;lt;" yields
			// "&lt;" and not "<".
			if (code < 0) {
				buffer.append(c);
				i++;
			} else {
				buffer.append((char) code);
				i = end + 1;
			}
		}
		return buffer.toString();
	}
}
