/*
 * Builds fixed-size binary packets in a shared PacketBuffer. The constructor resets the buffer and
 * writes the packet type and a zero checksum byte; later calls append numbers, text and raw bytes
 * at the current position. Numbers go most significant byte first after padding to a multiple of
 * their width, while text and byte fields always advance by their declared width. updateCrc must
 * come last, since it folds every byte up to packetSize into byte 1. createUserIndex is a separate
 * static index generator, locked on the shared DecimalFormat.
 */
package com.valrabex.sugarloaf.logprotocol;

import com.valrabex.sugarloaf.ConfigBase;
import com.valrabex.sugarloaf.Constant;
import com.valrabex.sugarloaf.PacketBuffer;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.text.DecimalFormat;

/**
 * 패킷 데이터 작성을 도와주는 유틸리티
 * 
 */
public class PacketUtil {
    public static final byte DB_LOG_FLAG_SESSION = 0x11;
    public static final byte DB_LOG_FLAG_SESSION_OUT = 0x12;
    public static final byte DB_LOG_FLAG_QUERY = 0x13;
    public static final byte DB_LOG_FLAG_QUERY_COUNT = 0x1a;
    public static final byte DB_LOG_FLAG_QUERY_UPDATE = 0x21;

    public static final byte DB_LOG_FLAG_QUERY_STR = 0x14;

    public static final byte DB_LOG_FLAG_QUERY_RTN = 0x15;
    public static final byte DB_LOG_FLAG_QUERY_RTN_STR = 0x22;
    public static final byte DB_LOG_FLAG_DECIDE = 0x16;
    public static final byte DB_LOG_FLAG_ACK = 0x17;

    public static final byte DB_LOG_FLAG_SESSION_UPDATE = 0x18; // session name change
    public static final byte DB_LOG_FLAG_QUERY_BIND = 0x19; // at data update : bind data-in

    private PacketBuffer buffer;
    private int packetSize;

    private ConfigBase conf;

    
    /**
     * Supplies the last three digits of createUserIndex, cycling through 0 to 999; it is touched
     * only under the numberFormat lock.
     */
    private static int indexCounter = 0x220;

    private static DecimalFormat numberFormat = new DecimalFormat("000");

    /**
     * Zero means not yet seeded; it is set from SecureRandom on the first createUserIndex call.
     */
    private static long seed = 0;
    private static String seedDigits;

    public PacketUtil(ConfigBase conf, PacketBuffer buffer, byte packetType, int packetSize) {
        this.conf = conf;
        this.buffer = buffer;
        this.packetSize = packetSize;
        initBuffer(packetType, packetSize);
    }

    private void initBuffer(byte packetType, int packetSize) {
        buffer.reset();
        buffer.checkBufferSize(packetSize);
        buffer.appendByte(packetType);
        // Checksum slot, later overwritten by updateCrc.
        buffer.appendByte((byte)0);
    }

    public void appendChar(int value) {
        appendNumber(value, 1);
    }

    public void appendUChar(int value) {
        appendNumber(value, 1);
    }

    public void appendShort(int value) {
        appendNumber(value, 2);
    }

    public void appendUShort(int value) {
        appendNumber(value, 2);
    }

    public void appendInt(int value) {
        appendNumber(value, 4);
    }

    public void appendUInt(int value) {
        appendNumber(value, 4);
    }

    /**
     * Bytes are filled from the last position backwards, so 0x01020304 lands as 01 02 03 04. Bits
     * beyond maxSize are dropped: 0x1234 in a 1-byte field becomes 0x34.
     */
    private void appendNumber(int value, int maxSize) {
        structurePacking(maxSize);
        buffer.checkNewBufferSize(maxSize);

        byte[] buf = buffer.getBuffer();
        int pos = buffer.getPos();
        for (int i = maxSize - 1; 0 <= i; i--) {
            buf[pos + i] = (byte)(value & 0xff);
            value = value >> 8;
        }
        buffer.setPos(pos + maxSize);
    }

    /**
     * Pads with zero bytes up to the next multiple of numberSize (position 34 with size 4 gets 2
     * bytes); an aligned position gets none.
     */
    public void structurePacking(int numberSize) {
        int pos = buffer.getPos();
        int remain = pos % numberSize;

        if (0 != remain) {
            int requireBytes = (numberSize - remain);
            buffer.checkNewBufferSize(requireBytes);
            for (int i = requireBytes; 0 < i; i--) {
                buffer.appendByteWithoutSizeCheck((byte)0);
            }
        }
    }

