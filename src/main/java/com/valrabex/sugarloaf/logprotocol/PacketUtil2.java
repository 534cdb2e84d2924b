/*
 * Builds one binary log packet in a shared PacketBuffer. The constructor writes an 8-byte header
 * and moves the write position past it. Each append method encodes its value and passes it to
 * appendParameter, which adds a named, typed, length-prefixed record at the current position.
 * Records sit back to back, so their order in the packet is the order of the calls.
 * updateLengthAndCrc must run after the last append, because it derives the body length and
 * checksum from the final position and writes them into the header. Strings, parameter names
 * included, use the configured logging encoding, or the platform default when none is set.
 */
package com.valrabex.sugarloaf.logprotocol;

import com.valrabex.sugarloaf.ConfigBase;
import com.valrabex.sugarloaf.PacketBuffer;

import java.io.UnsupportedEncodingException;

public class PacketUtil2 {

  /**
   * Fixed set of type tags. getValue is written as the single type byte of each record, with
   * values 0 to 3.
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
   * Header layout: bytes 0-1 hold the low 16 bits of flag big-endian, bytes 2-3 the checksum and
   * bytes 4-7 the body length. Bytes 2-7 are zeroed here as placeholders until updateLengthAndCrc
   * fills them. Example: flag 0x0123 gives 01 23 00 00 00 00 00 00.
   */
  public PacketUtil2(final ConfigBase conf, final PacketBuffer buffer, final int flag) {
    super();
    this.conf = conf;
    this.buffer = buffer;

    // Room for the header is secured before the position is set to 8, so the first record starts
    // right after it.
    buffer.checkBufferSize(8);
    buffer.setPos(8);

    int x = flag;
    byte[] target = buffer.getBuffer();

    target[0] = (byte) ((x >> 8) & 0xff);
    target[1] = (byte) ((x) & 0xff);

    for (int i = 2; i < 8; i = i + 1) {
      target[i] = 0;
    }
  }

  /**
   * パラメータの追加
   * (名前\0 + 型 + 長さ(1/3/5バイト) + 値)
   */
  private void appendParameter(final String paramName, final DATATYPE type, final byte[] value, final int offset, final int blen) {
    String s = paramName;

    byte[] tmp;
    try {
      if (conf.getLoggingEncoding() == null) {
        tmp = s.getBytes();
      }
      else {
        tmp = s.getBytes(conf.getLoggingEncoding());
      }
    }
    catch (final UnsupportedEncodingException e) {
      throw new IllegalStateException("UnsupportedEncoding Error");
    }
    final byte[] tname = tmp;
    // size counts the name bytes plus their terminating zero byte.
    final int size = tname.length + 1;

    final byte[] arg = value;

    final int len = blen;

    byte[] tlen;
    // Length prefix: a length up to 252 takes one byte; up to 65535 it is the marker 0xff followed
    // by two big-endian bytes; anything larger is 0xfe followed by four. Example: 300 becomes ff
    // 01 2c.
    if (len <= 252) {
      tlen = new byte[1];
      int x = len;
      tlen[0] = (byte) (x & 0xff);

    }
    else if (len <= 65535) {
      tlen = new byte[3];
      tlen[0] = (byte) 0xff;

      int x = len;

      for (int i = 2; i >= 1; i = i - 1) {
        tlen[i] = (byte) (x & 0xff);
        x = (x >> 8);
      }
    }
    else {
      tlen = new byte[5];
      tlen[0] = (byte) 0xfe;

      int x = len;

      for (int i = 4; i >= 1; i = i - 1) {
        tlen[i] = (byte) (x & 0xff);
        x = (x >> 8);
      }
    }

    // The growth requested is name, terminator, one type byte, prefix and value. The array is
    // fetched only after that check, so the writes go to the array the check leaves in place.
    final int pos = buffer.getPos();
    buffer.checkNewBufferSize(size + 1 + tlen.length + len);

    byte[] target = buffer.getBuffer();

    System.arraycopy(tname, 0, target, pos, tname.length);

    int newpos = pos + tname.length;
    target[newpos] = 0;
    newpos = newpos + 1;

    target[newpos] = (byte) type.getValue();
    newpos = newpos + 1;

    System.arraycopy(tlen, 0, target, newpos, tlen.length);
    newpos = newpos + tlen.length;

    System.arraycopy(arg, offset, target, newpos, len);

    buffer.setPos(newpos + len);
  }

