package unnamed;

public final class TextUtils {
    // Index of the first code that text has at pos, or -1
    public static int matchAt(String text, int pos, String[] codes) {
        if (text == null || codes == null) return -1;
        for (int i = 0; i < codes.length; i++) {
            if (codes[i] != null && codes[i].length() > 0 && text.startsWith(codes[i], pos)) return i;
        }
        return -1;
    }

    public static String padTwoDigits(int value) {
        return value < 10 ? "0" + value : String.valueOf(value);
    }
}
