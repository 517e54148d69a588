/*
 * Computes MD5 digests of byte arrays or strings. Each call to the static entry points uses a
 * fresh instance. reset sets the chaining state, update feeds input in 64-byte blocks through
 * transform, and finish pads the input, adds the bit length and writes the 16-byte digest. Words
 * are held in longs, and only their low 32 bits count.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

public final class Md5
{

    /**
     * Rotation amounts, indexed by round, then by step within the round modulo 4.
     */
    private static int shifts[][];
    /**
     * One 0x80 byte followed by zeros; finish takes only as many bytes as the padding needs.
     */
    private static byte padding[] = {
        -128, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
        0, 0, 0, 0
    };
    /**
     * The four chaining words; their high bits may grow, but only the low 32 bits are ever used.
     */
    private long state[];
    /**
     * Number of input bits so far, as two words; finish writes it as the trailing length.
     */
    private long count[];
    /**
     * Holds input bytes that do not yet fill a 64-byte block.
     */
    private byte buffer[];
    private byte digest[];

    private byte[] computeDigest(String source)
    {
        reset();
        try
        {
            // ISO-8859-1 maps each char below 256 to one byte; if that encoding is missing, the
            // platform default is used.
            byte buf[] = source.getBytes("ISO8859_1");
            update(buf, buf.length);
        }
        catch(UnsupportedEncodingException e)
        {
            byte buf[] = source.getBytes();
            update(buf, buf.length);
        }
        finish();
        return digest;
    }

    public Md5()
    {
        state = new long[4];
        count = new long[2];
        buffer = new byte[64];
        digest = new byte[16];
        reset();
    }

    private void reset()
    {
        count[0] = 0L;
        count[1] = 0L;

        state[0] = 0x67452301L;
        state[1] = 0xefcdab89L;
        state[2] = 0x98badcfeL;
        state[3] = 0x10325476L;
    }

    /**
     * The (int) cast before rotating drops any high bits, so the sums still match 32-bit
     * arithmetic; the added b may bring high bits back, and the next cast or encodeState drops
     * them.
     */
    private long roundF(long a, long b, long c, long d, long x, long s, long ac)
    {
        a = a + (((b & c) | ~b & d) + x + ac);
        a = ((int)a << (int)s | (int)a >>> (int)(32L - s)) + b;
        return a;
    }

    private long roundG(long a, long b, long c, long d, long x, long s, long ac)
    {
        a = a + (((b & d) | c & ~d) + x + ac);
        a = ((int)a << (int)s | (int)a >>> (int)(32L - s)) + b;
        return a;
    }

    private long roundH(long a, long b, long c, long d, long x, long s, long ac)
    {
        a = a + ((b ^ c ^ d) + x + ac);
        a = ((int)a << (int)s | (int)a >>> (int)(32L - s)) + b;
        return a;
    }

    private long roundI(long a, long b, long c, long d, long x, long s, long ac)
    {
        a = a + ((c ^ (b | ~d)) + x + ac);
        a = ((int)a << (int)s | (int)a >>> (int)(32L - s)) + b;
        return a;
    }

    /**
     * Adds length bytes of buf. The buffered block is completed and transformed first, then whole
     * 64-byte blocks go straight from buf, and the remainder is buffered.
     */
    private void update(byte buf[], int length)
    {
        byte block[] = new byte[64];
        // Bytes already in buffer: after 100 bytes count[0] is 800, so index is 100 & 63 = 36 and
        // part is 28.
        int index = (int)(count[0] >>> 3) & 63;
        if((count[0] += length << 3) < length << 3)
            count[1]++;
        count[1] += length >>> 29;
        int part = 64 - index;
        int s;
        if(length >= part)
        {
            copyBytes(buffer, buf, index, 0, part);
            transform(buffer);
            // Whole blocks go from buf through a scratch array, so buffer keeps only a partial
            // block.
            for(s = part; s + 63 < length; s += 64)
            {
                copyBytes(block, buf, 0, s, 64);
                transform(block);
            }

            index = 0;
        } else
        {
            s = 0;
        }
        // The leftover bytes (length - s) go into buffer at index, which is 0 after any block was
        // processed.
        copyBytes(buffer, buf, index, s, length - s);
    }

    /**
     * Call once per digest; it changes count and buffer, so calling update afterwards gives no
     * valid digest.
     */
    private void finish()
    {
        byte lengthBytes[] = new byte[8];
        // The length is captured before padding, because the padding's own update calls raise
        // count.
        encodeState(lengthBytes, count, 8);
        int index = (int)(count[0] >>> 3) & 63;
        int len;
        // Pads so that 8 bytes short of a block boundary remain: 3 bytes give index 3, 53 padding
        // bytes and a total of 56; index 60 gives 60 bytes and a total of 120, then the 8 length
        // bytes end a block.
        if(index < 56)
            len = 56 - index;
        else
            len = 120 - index;
        update(padding, len);
        update(lengthBytes, 8);
        // The low 32 bits of each state word are written little-endian, giving 16 bytes.
        encodeState(digest, state, 16);
    }

    private static void copyBytes(byte to[], byte from[], int toPosition, int fromPosition, int length)
    {
        for(int pos = 0; pos < length; pos++)
            to[toPosition + pos] = from[fromPosition + pos];

    }

    /**
     * Mixes one 64-byte block into state through four rounds of 16 steps; each round uses its own
     * function, word order and row of shifts.
     */
    private void transform(byte block[])
    {
        long a = state[0];
        long b = state[1];
        long c = state[2];
        long d = state[3];
        long x[] = new long[16];
        int j = 0;
        for(int i = 0; i < 64;)
        {
            // Little-endian: bytes 01 02 03 04 form the word 0x04030201.
            x[j] = toUnsigned(block[i]) | toUnsigned(block[i + 1]) << 8 | toUnsigned(block[i + 2]) << 16 | toUnsigned(block[i + 3]) << 24;
            i += 4;
            j++;
        }

        a = roundF(a, b, c, d, x[0], shifts[0][0], 0xd76aa478L);
        d = roundF(d, a, b, c, x[1], shifts[0][1], 0xe8c7b756L);
        c = roundF(c, d, a, b, x[2], shifts[0][2], 0x242070dbL);
        b = roundF(b, c, d, a, x[3], shifts[0][3], 0xc1bdceeeL);
        a = roundF(a, b, c, d, x[4], shifts[0][0], 0xf57c0fafL);
        d = roundF(d, a, b, c, x[5], shifts[0][1], 0x4787c62aL);
        c = roundF(c, d, a, b, x[6], shifts[0][2], 0xa8304613L);
        b = roundF(b, c, d, a, x[7], shifts[0][3], 0xfd469501L);
        a = roundF(a, b, c, d, x[8], shifts[0][0], 0x698098d8L);
        d = roundF(d, a, b, c, x[9], shifts[0][1], 0x8b44f7afL);
        c = roundF(c, d, a, b, x[10], shifts[0][2], 0xffff5bb1L);
        b = roundF(b, c, d, a, x[11], shifts[0][3], 0x895cd7beL);
        a = roundF(a, b, c, d, x[12], shifts[0][0], 0x6b901122L);
        d = roundF(d, a, b, c, x[13], shifts[0][1], 0xfd987193L);
        c = roundF(c, d, a, b, x[14], shifts[0][2], 0xa679438eL);
        b = roundF(b, c, d, a, x[15], shifts[0][3], 0x49b40821L);
        a = roundG(a, b, c, d, x[1], shifts[1][0], 0xf61e2562L);
        d = roundG(d, a, b, c, x[6], shifts[1][1], 0xc040b340L);
        c = roundG(c, d, a, b, x[11], shifts[1][2], 0x265e5a51L);
        b = roundG(b, c, d, a, x[0], shifts[1][3], 0xe9b6c7aaL);
        a = roundG(a, b, c, d, x[5], shifts[1][0], 0xd62f105dL);
        d = roundG(d, a, b, c, x[10], shifts[1][1], 0x2441453L);
        c = roundG(c, d, a, b, x[15], shifts[1][2], 0xd8a1e681L);
        b = roundG(b, c, d, a, x[4], shifts[1][3], 0xe7d3fbc8L);
        a = roundG(a, b, c, d, x[9], shifts[1][0], 0x21e1cde6L);
        d = roundG(d, a, b, c, x[14], shifts[1][1], 0xc33707d6L);
        c = roundG(c, d, a, b, x[3], shifts[1][2], 0xf4d50d87L);
        b = roundG(b, c, d, a, x[8], shifts[1][3], 0x455a14edL);
        a = roundG(a, b, c, d, x[13], shifts[1][0], 0xa9e3e905L);
        d = roundG(d, a, b, c, x[2], shifts[1][1], 0xfcefa3f8L);
        c = roundG(c, d, a, b, x[7], shifts[1][2], 0x676f02d9L);
        b = roundG(b, c, d, a, x[12], shifts[1][3], 0x8d2a4c8aL);
        a = roundH(a, b, c, d, x[5], shifts[2][0], 0xfffa3942L);
        d = roundH(d, a, b, c, x[8], shifts[2][1], 0x8771f681L);
        c = roundH(c, d, a, b, x[11], shifts[2][2], 0x6d9d6122L);
        b = roundH(b, c, d, a, x[14], shifts[2][3], 0xfde5380cL);
        a = roundH(a, b, c, d, x[1], shifts[2][0], 0xa4beea44L);
        d = roundH(d, a, b, c, x[4], shifts[2][1], 0x4bdecfa9L);
        c = roundH(c, d, a, b, x[7], shifts[2][2], 0xf6bb4b60L);
        b = roundH(b, c, d, a, x[10], shifts[2][3], 0xbebfbc70L);
        a = roundH(a, b, c, d, x[13], shifts[2][0], 0x289b7ec6L);
        d = roundH(d, a, b, c, x[0], shifts[2][1], 0xeaa127faL);
        c = roundH(c, d, a, b, x[3], shifts[2][2], 0xd4ef3085L);
        b = roundH(b, c, d, a, x[6], shifts[2][3], 0x4881d05L);
        a = roundH(a, b, c, d, x[9], shifts[2][0], 0xd9d4d039L);
        d = roundH(d, a, b, c, x[12], shifts[2][1], 0xe6db99e5L);
        c = roundH(c, d, a, b, x[15], shifts[2][2], 0x1fa27cf8L);
        b = roundH(b, c, d, a, x[2], shifts[2][3], 0xc4ac5665L);
        a = roundI(a, b, c, d, x[0], shifts[3][0], 0xf4292244L);
        d = roundI(d, a, b, c, x[7], shifts[3][1], 0x432aff97L);
        c = roundI(c, d, a, b, x[14], shifts[3][2], 0xab9423a7L);
        b = roundI(b, c, d, a, x[5], shifts[3][3], 0xfc93a039L);
        a = roundI(a, b, c, d, x[12], shifts[3][0], 0x655b59c3L);
        d = roundI(d, a, b, c, x[3], shifts[3][1], 0x8f0ccc92L);
        c = roundI(c, d, a, b, x[10], shifts[3][2], 0xffeff47dL);
        b = roundI(b, c, d, a, x[1], shifts[3][3], 0x85845dd1L);
        a = roundI(a, b, c, d, x[8], shifts[3][0], 0x6fa87e4fL);
        d = roundI(d, a, b, c, x[15], shifts[3][1], 0xfe2ce6e0L);
        c = roundI(c, d, a, b, x[6], shifts[3][2], 0xa3014314L);
        b = roundI(b, c, d, a, x[13], shifts[3][3], 0x4e0811a1L);
        a = roundI(a, b, c, d, x[4], shifts[3][0], 0xf7537e82L);
        d = roundI(d, a, b, c, x[11], shifts[3][1], 0xbd3af235L);
        c = roundI(c, d, a, b, x[2], shifts[3][2], 0x2ad7d2bbL);
        b = roundI(b, c, d, a, x[9], shifts[3][3], 0xeb86d391L);
        // Adds the block's result to the previous state, so each block builds on the last.
        state[0] += a;
        state[1] += b;
        state[2] += c;
        state[3] += d;
    }

    /**
     * Writes length / 4 words, four bytes each, least significant byte first; length must be a
     * multiple of 4.
     */
    private static void encodeState(byte buf[], long state[], int length)
    {
        int i = 0;
        for(int j = 0; j < length; j += 4)
        {
            buf[j] = (byte)(state[i] & 255L);
            buf[j + 1] = (byte)(state[i] >>> 8 & 255L);
            buf[j + 2] = (byte)(state[i] >>> 16 & 255L);
            buf[j + 3] = (byte)(state[i] >>> 24 & 255L);
            i++;
        }

    }

    /**
     * Turns a signed byte into 0..255, so -128 becomes 128 and cannot spread sign bits into the
     * word.
     */
    private static long toUnsigned(byte b)
    {
        if(b < 0)
            return b & 255;
        else
            return b;
    }

    /**
     * Returns the instance's digest array; a new instance per call keeps results from sharing it.
     */
    public static byte[] digestBytes(byte source[])
    {
        Md5 md5 = new Md5();
        md5.reset();
        md5.update(source, source.length);
        md5.finish();
        return md5.digest;
    }

    public static byte[] digestString(String source)
    {
        return new Md5().computeDigest(source);
    }

    static 
    {
        shifts = (new int[][] {
            {
                7, 12, 17, 22
            }, {
                5, 9, 14, 20
            }, {
                4, 11, 16, 23
            }, {
                6, 10, 15, 21
            }
        });
    }
}