  /**
   * バイナリ列の追加
   *
   * @param paramName
   *          　パラメータ名
   * @param value
   *          　バイナリ列
   */
  void appendBinary(final String paramName, final byte[] value) {
    // value must not be null; its full length is copied.
    appendParameter(paramName, DATATYPE.DATATYPE_BINARY, value, 0, value.length);
  }

  /**
   * 文字列の追加
   *
   * @param paramName
   *          　パラメータ名
   * @param value
   *          　文字列
   */
  void appendString(final String paramName, final String value) {
    byte[] tmp;
    // A null value becomes an empty string record with length prefix 0.
    if (value == null) {
      tmp = new byte[0];
    }
    else {
      try {
        if (conf.getLoggingEncoding() == null) {
          value.getBytes();
        }
        else {
          value.getBytes(conf.getLoggingEncoding());
        }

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
    appendParameter(paramName, DATATYPE.DATATYPE_STRING, tmp, 0, tmp.length);
  }

  /**
   * 文字列の追加(最大長指定)
   *
   * @param paramName
   *          　パラメータ名
   * @param length
   *          　文字列の最大バイト長
   * @param value
   *          　文字列
   */
  void appendString(final String paramName, final int length, final String value) {
    // Delegates unchanged, so both method names truncate the same way.
    appendFString(paramName, length, value);
  }

  /**
   * 文字列の追加(最大長指定)
   *
   * @param paramName
   *          　パラメータ名
   * @param length
   *          　文字列の最大バイト長
   * @param value
   *          　文字列
   */
  void appendFString(final String paramName, final int length, final String value) {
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

    // The encoded bytes are cut to at most length. Example: "abcdef" with length 4 stores "abcd"
    // with prefix 4.
    int len = tmp.length;
    if (length < len) {
      len = length;
    }

    appendParameter(paramName, DATATYPE.DATATYPE_STRING, tmp, 0, len);
  }

  /**
   * バイナリ列の追加
   *
   * @param paramName
   *          　パラメータ名
   * @param length
   *          　未使用
   * @param value
   *          　バイナリ列
   * @param offset
   *          　バイナリ列のオフセット位置
   * @param len
   *          　コピーする長さ
   */
  public void appendFString(final String paramName, final int length, final byte[] value, final int offset, final int len) {
    // The bytes are tagged as a string record, not binary, and only value[offset, offset+len) is
    // copied.
    appendParameter(paramName, DATATYPE.DATATYPE_STRING, value, offset, len);
  }

  /**
   * 符号なし整数の追加
   *
   * @param paramName
   *          　パラメータ名
   * @param value
   *          　符号なし整数
   */
  void appendUInt(final String paramName, final int value) {
    // Writes four big-endian bytes; 0x12345678 yields 12 34 56 78, and negative values keep their
    // two's-complement bits.
    final byte[] tmp = new byte[4];
    int x = value;
    for (int i = tmp.length - 1; i >= 0; i = i - 1) {
      tmp[i] = (byte) (x & 0xff);
      x = (x >> 8);
    }
    appendParameter(paramName, DATATYPE.DATATYPE_UINT, tmp, 0, tmp.length);
  }

  /**
   * 符号なし短整数の追加
   *
   * @param paramName
   *          　パラメータ名
   * @param value
   *          　符号なし短整数
   */
  void appendUShort(final String paramName, final int value) {
    // Only the low 16 bits survive, so 0x12345 yields 23 45. The record is tagged UINT like
    // appendUInt, and a reader tells them apart by the length prefix 2.
    final byte[] tmp = new byte[2];
    int x = value;
    for (int i = tmp.length - 1; i >= 0; i = i - 1) {
      tmp[i] = (byte) (x & 0xff);
      x = (x >> 8);
    }
    appendParameter(paramName, DATATYPE.DATATYPE_UINT, tmp, 0, tmp.length);
  }

  /**
   * 符号なし文字の追加
   *
   * @param paramName
   *          　パラメータ名
   * @param value
   *          　符号なし文字
   */
  void appendUChar(final String paramName, final int value) {
    // Keeps only the low 8 bits, tagged UINT with length 1.
    final byte[] tmp = new byte[1];
    int x = value;
    for (int i = tmp.length - 1; i >= 0; i = i - 1) {
      tmp[i] = (byte) (x & 0xff);
      x = (x >> 8);
    }
    appendParameter(paramName, DATATYPE.DATATYPE_UINT, tmp, 0, tmp.length);
  }

  /**
   * 符号付整数の追加
   *
   * @param paramName
   *          　パラメータ名
   * @param value
   *          　符号付整数
   */
  void appendInt(final String paramName, final int value) {
    final byte[] tmp = new byte[4];
    int x = value;
    for (int i = tmp.length - 1; i >= 0; i = i - 1) {
      tmp[i] = (byte) (x & 0xff);
      x = (x >> 8);
    }
    appendParameter(paramName, DATATYPE.DATATYPE_INT, tmp, 0, tmp.length);
  }

  /**
   * 符号付短整数の追加
   *
   * @param paramName
   *          　パラメータ名
   * @param value
   *          　符号付短整数
   */
  void appendShort(final String paramName, final int value) {
    // Keeps the low 16 bits, tagged INT; the sign is not widened, so -1 becomes ff ff.
    final byte[] tmp = new byte[2];
    int x = value;
    for (int i = tmp.length - 1; i >= 0; i = i - 1) {
      tmp[i] = (byte) (x & 0xff);
      x = (x >> 8);
    }
    appendParameter(paramName, DATATYPE.DATATYPE_INT, tmp, 0, tmp.length);
  }

  /**
   * 符号付文字の追加
   *
   * @param paramName
   *          　パラメータ名
   * @param value
   *          　符号付文字
   */
  void appendChar(final String paramName, final int value) {
    // Keeps the low 8 bits, tagged INT with length 1.
    final byte[] tmp = new byte[1];
    int x = value;
    for (int i = tmp.length - 1; i >= 0; i = i - 1) {
      tmp[i] = (byte) (x & 0xff);
      x = (x >> 8);
    }
    appendParameter(paramName, DATATYPE.DATATYPE_INT, tmp, 0, tmp.length);
  }

  /**
   * ヘッダの本体長(4～7バイト目)とチェックサム(2～3バイト目)の更新
   */
  void updateLengthAndCrc() {
    // The body length excludes the 8-byte header. It is written before the checksum is computed,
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
    // The checksum skips bytes 2-3, where it is stored, and covers every other byte up to the
    // position. Each step rotates the 16-bit sum left by 7 and XORs in the next unsigned byte;
    // because & binds tighter than ^, the mask applies only to the rotation. Example: with header
    // bytes 00 01, the sum is 0 after the first byte and 1 after the second.
    for (int i = 0; i < 2 && i < len; i++)
      crc = ((crc << 7) ^ (crc >> 9)) & 0xffff ^ target[i] & 0xff;
    for (int i = 4; i < len; i++)
      crc = ((crc << 7) ^ (crc >> 9)) & 0xffff ^ target[i] & 0xff;

    x = crc;

    // Stored big-endian in bytes 2-3; the position is not moved.
    target[3] = (byte) (x & 0xff);
    target[2] = (byte) ((x >> 8) & 0xff);
  }
}
