package unnamed;

import java.util.Hashtable;

// Small number and lookup helpers
public final class IndexMapper {
    private static Hashtable entries = new Hashtable();

    // The value of a decimal string, or -1 when it is not one
    public static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    public static boolean isNumber(String s) {
        if (s == null || s.length() == 0) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') return false;
        }
        return true;
    }

    public static String format(int value) {
        return String.valueOf(value);
    }

    public static int indexOf(int value, int[] array) {
        if (array == null) return -1;
        for (int i = 0; i < array.length; i++) if (array[i] == value) return i;
        return -1;
    }

    public static int indexOf(short value, short[] array) {
        if (array == null) return -1;
        for (int i = 0; i < array.length; i++) if (array[i] == value) return i;
        return -1;
    }

    // Keeps the value and its type under key
    public static void addEntry(String key, String value, byte type) {
        entries.put(key, new Object[] { value, new Byte(type) });
    }
}
