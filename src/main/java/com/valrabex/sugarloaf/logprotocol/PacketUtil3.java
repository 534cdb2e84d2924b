/*
 * Builds a log packet in a shared PacketBuffer from length-prefixed values that carry no names or
 * type tags. The constructor writes the 32-bit flag at bytes 4-7 and starts writing at byte 8.
 * Each append adds a four-byte big-endian length followed by the value bytes. updateLengthAndCrc
 * finishes the packet by writing the length into bytes 0-3 and appending a CRC32; each call adds
 * four more bytes, so it belongs after the last append. A reader must follow the same order of
 * calls to decode the values, since nothing in the bytes identifies them.
 */
package com.valrabex.sugarloaf.logprotocol;

import com.valrabex.sugarloaf.ConfigBase;
import com.valrabex.sugarloaf.PacketBuffer;

import java.io.UnsupportedEncodingException;
import java.util.zip.CRC32;

public class PacketUtil3 {

  /**
   * Type tags with values 0 to 3; no method in this class writes them into the packet.
   */
  public static class DATATYPE {
    public static final DATATYPE DATATYPE_INT = new DATATYPE(0);
    public static final DATATYPE DATATYPE_UINT = new DATATYPE(1);
    public static final DATATYPE DATATYPE_STRING = new DATATYPE(2);
    public static final DATATYPE DATATYPE_BINARY = new DATATYPE(3);
    private int value;

    private DATATYPE(int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }
  }

  private ConfigBase conf;
  private PacketBuffer buffer;

  /**
   * A contiguous range of flag codes; one passed as flag lands big-endian in header bytes 4-7.
   */
  public static final int F_WAS_USER = 0x2BC;
  public static final int F_WAS_USER_OUT = 0x2BD;
  public static final int F_WAS_USER_UPDATE = 0x2BE;
  public static final int F_WAS_USER_SEP = 0x2BF;
  public static final int F_WAS_USER_DELETE = 0x2C0;

  public static final int F_WAS_QUERY = 0x2C1;
  public static final int F_WAS_QUERY_UPDATE = 0x2C2;
  public static final int F_WAS_QUERY_COUNT = 0x2C3;
  public static final int F_WAS_REDUNDANCY_BIND = 0x2C4;

  public static final int F_WAS_USER_HASH = 0x2C5;
  public static final int F_WAS_QUERY_HASH = 0x2C6;
  public static final int F_WAS_BIND_HASH = 0x2C7;
  public static final int F_WAS_RTN_HASH = 0x2C8;

  public static final int F_WAS_BULK = 0x2C9;
  public static final int F_WAS_BULK_BIND = 0x2CA;

  public static final int F_WAS_CHECKTABLE = 0x2CB;

  /**
   * Bytes 0-3 are left as found and get their value only in updateLengthAndCrc. Example: flag
   * 0x2C1 is stored as 00 00 02 c1.
   */
  public PacketUtil3(final ConfigBase conf, final PacketBuffer buffer, final int flag) {
    super();
    this.conf = conf;
    this.buffer = buffer;

    buffer.checkBufferSize(8);
    buffer.setPos(8);

    int x = flag;
    byte[] target = buffer.getBuffer();

    for (int i = 3; i >= 0; i = i - 1) {
      target[i + 4] = (byte) (x & 0xff);
      x = (x >> 8);
    }
  }

  /**
   * パラメータの追加
   * (長さ4バイト + 値)
   */
  private void appendParameter(final byte[] value, final int offset, final int len) {
    // Space for the prefix and value is checked first and the array fetched afterwards; offset and
    // len select value[offset, offset+len).
    buffer.checkNewBufferSize(4 + len);

    byte[] target = buffer.getBuffer();

    final int pos = buffer.getPos();
    int x = len;
    for (int i = 3; i >= 0; i = i - 1) {
      target[pos + i] = (byte) (x & 0xff);
      x = (x >> 8);
    }

    final byte[] arg = value;
    System.arraycopy(arg, offset, target, pos + 4, len);

    buffer.setPos(pos + 4 + len);
  }

