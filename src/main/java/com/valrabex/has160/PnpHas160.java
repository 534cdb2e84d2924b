/*
 * Computes a 160-bit digest incrementally. Bytes are buffered into a 64-byte block, and each full
 * block goes through transform, which mixes its sixteen little-endian words into the five-word
 * state h. digest appends the byte 0x80, zeros up to offset 56 of a block and the original bit
 * length in eight little-endian bytes. It then writes h out as 20 little-endian bytes and resets,
 * so one instance can hash message after message. The static helpers hash a string and render
 * bytes as lowercase hex; selfTest uses both.
 */
package com.valrabex.has160;

/**
 * HAS-160 Message Digest (TTAS.KO-12.0011/R2). 160bit hash, 512bit block, little-endian words.
 */
public class PnpHas160 implements IMessageDigest {

    /**
     * Left-rotation of register a for each of the 20 steps; the same list serves all four rounds.
     */
    private static final int[] SHIFT = {5, 11, 7, 15, 6, 13, 8, 14, 7, 12, 9, 11, 8, 15, 6, 12, 9, 14, 5, 13};
    /**
     * Rotation applied to b as it moves into c, one amount per round.
     */
    private static final int[] ROUND_SHIFT = {10, 17, 25, 30};
    /**
     * Constant added at every step of a round, indexed by round.
     */
    private static final int[] K = {0x00000000, 0x5A827999, 0x6ED9EBA1, 0x8F1BBCDC};

    /** message word order of each round; 16 to 19 are the extra words of that round */
    private static final int[][] ORDER = {
        {18, 0, 1, 2, 3, 19, 4, 5, 6, 7, 16, 8, 9, 10, 11, 17, 12, 13, 14, 15},
        {18, 3, 6, 9, 12, 19, 15, 2, 5, 8, 16, 11, 14, 1, 4, 17, 7, 10, 13, 0},
        {18, 12, 5, 14, 7, 19, 0, 9, 2, 11, 16, 4, 13, 6, 15, 17, 8, 1, 10, 3},
        {18, 7, 2, 13, 8, 19, 3, 14, 9, 4, 16, 15, 10, 5, 0, 17, 11, 6, 1, 12}};

    /** the four words xored into each extra word X[16..19] of each round */
    private static final int[][][] EXTRA = {
        {{0, 1, 2, 3}, {4, 5, 6, 7}, {8, 9, 10, 11}, {12, 13, 14, 15}},
        {{3, 6, 9, 12}, {15, 2, 5, 8}, {11, 14, 1, 4}, {7, 10, 13, 0}},
        {{12, 5, 14, 7}, {0, 9, 2, 11}, {4, 13, 6, 15}, {8, 1, 10, 3}},
        {{7, 2, 13, 8}, {3, 14, 9, 4}, {15, 10, 5, 0}, {11, 6, 1, 12}}};

    /**
     * Chaining state, set by reset and added to by each transform.
     */
    private int[] h = new int[5];
    private byte[] block = new byte[64];
    /**
     * Bytes waiting in block, 0 to 63 between calls; reaching 64 triggers a transform.
     */
    private int blockLen;
    /**
     * Bytes fed since the last reset. digest's padding also raises it, which is why digest reads
     * it first.
     */
    private long count;

    public PnpHas160() {
        reset();
    }

    /**
     * HAS-160 digest of the string's bytes in the platform charset.
     */
    public static byte[] getHas160SQL2(String sql) {
        PnpHas160 md = new PnpHas160();
        // Non-ASCII text can give different digests on JVMs whose default charsets differ.
        byte[] data = sql.getBytes();
        md.update(data, 0, data.length);
        return md.digest();
    }

