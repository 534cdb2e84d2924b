/*
 * Sends audit events as version-105 log packets over a socket stream, after negotiate has
 * exchanged a handshake. Each send method fills the caller's PacketBuffer through PacketUtil2 with
 * fixed-width named fields, calls updateLengthAndCrc, then writes the buffer from its start up to
 * getPos(), so one buffer is reused packet by packet. A query goes out as a sequence: a header,
 * text chunks, one packet per bind, result text or a placeholder, and a closing return packet.
 */
package com.valrabex.sugarloaf.logprotocol;

import com.valrabex.sugarloaf.AuditLog;
import com.valrabex.sugarloaf.ConfigBase;
import com.valrabex.sugarloaf.Constant;
import com.valrabex.sugarloaf.ErrorCode;
import com.valrabex.sugarloaf.PacketBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

public class LogProtocol105 implements LogProtocol {
    protected ConfigBase conf;

	public static final int LG_CSTP_MAGICCODE_1 = 0x2b;
	public static final int PACKET_TYPE = 0x0b;
	public static final int PACKET_VERSION = 105;
	public static final int PACKET_SIZE = 2016;

	protected int remoteVersion;

	public LogProtocol105(ConfigBase conf) {
		super();
		this.conf = conf;
	}

	public int getPacketSize() {
		return PACKET_SIZE;
	}

	public void negotiate(Socket s) throws IOException {
		byte[] magicCode = new byte[6];
		magicCode[0] = LG_CSTP_MAGICCODE_1;
		magicCode[1] = PACKET_TYPE;
		int tmp = PACKET_VERSION;
		// Writes PACKET_VERSION big-endian into bytes 2 to 5, low byte at index 5, so the
		// handshake for 105 is 2b 0b 00 00 00 69.
		for (int i = 5; 1 < i; i--) {
			magicCode[i] = (byte) (tmp & 0xFF);
			tmp = tmp >> 8;
		}

		OutputStream os = s.getOutputStream();
		os.write(magicCode);

		InputStream is = s.getInputStream();
		// The reply is read into the same 6-byte array, and a single read must return exactly 4
		// bytes; any other count closes the socket and fails the handshake.
		if (is.read(magicCode) != 4) {
			s.close();
			throw new IOException(ErrorCode.getErrorMessage(ErrorCode.WRONG_PROTOCOL_VERSION));
		}
		remoteVersion = 0;
		// Rebuilds the version with magicCode[3] as the most significant byte, so the reply is
		// read low byte first, the reverse of the order sent.
		for (int i = 0; i < 4; i++) {
			remoteVersion = remoteVersion << 8;
			remoteVersion = remoteVersion | (magicCode[3 - i] & 0xFF);
		}
	}

	public void sendLogin(AuditLog.Login log, OutputStream os, PacketBuffer buffer) throws IOException {
		PacketUtil2 p = new PacketUtil2(conf, buffer, PacketUtil.DB_LOG_FLAG_SESSION);
		p.appendString("uniq_id", 32, log.getIndex());
		p.appendString("ora_id", 256, conf.getLogvalueServerAccount());
		p.appendString("ora_app", 256, "USER TRACER");
		p.appendString("clt_ip", 16, log.getIp());
		p.appendInt("service_idx", conf.getLogvalueServiceIndex());
		p.appendString("server_ip", 16, conf.getLogvalueServerIp());
		p.appendInt("server_port", conf.getLogvalueServerPort());
		p.appendShort("action", 3);
		p.appendUShort("loglevel", 5);
		p.appendString("ldap_sno", 64, log.getId());
		p.appendString("ldap_name", 64, log.getName());
		p.appendInt("svc_type", conf.getLog105ServiceType());
		p.appendInt("group_index", conf.getLog105GroupIndex());

		// Called after the last append, so the bytes up to getPos() form the finished packet that
		// is written next.
		p.updateLengthAndCrc();
		os.write(buffer.getBuffer(), 0, buffer.getPos());
	}

