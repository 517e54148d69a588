package unnamed;

import java.io.EOFException;

/**
 * Reads one received server packet. position runs from the start to end (exclusive); mark is the
 * start of the body, set by markBody.
 */
public final class PacketReader {
    private final byte[] data;
    public int position;
    public int end;
    public int mark;
    public short subCommand;
    public int sequence;

    public PacketReader(byte[] data) {
        this.data = data;
        this.end = data.length;
    }

    public final byte readByte() throws EOFException {
        if (position >= end) {
            throw new EOFException();
        }
        return data[position++];
    }

    public final short readShort() throws EOFException {
        if (position + 2 > end) {
            throw new EOFException();
        }
        int v = ((data[position] & 255) << 8) | (data[position + 1] & 255);
        position += 2;
        return (short) v;
    }

    public final int readInt() throws EOFException {
        if (position + 4 > end) {
            throw new EOFException();
        }
        int v = ((data[position] & 255) << 24) | ((data[position + 1] & 255) << 16)
                | ((data[position + 2] & 255) << 8) | (data[position + 3] & 255);
        position += 4;
        return v;
    }

    /**
     * Copies at most len bytes and returns how many were copied, or -1 at the end.
     */
    public final int read(byte[] buffer, int offset, int len) {
        int n = Math.min(len, end - position);
        if (n <= 0) {
            return len == 0 ? 0 : -1;
        }
        System.arraycopy(data, position, buffer, offset, n);
        position += n;
        return n;
    }

    public final void readFully(byte[] buffer) throws EOFException {
        if (position + buffer.length > end) {
            throw new EOFException();
        }
        System.arraycopy(data, position, buffer, 0, buffer.length);
        position += buffer.length;
    }

    /**
     * The unsigned two-byte length that prefixes a string.
     */
    public final int readLength() throws EOFException {
        return readShort() & 0xffff;
    }

    /**
     * Mirror of DataWriter.writeString: a two-byte length, then UTF-8 bytes.
     */
    public final String readString() throws EOFException {
        int len = readLength();
        byte[] bytes = new byte[len];
        readFully(bytes);
        return decodeString(bytes);
    }

    public final void skip(long count) throws EOFException {
        if (count < 0 || position + count > end) {
            throw new EOFException();
        }
        position += (int) count;
    }

    public final void reset() {
        position = mark;
    }

    public final void markBody() {
        mark = position;
    }

    public static String decodeString(byte[] bytes) {
        try {
            return new String(bytes, "UTF-8");
        } catch (Exception e) {
            return new String(bytes);
        }
    }

    /**
     * Replaces every marker found from index from on; text without the marker comes back as is.
     */
    public static String replace(String text, int from, String marker, String replacement) {
        if (text == null || marker == null || marker.length() == 0) {
            return text;
        }
        if (replacement == null) {
            replacement = "";
        }
        StringBuffer sb = new StringBuffer();
        int start = 0;
        int idx = text.indexOf(marker, from);
        while (idx != -1) {
            sb.append(text.substring(start, idx)).append(replacement);
            start = idx + marker.length();
            idx = text.indexOf(marker, start);
        }
        sb.append(text.substring(start));
        return sb.toString();
    }
}