    /**
     * Two lowercase digits per byte, high nibble first. The mask drops sign extension: byte 0xA5
     * is -91, -91 >> 4 is -6, and -6 & 0x0F is 10, giving "a5".
     */
    public static String convertToHex(byte[] data) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            buf.append(Character.forDigit((data[i] >> 4) & 0x0F, 16));
            buf.append(Character.forDigit(data[i] & 0x0F, 16));
        }
        return buf.toString();
    }

    public String name() {
        return "HAS-160";
    }

    public int hashSize() {
        return 160;
    }

    public int blockSize() {
        return 512;
    }

    public void update(byte input) {
        // The block array is reused. transform reads it completely before the next byte overwrites
        // index 0.
        block[blockLen++] = input;
        count++;
        if (blockLen == 64) {
            transform(block);
            blockLen = 0;
        }
    }

    /**
     * offset + len must stay within input, or the array access throws partway after the earlier
     * bytes have been absorbed.
     */
    public void update(byte[] input, int offset, int len) {
        for (int i = 0; i < len; i++) {
            update(input[offset + i]);
        }
    }

    public byte[] digest() {
        // Captured before padding, because each padding byte goes through update and raises count.
        long bits = count << 3;
        update((byte) 0x80);
        // When 0x80 lands at offset 56 or later, the zeros run past 64, trigger a transform and
        // continue to offset 56 of a new block. For example, 55 message bytes need no zeros, but
        // 56 bytes need 63.
        while (blockLen != 56) {
            update((byte) 0);
        }
        // The eighth length byte fills the block, so the final transform runs inside update and
        // blockLen ends at 0.
        for (int i = 0; i < 8; i++) {
            update((byte) (bits >>> (8 * i)));
        }
        byte[] out = new byte[20];
        for (int i = 0; i < 20; i++) {
            // Byte i is byte i & 3 of word i >> 2; for i = 5, that is bits 8 to 15 of h[1].
            out[i] = (byte) (h[i >> 2] >>> (8 * (i & 3)));
        }
        reset();
        return out;
    }

    public void reset() {
        h[0] = 0x67452301;
        h[1] = 0xEFCDAB89;
        h[2] = 0x98BADCFE;
        h[3] = 0x10325476;
        h[4] = 0xC3D2E1F0;
        blockLen = 0;
        count = 0;
    }

    public boolean selfTest() {
        // True only when both fixed hex strings match the digests of the empty string and "abc".
        return "307964ef34151d37c8047adec7ab50f4ff89762d".equals(convertToHex(getHas160SQL2("")))
                && "975e810488cf2a3d49838478124afce4b1c78804".equals(convertToHex(getHas160SQL2("abc")));
    }

    public Object clone() {
        // The constructor's reset is overwritten; the array clones let the copy and the original
        // go on hashing independently.
        PnpHas160 copy = new PnpHas160();
        copy.h = h.clone();
        copy.block = block.clone();
        copy.blockLen = blockLen;
        copy.count = count;
        return copy;
    }

    private void transform(byte[] in) {
        // Words 0 to 15 come from the block; words 16 to 19 are recomputed at the start of each
        // round from EXTRA.
        int[] x = new int[20];
        for (int i = 0; i < 16; i++) {
            // The masks stop sign extension; bytes 01 02 03 04 give the word 0x04030201.
            x[i] = (in[4 * i] & 0xFF) | (in[4 * i + 1] & 0xFF) << 8 | (in[4 * i + 2] & 0xFF) << 16 | (in[4 * i + 3] & 0xFF) << 24;
        }
        int a = h[0], b = h[1], c = h[2], d = h[3], e = h[4];
        for (int round = 0; round < 4; round++) {
            for (int j = 0; j < 4; j++) {
                int[] w = EXTRA[round][j];
                // ORDER reads these extra words at steps 0, 5, 10 and 15 of each round, as indexes
                // 18, 19, 16 and 17.
                x[16 + j] = x[w[0]] ^ x[w[1]] ^ x[w[2]] ^ x[w[3]];
            }
            for (int step = 0; step < 20; step++) {
                int f;
                if (round == 0) {
                    // Round 0 uses b to select between c and d, round 2 uses c ^ (b | ~d), and
                    // rounds 1 and 3 use the xor of all three.
                    f = (b & c) | (~b & d);
                } else if (round == 2) {
                    f = c ^ (b | ~d);
                } else {
                    f = b ^ c ^ d;
                }
                // int addition wraps modulo 2^32, which the arithmetic relies on.
                int t = Integer.rotateLeft(a, SHIFT[step]) + f + e + x[ORDER[round][step]] + K[round];
                e = d;
                d = c;
                // c must take the old b before b is overwritten on the next line; each assignment
                // uses values from the start of the step.
                c = Integer.rotateLeft(b, ROUND_SHIFT[round]);
                b = a;
                a = t;
            }
        }
        // The block's result is added to the prior state rather than replacing it.
        h[0] += a;
        h[1] += b;
        h[2] += c;
        h[3] += d;
        h[4] += e;
    }
}