	public void sendLogout(AuditLog.Logout log, OutputStream os, PacketBuffer buffer) throws IOException {
		PacketUtil2 p = new PacketUtil2(conf, buffer, PacketUtil.DB_LOG_FLAG_SESSION_OUT);
		p.appendString("uniq_id", 32, log.getIndex());

		p.updateLengthAndCrc();
		os.write(buffer.getBuffer(), 0, buffer.getPos());
	}

	public void sendQuery(AuditLog.Query log, OutputStream os, PacketBuffer buffer) throws IOException {
		String query = log.getQuery();
		if (query == null) {
			query = "";
		}
		byte[] queryBytes = null;
		// A null logging encoding means the platform default charset; an unknown name makes
		// getBytes throw UnsupportedEncodingException, which is an IOException.
		if (conf.getLoggingEncoding() == null) {
			queryBytes = query.getBytes();
		} else {
			queryBytes = query.getBytes(conf.getLoggingEncoding());
		}
		PacketUtil2 p = new PacketUtil2(conf, buffer, PacketUtil.DB_LOG_FLAG_QUERY);
		p.appendString("uniq_id", 32, log.getIndex());
		p.appendUInt("qry_id", log.getQrySeq());
		// qry_size is the encoded byte length, not the character count, so it matches the total
		// bytes in the chunk packets below.
		p.appendUInt("qry_size", queryBytes.length);
		p.appendShort("action", 3);
		p.appendUShort("loglevel", 5);

		p.updateLengthAndCrc();
		os.write(buffer.getBuffer(), 0, buffer.getPos());

		// Splits the text into chunks of at most 1199 bytes in a 1200-wide field: 2500 bytes gives
		// 1199, 1199 and 102. An empty query sends no chunk packet.
		for (int i = 0; i < queryBytes.length;) {
			int len = queryBytes.length - i;
			if (1199 < len) {
				len = 1199;
			}
			p = new PacketUtil2(conf, buffer, PacketUtil.DB_LOG_FLAG_QUERY_STR);

			p.appendString("uniq_id", 32, log.getIndex());
			p.appendUInt("qry_id", log.getQrySeq());
			p.appendUInt("qry_count", len);
			p.appendFString("qry_string", 1200, queryBytes, i, len);

			p.updateLengthAndCrc();
			os.write(buffer.getBuffer(), 0, buffer.getPos());

			i = i + len;
		}

		// One packet per bind in ascending key order; idx is the key minus 1, so key 1 goes out as
		// 0, and a null value is sent as the text "null".
		if (null != log.getBinds()) {
			TreeMap<Integer, String> binds = log.getBinds();
			for (Integer key : binds.keySet()) {
				String bindValue = binds.get(key);
				if (null == bindValue) {
					bindValue = "null";
				}

				p = new PacketUtil2(conf, buffer, PacketUtil.DB_LOG_FLAG_QUERY_BIND);

				p.appendString("uniq_id", 32, log.getIndex());
				p.appendUInt("qry_id", log.getQrySeq());
				p.appendUInt("idx", key.intValue() - 1);
				p.appendUInt("type", 1);
				p.appendString("value", 256, bindValue);

				p.updateLengthAndCrc();
				os.write(buffer.getBuffer(), 0, buffer.getPos());
			}
		}

		List rst = log.getRst();
		StringBuffer rstBuf = new StringBuffer();
		if (null != rst) {
			for (int j = 0; j < rst.size(); j++) {
				rstBuf.append(rst.get(j)).append("\n");
			}
		}

		String rstStr = rstBuf.toString();
		byte[] rstStrBytes = null;
		if (conf.getLoggingEncoding() == null) {
			rstStrBytes = rstStr.getBytes();
		} else {
			rstStrBytes = rstStr.getBytes(conf.getLoggingEncoding());
		}
		// With no rows, a single placeholder packet replaces the result chunks, and r_size below
		// is then 0.
		if (!"".equals(rstStr)) {
			sendResultData(rstStrBytes, buffer, log, os);
		} else {
			sendNoResultData(buffer, log, os);
		}

		p = new PacketUtil2(conf, buffer, PacketUtil.DB_LOG_FLAG_QUERY_RTN);
		p.appendString("uniq_id", 32, log.getIndex());
		p.appendUInt("qry_id", log.getQrySeq());
		// Elapsed milliseconds are split into seconds and remainder: 2345 ms gives 2 and 345.
		p.appendUInt("query_time_sec", (int) (log.getMillis() / 1000));
		p.appendUInt("query_time_ms", (int) (log.getMillis() % 1000));
		p.appendUInt("r_size", rstStrBytes.length);
		p.appendUInt("row_size", log.getRstCnt());

		p.updateLengthAndCrc();
		os.write(buffer.getBuffer(), 0, buffer.getPos());
	}