  /**
   * バイナリ列の追加
   *
   * @param value
   *          　バイナリ列
   */
  void appendBinary(final byte[] value) {
    // A null array is written as an empty value: a prefix of 0 and no bytes.
    if (value == null) {
      appendParameter(new byte[0], 0, 0);
      return;
    }
    appendParameter(value, 0, value.length);
  }

  /**
   * 文字列の追加(末尾に\0を付加)
   *
   * @param value
   *          　文字列のバイト列
   * @param length
   *          　コピーするバイト長
   */
  void appendString(final byte[] value, final int length) {
    // The length field counts the trailing zero byte, so "abc" with length 3 is written as 00 00
    // 00 04 61 62 63 00.
    final int len = length + 1;

    buffer.checkNewBufferSize(4 + len);

    byte[] target = buffer.getBuffer();

    final int pos = buffer.getPos();
    int x = len;
    for (int i = 3; i >= 0; i = i - 1) {
      target[pos + i] = (byte) (x & 0xff);
      x = (x >> 8);
    }

    final byte[] arg = value;
    System.arraycopy(arg, 0, target, pos + 4, length);

    final int newpos = pos + 4 + length;
    buffer.setPos(newpos);
    // The earlier check reserved 4 + length + 1 bytes, which is why the terminator can skip its
    // own size check.
    buffer.appendByteWithoutSizeCheck((byte) 0);
  }

  /**
   * 文字列の追加(nullは空文字列)
   *
   * @param value
   *          　文字列
   */
  void appendString(final String value) {
    // A null string becomes the empty value, written as prefix 1 and a single zero byte.
    byte[] tmp;
    try {
      if (value == null) {
        tmp = new byte[0];
      }
      else if (conf.getLoggingEncoding() == null) {
        tmp = value.getBytes();
      }
      else {
        tmp = value.getBytes(conf.getLoggingEncoding());
      }
    }
    catch (final UnsupportedEncodingException e) {
      throw new IllegalStateException("UnsupportedEncoding Error");
    }

    appendString(tmp, tmp.length);
  }

  /**
   * 文字列の追加(最大長指定)
   *
   * @param length
   *          　\0を含む最大バイト長
   * @param value
   *          　文字列
   */
  void appendString(final int length, final String value) {
    byte[] tmp;
    try {
      if (value == null) {
        tmp = new byte[0];
      }
      else if (conf.getLoggingEncoding() == null) {
        tmp = value.getBytes();
      }
      else {
        tmp = value.getBytes(conf.getLoggingEncoding());
      }

    }
    catch (final UnsupportedEncodingException e) {
      throw new IllegalStateException("UnsupportedEncoding Error");
    }

    // length includes the terminator, so at most length - 1 string bytes are kept. Example:
    // "hello" with length 4 gives len 4, copies "hel" and writes prefix 4; with length 10, all 5
    // bytes are kept and the prefix is 6.
    int len = tmp.length + 1;
    if (length < len) {
      len = length;
    }

    appendString(tmp, len - 1);
  }

  /**
   * 符号なし整数の追加
   *
   * @param value
   *          　符号なし整数
   */
  void appendUInt(final int value) {
    // Big-endian: 0x12345678 gives prefix 00 00 00 04 followed by 12 34 56 78.
    final byte[] tmp = new byte[4];
    int x = value;
    for (int i = tmp.length - 1; i >= 0; i = i - 1) {
      tmp[i] = (byte) (x & 0xff);
      x = (x >> 8);
    }
    appendParameter(tmp, 0, tmp.length);
  }

  /**
   * 符号なし短整数の追加
   *
   * @param value
   *          　符号なし短整数
   */
  void appendUShort(final int value) {
    // Only the low 16 bits are kept, with prefix 2.
    final byte[] tmp = new byte[2];
    int x = value;
    for (int i = tmp.length - 1; i >= 0; i = i - 1) {
      tmp[i] = (byte) (x & 0xff);
      x = (x >> 8);
    }
    appendParameter(tmp, 0, tmp.length);
  }