    /**
     * 필드 길이가 정해진 문자열 데이터를 버퍼에 추가함.
     * 
     * @param maxSize 필드 길이
     * @param data 데이터 문자열
     * @see com.valrabex.sugarloaf.PacketBuffer#checkNewBufferSize(int)
     * @see com.valrabex.sugarloaf.PacketBuffer#getPos()
     * @see com.valrabex.sugarloaf.PacketBuffer#getBuffer()
     * @see com.valrabex.sugarloaf.PacketBuffer#setPos(int)
     */
    public void appendString(int maxSize, String data) {
        // Encoded text longer than maxSize - 1 is cut to leave room for a NUL, so a 16-byte field
        // holds at most 15 bytes. Null data writes nothing but still advances the position by
        // maxSize.
        buffer.checkNewBufferSize(maxSize);

        int pos = buffer.getPos();

        if (data != null) {
            byte[] buf = buffer.getBuffer();
            byte[] bytes = null;

            try {
                if (conf.getLoggingEncoding() == null) {
                    bytes = data.getBytes();
                } else {
                    bytes = data.getBytes(conf.getLoggingEncoding());
                }
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException("UnsupportedEncoding Error");
            }

            int availableSize = bytes.length;
            if (maxSize <= availableSize) {
                availableSize = maxSize - 1;
            }

            System.arraycopy(bytes, 0, buffer.getBuffer(), pos, availableSize);
            buf[pos + availableSize] = 0;
        }

        buffer.setPos(pos + maxSize);
    }

    /**
     * 필드 길이가 정해진 데이터를 버퍼에 추가
     * 
     * @param maxSize 필드 길이
     * @param bytes 데이터 바이트 배열
     * @see com.valrabex.sugarloaf.PacketBuffer#checkNewBufferSize(int)
     * @see com.valrabex.sugarloaf.PacketBuffer#getPos()
     * @see com.valrabex.sugarloaf.PacketBuffer#getBuffer()
     * @see com.valrabex.sugarloaf.PacketBuffer#setPos(int)
     */
    public void appendBytes(int maxSize, byte[] bytes, int offset, int len) {
        buffer.checkNewBufferSize(maxSize);

        int pos = buffer.getPos();

        int availableSize = len;
        // Copies min(len, maxSize) bytes with no terminator, then advances by maxSize regardless
        // of the count.
        if (maxSize < availableSize) {
            availableSize = maxSize;
        }

        System.arraycopy(bytes, offset, buffer.getBuffer(), pos, availableSize);
        buffer.setPos(pos + maxSize);
    }

    public void updateCrc() {
        byte[] buf = buffer.getBuffer();
        // When the buffer is shorter than packetSize, no checksum is written and byte 1 keeps its
        // 0.
        if(buf.length<packetSize) {
            return;
        }
        int crc = 0;
        // Each step shifts and folds the 8-bit sum, then mixes in the byte and a position term (31
        // * i) % 256. Byte 1 still holds the 0 from initBuffer here, so it enters the sum as zero.
        for (int i = 0; i < packetSize; i++) {
            crc = ((crc << 3) ^ (crc >> 4)) & 0xff;
            crc = crc ^ buf[i];
            crc = crc ^ ((31 * i) % 256);
        }
        buf[0x1] = (byte)crc;
    }

    public static String createUserIndex() {
        String index;

        // DecimalFormat is not synchronized, and the counter and seed are static, so every caller
        // takes this lock.
        synchronized (numberFormat) {
            if (0 == seed) {
                seed = new SecureRandom().nextLong();
                seedDigits = new DecimalFormat("00").format(Math.abs(seed >> 32) % 100);
            }
            indexCounter = (indexCounter + 1) % 1000;
            Runtime rt = Runtime.getRuntime();
            long jvmrand = (((rt.totalMemory() * 27) + rt.freeMemory()) * 27) + seed;
            // The index joins four parts: the time in tenths of a second offset by
            // ADD_UINDEX_COUNT and reduced modulo MAX_UINDEX, two seed digits, three digits from
            // memory figures mixed with the seed, and the three-digit counter.
            index = new StringBuffer()
                    .append((System.currentTimeMillis() / 100 + Constant.ADD_UINDEX_COUNT) % Constant.MAX_UINDEX)
                    .append(seedDigits)
                    .append(numberFormat.format(Math.abs(jvmrand % 1000)))
                    .append(numberFormat.format(Math.abs(indexCounter % 1000))).toString();
        }

        return index;
    }

}
