package unnamed;

import java.io.EOFException;

/**
 * The packet sequence counter and the string and player record helpers of the socket protocol.
 */
public final class PacketUtil {
    public static int sequence = 0;
    // The sequence of the last latency request, echoed by the 416 reply
    public static int savedSequence = 0;

    public static int nextSequence() {
        return sequence++;
    }

    /**
     * Reads exactly len bytes. A leading FE FF means UTF-16BE (as the client sends chat), anything
     * else is UTF-8. A length of zero or less gives "".
     */
    public static String readString(PacketReader reader, short len) throws EOFException {
        if (len <= 0) {
            return "";
        }
        byte[] bytes = new byte[len];
        reader.readFully(bytes);
        if (len >= 2 && bytes[0] == (byte) 0xFE && bytes[1] == (byte) 0xFF) {
            char[] chars = new char[(len - 2) / 2];
            for (int i = 0; i < chars.length; i++) {
                chars[i] = (char) (((bytes[2 + 2 * i] & 255) << 8) | (bytes[3 + 2 * i] & 255));
            }
            return new String(chars);
        }
        return PacketReader.decodeString(bytes);
    }

    /**
     * Player record: i32 id, string name, i32 rarity, i16 seat, i32 price, i32 expireTime,
     * i32 status, i32 win rate, i32 flee rate, i32 points, i32 face, i32 flags.
     */
    public static SeatedPlayer readPlayer(PacketReader reader) throws EOFException {
        SeatedPlayer player = new SeatedPlayer();
        player.id = reader.readInt();
        player.name = reader.readString();
        player.rarity = reader.readInt();
        player.seatIndex = reader.readShort();
        player.price = reader.readInt();
        player.expireTime = reader.readInt();
        player.status = reader.readInt();
        player.winRate = reader.readInt();
        player.fleeRate = reader.readInt();
        player.points = reader.readInt();
        player.setIconIndex(reader.readInt());
        player.flags = reader.readInt();
        return player;
    }

    /**
     * Big-endian UTF-16, two bytes per char.
     */
    public static void packChars(byte[] dst, int dstOff, char[] src, int srcOff, int len) {
        for (int i = 0; i < len; i++) {
            char c = src[srcOff + i];
            dst[dstOff + 2 * i] = (byte) (c >> 8);
            dst[dstOff + 2 * i + 1] = (byte) c;
        }
    }
}