  /**
   * 符号なし文字の追加
   *
   * @param value
   *          　符号なし文字
   */
  void appendUChar(final int value) {
    final byte[] tmp = new byte[1];
    int x = value;
    for (int i = tmp.length - 1; i >= 0; i = i - 1) {
      tmp[i] = (byte) (x & 0xff);
      x = (x >> 8);
    }
    appendParameter(tmp, 0, tmp.length);
  }

  /**
   * 符号付整数の追加
   *
   * @param value
   *          　符号付整数
   */
  void appendInt(final int value) {
    final byte[] tmp = new byte[4];
    int x = value;
    for (int i = tmp.length - 1; i >= 0; i = i - 1) {
      tmp[i] = (byte) (x & 0xff);
      x = (x >> 8);
    }
    appendParameter(tmp, 0, tmp.length);
  }

  /**
   * 符号付短整数の追加
   *
   * @param value
   *          　符号付短整数
   */
  void appendShort(final int value) {
    final byte[] tmp = new byte[2];
    int x = value;
    for (int i = tmp.length - 1; i >= 0; i = i - 1) {
      tmp[i] = (byte) (x & 0xff);
      x = (x >> 8);
    }
    appendParameter(tmp, 0, tmp.length);
  }

  /**
   * 符号付文字の追加
   *
   * @param value
   *          　符号付文字
   */
  void appendChar(final int value) {
    final byte[] tmp = new byte[1];
    int x = value;
    for (int i = tmp.length - 1; i >= 0; i = i - 1) {
      tmp[i] = (byte) (x & 0xff);
      x = (x >> 8);
    }
    appendParameter(tmp, 0, tmp.length);
  }

  /**
   * 時刻の追加(下位4バイト)
   *
   * @param time
   *          　時刻
   */
  void appendTime(final long time) {
    // Only the low 32 bits of time are kept, big-endian; any higher bits are dropped without an
    // error.
    final byte[] tmp = new byte[4];
    long x = time;
    for (int i = tmp.length - 1; i >= 0; i = i - 1) {
      tmp[i] = (byte) (x & 0xff);
      x = (x >> 8);
    }
    appendParameter(tmp, 0, tmp.length);
  }

  /**
   * 先頭4バイトに長さを書き込み、末尾にCRC32を付加
   */
  void updateLengthAndCrc() {
    // Four bytes are reserved for the CRC before the array is fetched.
    buffer.checkNewBufferSize(4);

    final int pos = buffer.getPos();

    // The stored length covers the flag bytes 4-7 and the body, but not the length field itself or
    // the CRC. Example: a single appendUInt leaves the position at 16, giving length 12.
    int len = pos - 4;

    byte[] target = buffer.getBuffer();

    int x = len;
    for (int i = 3; i >= 0; i = i - 1) {
      target[i] = (byte) (x & 0xff);
      x = (x >> 8);
    }

    // CRC32 runs over the same len bytes starting at offset 4. Its 32-bit value goes big-endian
    // into the four bytes after the body, and the position then moves past them.
    final CRC32 newcrc32 = new CRC32();
    newcrc32.update(target, 4, len);
    long y = newcrc32.getValue();

    for (int i = 3; i >= 0; i = i - 1) {
      target[pos + i] = (byte) (y & 0xff);
      y = (y >> 8);
    }

    buffer.setPos(pos + 4);
  }

  /**
   * Static helper with the same big-endian encoding as appendInt; it returns the bytes without
   * touching any buffer.
   */
  public static byte[] IntToByte(final int val) {
    final byte[] tmp = new byte[4];
    int x = val;
    for (int i = tmp.length - 1; i >= 0; i = i - 1) {
      tmp[i] = (byte) (x & 0xff);
      x = (x >> 8);
    }
    return tmp;
  }

}
