/*
 * Writes audit records to the log server as packets of PACKET_SIZE bytes each. negotiate sends the
 * packet type and version bytes and checks the one-byte reply. Every packet is built in the shared
 * PacketBuffer through a new PacketUtil carrying a record flag, with fixed-width fields appended
 * in order. The CRC is updated and the first PACKET_SIZE bytes of the buffer are then written to
 * the stream. Field widths and order fix the layout, so changing one width or position shifts
 * every later field.
 */
package com.valrabex.sugarloaf.logprotocol;

import com.valrabex.sugarloaf.AuditLog;
import com.valrabex.sugarloaf.ConfigBase;
import com.valrabex.sugarloaf.Constant;
import com.valrabex.sugarloaf.ErrorCode;
import com.valrabex.sugarloaf.PacketBuffer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Enumeration;
import java.util.TreeMap;

/**
 * ログサーバプロトコル(V1.03)
 */
public class LogProtocol103 implements LogProtocol {
	/** パケット種別 */
	public static final int PACKET_TYPE = 0x0b;
	/** パケットバージョン */
	public static final int PACKET_VERSION = 0x67;
	/** パケットサイズ */
	public static final int PACKET_SIZE = 2012;
	/** 設定 */
	private ConfigBase conf;

	/**
	 * コンストラクタ
	 * @param conf	設定
	 */
	public LogProtocol103(ConfigBase conf) {
		super();
		this.conf = conf;
	}

	public int getPacketSize() {
		return PACKET_SIZE;
	}

	public void negotiate(Socket socket) throws IOException
	{
		// プロトコルを交渉する
		byte[] nego = new byte[2];
		nego[0] = PACKET_TYPE;		// 電文種別
		nego[1] = PACKET_VERSION;	// 電文バージョン
		socket.getOutputStream().write(nego);
		// Any reply byte other than PACKET_VERSION, including -1 at end of stream, closes the
		// socket and fails with the wrong-protocol-version message.
		if (socket.getInputStream().read() == PACKET_VERSION) {
			// OK
		}
		else {
			socket.close();
			throw new IOException(ErrorCode.getErrorMessage(ErrorCode.WRONG_PROTOCOL_VERSION));
		}
	}

	public void sendLogin(AuditLog.Login login, OutputStream os, PacketBuffer pb) throws IOException {
		// ログインログを送信する
		PacketUtil bp = new PacketUtil(conf, pb, PacketUtil.DB_LOG_FLAG_SESSION, PACKET_SIZE);
		// パケットデータ
		bp.appendString(32, login.getIndex());
		// 構造アライメント
		bp.structurePacking(4);
		bp.appendString(256, conf.getLogvalueServerAccount());
		bp.appendString(256, "USER TRACER");
		bp.appendString(256, null);
		bp.appendString(256, null);
		bp.appendString(256, null);
		bp.appendString(256, null);
		bp.appendString(16, login.getIp());
		bp.appendInt(0);
		bp.appendInt(conf.getLogvalueServiceIndex());
		bp.appendString(16, conf.getLogvalueServerIp());
		bp.appendInt(conf.getLogvalueServerPort());
		bp.appendString(21, null);
		bp.appendString(64, null);
		bp.appendShort(3);
		bp.appendString(64, null);
		bp.appendUShort(5);
		bp.appendString(21, null);
		bp.appendString(21, null);
		bp.appendString(64, login.getId());
		bp.appendString(64, login.getName());
		bp.appendString(64, null);
		bp.appendInt(0);
		bp.appendInt(0);
		// CRC計算
		bp.updateCrc();
		os.write(pb.getBuffer(), 0, PACKET_SIZE);
	}

	public void sendLogout(AuditLog.Logout logout, OutputStream os, PacketBuffer pb) throws IOException {
		// ログアウトログを送信する
		PacketUtil bp = new PacketUtil(conf, pb, PacketUtil.DB_LOG_FLAG_SESSION_OUT, PACKET_SIZE);
		// パケットデータ
		bp.appendString(32, logout.getIndex());
		// CRC計算
		bp.updateCrc();
		os.write(pb.getBuffer(), 0, PACKET_SIZE);
	}

