/*
 * Writes raw values straight into a shared PacketBuffer from position 0, with no names, type tags
 * or length prefixes, so the byte layout is set entirely by the order and widths of the calls.
 * Multi-byte integers are little-endian. Strings use the configured logging encoding or the
 * platform default, and fixed-width strings are padded with zero bytes. updateLengthAndCrc treats
 * the first eight bytes written as a header: it stores the body length in bytes 4-7 and a 16-bit
 * checksum in bytes 2-3. Callers must therefore append at least those eight bytes first and call
 * it after the last append.
 */
package com.valrabex.sugarloaf.logprotocol;

import com.valrabex.sugarloaf.ConfigBase;
import com.valrabex.sugarloaf.PacketBuffer;

import java.io.UnsupportedEncodingException;

public class PacketUtil4 {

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
   * Flag codes exposed for callers; no method here writes them on its own.
   */
  public static final int DB_LOG_FLAG_SESSION = 0x11;
  public static final int DB_LOG_FLAG_SESSION_OUT = 0x12;

  public static final int DB_LOG_FLAG_QUERY = 0x21;
  public static final int DB_LOG_FLAG_QUERY_BIND = 0x22;

  public static final int DB_LOG_FLAG_QUERY_RTN = 0x31;
  public static final int DB_LOG_FLAG_QUERY_RTN_UPDATE = 0x32;

  public PacketUtil4(final ConfigBase conf, final PacketBuffer buffer) {
    super();
    this.conf = conf;
    this.buffer = buffer;

    // No header space is reserved; the position is reset to 0, so the first appended bytes form
    // the header.
    buffer.setPos(0);
  }

  /**
   * 値をそのまま追加(長さ情報なし)
   */
  private void appendParameter(final byte[] value, final int offset, final int len) {
    final int pos = buffer.getPos();
    // The position is read before the size check and the array fetched after it, so the copy goes
    // into the array the check leaves in place.
    buffer.checkNewBufferSize(len);
    final byte[] target = buffer.getBuffer();
    System.arraycopy(value, offset, target, pos, len);
    buffer.setPos(pos + len);

  }

  /**
   * バイナリ列の追加
   *
   * @param value
   *          　バイナリ列
   */
  void appendBinary(final byte[] value) {
    // value must not be null.
    appendParameter(value, 0, value.length);
  }

  /**
   * 文字列の追加
   *
   * @param value
   *          　文字列
   */
  void appendString(final String value) {
    byte[] tmp;
    // A null value writes no bytes at all, so the field simply disappears from the stream.
    if (value == null) {
      tmp = new byte[0];
    }
    else {
      try {
        if (conf.getLoggingEncoding() == null) {
          tmp = value.getBytes();
        }
        else {
          tmp = value.getBytes(conf.getLoggingEncoding());
        }
      }
      catch (final UnsupportedEncodingException e) {
        throw new IllegalStateException("UnsupportedEncoding Error");
      }
    }
    appendParameter(tmp, 0, tmp.length);
  }

  /**
   * 文字列の追加(固定長)
   *
   * @param value
   *          　文字列
   * @param size
   *          　領域の長さ(余りは0で埋める)
   */
  void appendString(final String value, final int size) {
    // Always appends exactly size bytes: shorter strings are zero-padded and longer ones cut.
    // Example: "abc" with size 5 gives 61 62 63 00 00; with size 2 it gives 61 62 and no
    // terminator.
    final byte[] tmp2 = new byte[size];
    byte[] tmp;
    if (value == null) {
      tmp = new byte[0];
    }
    else {
      try {
        if (conf.getLoggingEncoding() == null) {
          tmp = value.getBytes();
        }
        else {
          tmp = value.getBytes(conf.getLoggingEncoding());
        }
      }
      catch (final UnsupportedEncodingException e) {
        throw new IllegalStateException("UnsupportedEncoding Error");
      }
    }

    if (size > tmp.length) {
      System.arraycopy(tmp, 0, tmp2, 0, tmp.length);
      tmp2[tmp.length] = 0x00;
    }
    else {
      System.arraycopy(tmp, 0, tmp2, 0, size);
    }

    appendParameter(tmp2, 0, tmp2.length);
  }

  /**
   * 文字列の追加(最大長指定)
   *
   * @param length
   *          　文字列の最大バイト長
   * @param value
   *          　文字列
   */
  void appendString(final int length, final String value) {
    appendFString(length, value);
  }

