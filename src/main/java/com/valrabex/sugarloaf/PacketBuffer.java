/*
 * A growable byte array with a write position. Appends reserve room through checkNewBufferSize,
 * and getBuffer exposes the array, whose filled bytes run up to getPos.
 */
package com.valrabex.sugarloaf;

public class PacketBuffer {
    private byte[] buffer;
    private int pos = 0;
    public static final int DEFAULT_SIZE = 1024;

    public PacketBuffer() {}

    /**
     * The first allocation is 1024 bytes; later growth is 1.5 times, raised to needSize if that is
     * still short. For example, 1024 needing 1025 becomes 1536, and 1024 needing 3000 becomes
     * 3000.
     */
    public void checkBufferSize(int needSize) {
        if (buffer != null && needSize <= buffer.length) return;
        int newSize;
        if (buffer == null) {
            newSize = DEFAULT_SIZE;
        } else {
            newSize = buffer.length * 3 / 2;
        }
        if (newSize < needSize) newSize = needSize;
        byte[] tempBuffer = new byte[newSize];
        if (buffer != null) System.arraycopy(buffer, 0, tempBuffer, 0, buffer.length);
        buffer = tempBuffer;
    }

    public void checkNewBufferSize(int additionalSize) {
        checkBufferSize(pos + additionalSize);
    }

    /**
     * Zeroes the contents but keeps the capacity.
     */
    public void reset() {
        if (buffer != null) {
            for (int i = 0; i < buffer.length; i++) {
                buffer[i] = 0;
            }
        }
        pos = 0;
    }

    public void appendByte(byte b) {
        checkNewBufferSize(1);
        buffer[pos] = b;
        pos++;
    }
    /**
     * Needs room reserved beforehand by checkNewBufferSize, since nothing here grows or allocates
     * the array.
     */
    public void appendByteWithoutSizeCheck(byte b) {
        buffer[pos] = b;
        pos++;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }

    public int getPos() {
        return pos;
    }

    public byte[] getBuffer() {
        return buffer;
    }

}