	public void sendQuery(AuditLog.Query query, OutputStream os, PacketBuffer pb) throws IOException {
		// クエリログを送信する
		String sqlTxt = query.getQuery();
		if (sqlTxt == null) {
			sqlTxt = "";
		}
		// ログエンコードが指定された場合はログエンコードに変換する
		byte[] sqlTxtByte;
		// With no logging encoding the platform default charset is used; a named encoding the JVM
		// lacks throws UnsupportedEncodingException, which is an IOException.
		if (conf.getLoggingEncoding() == null) {
			sqlTxtByte = sqlTxt.getBytes();
		}
		else {
			sqlTxtByte = sqlTxt.getBytes(conf.getLoggingEncoding());
		}

		// パケットデータを付与する
		PacketUtil bp = new PacketUtil(conf, pb, PacketUtil.DB_LOG_FLAG_QUERY, PACKET_SIZE);
		// パケットデータ
		bp.appendString(32, query.getIndex());
		// 構造アライメント
		bp.structurePacking(4);
		bp.appendUInt(query.getQrySeq());
		// The header carries the full encoded byte length; null or empty SQL gives 0 here and then
		// no text packets follow.
		bp.appendUInt(sqlTxtByte.length);
		bp.appendString(2, null);
		bp.appendUChar(0);
		bp.appendString(21, null);
		bp.appendString(64, null);
		bp.appendShort(3);
		bp.appendString(64, null);
		bp.appendUShort(5);
		bp.appendString(41, null);
		bp.appendInt(0);
		// CRC計算
		bp.updateCrc();
		os.write(pb.getBuffer(), 0, PACKET_SIZE);
		int offset = 0;

		// Text is split into chunks of at most 1199 bytes, each in a 1200-byte field of its own
		// packet: 2500 bytes go out as 1199, 1199 and 102.
		while (offset < sqlTxtByte.length) {
			int len = sqlTxtByte.length - offset;
			if (1199 < len) {
				len = 1199;
			}
			bp = new PacketUtil(conf, pb, PacketUtil.DB_LOG_FLAG_QUERY_STR, PACKET_SIZE);
			bp.appendString(32, query.getIndex());
			// 構造アライメント
			bp.structurePacking(4);
			bp.appendUInt(query.getQrySeq());
			bp.appendUInt(len);
			bp.appendBytes(1200, sqlTxtByte, offset, len);
			// CRC計算
			bp.updateCrc();
			os.write(pb.getBuffer(), 0, PACKET_SIZE);
			offset += len;
		}

		// バインド変数を出力
		if (query.getBinds() != null) {
			// TreeMap keeps keys sorted, so bind packets go out in ascending key order; keys must
			// be Integers and values Strings, or the casts throw ClassCastException.
			TreeMap binds = query.getBinds();
			Object[] keys = binds.keySet().toArray();
			for (int keyCount = 0; keyCount < keys.length; keyCount ++) {
				String val = (String)(binds.get(keys[keyCount]));
				bp = new PacketUtil(conf, pb, PacketUtil.DB_LOG_FLAG_QUERY_BIND, PACKET_SIZE);
				bp.appendString(32, query.getIndex());
				// 構造アライメント
				bp.structurePacking(4);
				bp.appendUInt(query.getQrySeq());
				// Keys are sent one lower, so the bind keyed 1 goes out as 0.
				bp.appendUInt(((Integer)keys[keyCount]).intValue() - 1);
				bp.appendUInt(1);
				bp.appendString(1000, val);
				// CRC計算
				bp.updateCrc();
				os.write(pb.getBuffer(), 0, PACKET_SIZE);
			}
		}
		
		// 実行完了を示す
		bp = new PacketUtil(conf, pb, PacketUtil.DB_LOG_FLAG_QUERY_RTN_STR, PACKET_SIZE);
		bp.appendString(32, query.getIndex());
		// 構造アライメント
		bp.structurePacking(4);
		bp.appendUInt(query.getQrySeq());
		// With no custom values the fixed run-completed message is sent; otherwise each entry
		// becomes a "key: value" line.
		if (query.getCustomValues() == null || query.getCustomValues().size() == 0) {
			bp.appendUInt(Constant.LOG_MSG_RUN_COMPLETED.length);
			bp.appendBytes(1200, Constant.LOG_MSG_RUN_COMPLETED, 0, Constant.LOG_MSG_RUN_COMPLETED.length);
		}
		else {
			StringBuffer sb = new StringBuffer();
			Enumeration enu = query.getCustomValues().keys();
			while (enu.hasMoreElements()) {
				String key = (String)enu.nextElement();
				String value = query.getCustomValues().getProperty(key);
				sb.append(key).append(": ").append(value).append('\n');
			}
			if (sb.length() == 0) {
				sb.append("Run complete.");
			}
			byte[] sbBytes;
			if (conf.getLoggingEncoding() == null) {
				sbBytes = sb.toString().getBytes();
			}
			else {
				sbBytes = sb.toString().getBytes(conf.getLoggingEncoding());
			}
			int sbLen = sbBytes.length;
			// Encoded text longer than the 1200-byte field is cut to 1200 bytes, and the length
			// field reports the cut length.
			if (1200 < sbLen) {
				sbLen = 1200;
			}
			bp.appendUInt(sbLen);
			bp.appendBytes(1200, sbBytes, 0, sbLen);
		}
		// CRC計算
		bp.updateCrc();
		os.write(pb.getBuffer(), 0, PACKET_SIZE);

		// クエリ実行結果を出力
		bp = new PacketUtil(conf, pb, PacketUtil.DB_LOG_FLAG_QUERY_RTN, PACKET_SIZE);
		bp.appendString(32, query.getIndex());
		// 構造アライメント
		bp.structurePacking(4);
		bp.appendUInt(query.getQrySeq());
		// Elapsed milliseconds are split into seconds and remainder: 2345 ms sends 2, then 345.
		bp.appendUInt((int)(query.getMillis() / 1000));
		bp.appendUInt((int)(query.getMillis() % 1000));
		bp.appendUInt(0);
		bp.appendUInt(0);
		// CRC計算
		bp.updateCrc();
		os.write(pb.getBuffer(), 0, PACKET_SIZE);
	}
}