	public void sendResultData(byte[] result, PacketBuffer buffer, AuditLog.Query log, OutputStream os)
			throws IOException {
		PacketUtil2 p = null;
		int len = 0;
		for (int i = 0; i < result.length;) {
			len = result.length - i;
			if (1199 < len) {
				len = 1199;
			}

			p = new PacketUtil2(conf, buffer, PacketUtil.DB_LOG_FLAG_QUERY_RTN_STR);

			p.appendString("uniq_id", 32, log.getIndex());
			p.appendUInt("qry_id", log.getQrySeq());
			p.appendUInt("rtn_count", len);
			p.appendFString("rtn_string", 1200, result, i, len);
			p.updateLengthAndCrc();
			os.write(buffer.getBuffer(), 0, buffer.getPos());

			i += len;
		}
	}

	/**
	 * Sends exactly one packet: the custom values as "key: value" lines, or the run-completed
	 * constant when there are none.
	 */
	public void sendNoResultData(PacketBuffer buffer, AuditLog.Query log, OutputStream os) throws IOException {
		PacketUtil2 p = new PacketUtil2(conf, buffer, PacketUtil.DB_LOG_FLAG_QUERY_RTN_STR);

		p.appendString("uniq_id", 32, log.getIndex());
		p.appendUInt("qry_id", log.getQrySeq());
		if (null != log.getCustomValues() && 0 != log.getCustomValues().size()) {
			StringBuffer buf = new StringBuffer();

			Properties customValues = log.getCustomValues();
			// Properties enumerates keys in hash-table order, so the line order is not fixed.
			Enumeration _enum = customValues.keys();
			while (_enum.hasMoreElements()) {
				String key = (String) _enum.nextElement();
				String value = customValues.getProperty(key);
				buf.append(key).append(": ").append(value).append('\n');
			}
			if (0 == buf.length()) {
				buf.append("Run complete.");
			}
			byte[] bytes = null;
			if (conf.getLoggingEncoding() == null) {
				bytes = buf.toString().getBytes();
			} else {
				bytes = buf.toString().getBytes(conf.getLoggingEncoding());
			}
			int len = bytes.length;
			// Unlike the chunked paths, this text is cut at 1200 bytes and the rest is dropped.
			if (len > 1200) {
				len = 1200;
			}
			p.appendUInt("rtn_count", len);
			p.appendFString("rtn_string", 1200, bytes, 0, len);
		} else {
			p.appendUInt("rtn_count", com.valrabex.sugarloaf.Constant.LOG_MSG_RUN_COMPLETED.length);
			p.appendFString("rtn_string", 1200, Constant.LOG_MSG_RUN_COMPLETED, 0,
					com.valrabex.sugarloaf.Constant.LOG_MSG_RUN_COMPLETED.length);
		}
		p.updateLengthAndCrc();
		os.write(buffer.getBuffer(), 0, buffer.getPos());
	}
}