  /**
   * 文字列の追加(最大長指定)
   *
   * @param length
   *          　文字列の最大バイト長
   * @param value
   *          　文字列
   */
  void appendFString(final int length, final String value) {
    byte[] tmp;
    if (value == null) {
      tmp = new byte[0];
    }
    else {
      try {
        if (conf.getLoggingEncoding() == null) {
          tmp = value.getBytes();
        }
        else {
          tmp = value.getBytes(conf.getLoggingEncoding());
        }
      }
      catch (final UnsupportedEncodingException e) {
        throw new IllegalStateException("UnsupportedEncoding Error");
      }
    }

    // Unlike the fixed-width form, a short string is not padded: "abc" with length 5 writes only 3
    // bytes, and "abcdef" with length 4 writes "abcd".
    int len = tmp.length;
    if (length < len) {
      len = length;
    }

    appendParameter(tmp, 0, len);
  }

  /**
   * バイナリ列の追加
   *
   * @param value
   *          　バイナリ列
   * @param offset
   *          　バイナリ列のオフセット位置
   * @param len
   *          　コピーする長さ
   */
  public void appendFString(final byte[] value, final int offset, final int len) {
    appendParameter(value, offset, len);
  }

  /**
   * 符号なし整数の追加(リトルエンディアン)
   *
   * @param value
   *          　符号なし整数
   */
  void appendUInt(final int value) {
    final byte[] tmp = new byte[4];

    int x = value;
    // For a negative x, x % 256 keeps the same low 8 bits once cast to byte, and >> is arithmetic,
    // so the output is two's complement. Example: 0x12345678 gives 78 56 34 12, and -2 gives fe ff
    // ff ff.
    for (int i = 0; i < 4; i = i + 1) {
      tmp[i] = (byte) (x % 256);
      x = (x >> 8);
    }

    appendParameter(tmp, 0, tmp.length);
  }

  /**
   * 符号なし短整数の追加(リトルエンディアン)
   *
   * @param value
   *          　符号なし短整数
   */
  void appendUShort(final int value) {
    final byte[] tmp = new byte[2];
    int x = value;
    // The low byte comes first, so 0x1234 gives 34 12.
    tmp[0] = (byte) (x);
    tmp[1] = (byte) (x >> 8);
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
    // A single byte: the low 8 bits of value.
    for (int i = tmp.length - 1; i >= 0; i = i - 1) {
      tmp[i] = (byte) (x & 0xff);
      x = (x >> 8);
    }
    appendParameter(tmp, 0, tmp.length);
  }

  /**
   * 符号付整数の追加(リトルエンディアン)
   *
   * @param value
   *          　符号付整数
   */
  void appendInt(final int value) {
    final byte[] tmp = new byte[4];

    int x = value;
    for (int i = 0; i < 4; i = i + 1) {
      tmp[i] = (byte) (x % 256);
      x = (x >> 8);
    }
    appendParameter(tmp, 0, tmp.length);
  }

  /**
   * 符号付短整数の追加(リトルエンディアン)
   *
   * @param value
   *          　符号付短整数
   */
  void appendShort(final int value) {
    final byte[] tmp = new byte[2];
    int x = value;
    tmp[0] = (byte) (x);
    tmp[1] = (byte) (x >> 8);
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
   * ヘッダの本体長(4～7バイト目)とチェックサム(2～3バイト目)の更新
   */
  void updateLengthAndCrc() {
    // The body length excludes the first 8 bytes. It is written before the checksum is computed,
    // so the checksum covers it.
    int len = buffer.getPos() - 8;

    byte[] target = buffer.getBuffer();

    int x = len;
    for (int i = 7; i >= 4; i = i - 1) {
      target[i] = (byte) (x & 0xff);
      x = (x >> 8);
    }

    int crc = 0;

    len = buffer.getPos();
    // Uses the same checksum as in PacketUtil2: each step rotates the 16-bit sum left by 7 and
    // XORs in the next byte. Bytes 2-3 are skipped because they receive the result, and all other
    // bytes up to the position are folded in. The result is stored big-endian.
    for (int i = 0; i < 2 && i < len; i++)
      crc = ((crc << 7) ^ (crc >> 9)) & 0xffff ^ target[i] & 0xff;
    for (int i = 4; i < len; i++)
      crc = ((crc << 7) ^ (crc >> 9)) & 0xffff ^ target[i] & 0xff;

    x = crc;

    target[3] = (byte) (x & 0xff);
    target[2] = (byte) ((x >> 8) & 0xff);
  }

}
