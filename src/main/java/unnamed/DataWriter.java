package unnamed;

/**
 * Binary data writer.
 *
 * <pre>
 * 	used to write structured binary packets for messaging.
 * </pre>
 **/

public final class DataWriter {
    /**
     * Only the first length bytes are data; the rest is spare capacity.
     */
    private byte[] buffer;

    private int length;

    /**
     * used to mark the position of message header.
     */
    private int mark;

    /**
     * used to calculate the length of a sized block.
     */
    private int lengthOffset;

    /**
     * Construct an empty DataWriter.
     */
    public DataWriter() {
        // Starts with 100 bytes and grows on demand.
        buffer = new byte[100];
    }

    /**
     * Write a single byte.
     *
     * @param value IN: the byte to write.
     */
    private void appendByte(int value) {
        byte[] grown;
        int newLength;
        if ((newLength = length + 1) > buffer.length) {
            // Grows to twice the capacity or to exactly what is needed, whichever is larger; e.g.
            // 100 becomes 200.
            grown = new byte[Math.max(buffer.length << 1, newLength)];
            System.arraycopy(buffer, 0, grown, 0, length);
            buffer = grown;
        }
        buffer[length] = (byte) value;
        length = newLength;
    }

    /**
     * Write an array of bytes.
     *
     * @param bytes IN: the bytes to write.
     */
    public final void writeBytes(byte[] bytes) {
        int cnt = bytes.length;
        int offs = 0;
        // The whole array is written. A null array throws NullPointerException before this check.
        if (0 <= bytes.length && cnt >= 0 && offs + cnt <= bytes.length && offs + cnt >= 0) {
            // Writing zero bytes leaves the buffer untouched.
            if (cnt != 0) {
                byte[] grown;
                int newLength;
                if ((newLength = length + cnt) > buffer.length) {
                    grown = new byte[Math.max(buffer.length << 1, newLength)];
                    System.arraycopy(buffer, 0, grown, 0, length);
                    buffer = grown;
                }
                System.arraycopy(bytes, offs, buffer, length, cnt);
                length = newLength;
                return;
            }
            return;
        }
        throw new IndexOutOfBoundsException();
    }

    /**
     * Get message bytes contained in the buffer.
     */
    public final byte[] toBytes() {
        buffer[1] = (byte) (length >>> 24);
        buffer[2] = (byte) (length >>> 16);
        buffer[3] = (byte) (length >>> 8);
        buffer[4] = (byte) length;
        // Returns the internal array itself when it is exactly full, otherwise a trimmed copy.
        if (buffer.length == length) {
            return buffer;
        }
        byte[] bytes;
        System.arraycopy(buffer, 0, (bytes = new byte[length]), 0, length);
        return bytes;
    }

    /**
     * Write a single byte.
     *
     * @param value IN: the byte to write.
     */
    public final void writeByte(int value) {
        appendByte(value);
    }

    /**
     * Write a 2-byte short integer.
     *
     * @param value IN: the short to write.
     */
    public final void writeShort(int value) {
        // High byte first; only the low 16 bits are kept, e.g. 0x1234 gives 0x12, 0x34.
        appendByte(value >>> 8 & 255);
        appendByte(value & 255);
    }

    /**
     * Write a 4-byte integer.
     *
     * @param value IN: the integer to write.
     */
    public final void writeInt(int value) {
        // Most significant byte first.
        appendByte(value >>> 24);
        appendByte(value >>> 16 & 255);
        appendByte(value >>> 8 & 255);
        appendByte(value & 255);
    }

    /**
     * Write a String.
     *
     * @param string IN: the string to write.
     */
    public final void writeString(String string) {
        // Null is written as a zero length with no data, the same as an empty string.
        if (string == null) {
            writeShort(0);
            return;
        }
        byte[] bytes;
        if ((bytes = toUtf8(string)) != null) {
            // The prefix counts encoded bytes, not characters, and only its low 16 bits are
            // written.
            writeShort(bytes.length);
            writeBytes(bytes);
            return;
        }
        writeShort(0);
    }

    /**
     * Write a long String.
     *
     * @param string IN: the string to write.
     */
    public final void writeLongString(String string) {
        if (string == null) {
            writeInt(0);
            return;
        }
        byte[] bytes;
        if ((bytes = toUtf8(string)) != null) {
            writeInt(bytes.length);
            writeBytes(bytes);
            return;
        }
        writeInt(0);
    }

    /**
     * Convert the given string to utf-8 encoded bytes.
     *
     * @param string IN: string to be converted.
     * @return the converted bytes.
     */
    private static byte[] toUtf8(String string) {
        if (string == null) {
            return null;
        }
        byte[] bytes;
        try {
            // Tries "UTF-8", then the lower-case name, then the platform default encoding.
            bytes = string.getBytes("UTF-8");
        } catch (Exception e) {
            try {
                bytes = string.getBytes("utf-8");
            } catch (Exception e2) {
                bytes = string.getBytes();
            }
        }
        return bytes;
    }

    /**
     * Save a position in the buffer so as to know
     * where to insert the header of a message.
     * <p>
     * <pre>
     * 	Must be invoked before writing the message header,
     * 	since the size stored there is counted from
     * 	the saved position.
     * </pre>
     */
    public final void markPosition() {
        mark = length;
    }

    /**
     * Get message bytes contained in the buffer
     * with the total length at the start and the
     * length from the marked position at that position.
     *
     * @return the built message bytes.
     */
    public final byte[] toSizedBytes() {
        // Bytes 0 and 1 receive the total length, so two bytes must be reserved at the start, and
        // markPosition must have been called.
        buffer[0] = (byte) (length >>> 8);
        buffer[1] = (byte) length;
        // Counts from the mark itself, including the two length bytes stored there; e.g. total 40
        // with mark 10 gives 30.
        int blockLength = length - mark;
        buffer[mark] = (byte) (blockLength >>> 8);
        buffer[mark + 1] = (byte) blockLength;
        if (buffer.length == length) {
            return buffer;
        }
        byte[] b;
        System.arraycopy(buffer, 0, (b = new byte[length]), 0, length);
        return b;
    }

    /**
     * Insert a 2-byte placeholder for the length
     * of the block that follows.
     */
    public final void beginSizedBlock() {
        // Only one block can be open at a time, because a second call overwrites lengthOffset.
        lengthOffset = length;
        writeShort(0);
    }

    /**
     * Fill the placeholder with the length of the
     * bytes written since it.
     *
     * @param b IN: unused.
     */
    public final void endSizedBlock(boolean b) {
        // Excludes the two placeholder bytes; e.g. a placeholder at 10 with length 25 stores 13.
        int blockLength = length - lengthOffset - 2;
        buffer[lengthOffset] = (byte) (blockLength >>> 8);
        buffer[lengthOffset + 1] = (byte) blockLength;
    }

}
