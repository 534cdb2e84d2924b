/*
 * Sends audit events in the WAS field-parameter log format, writing each PacketUtil3 packet from
 * the caller's PacketBuffer to the stream. sessions maps each log index to a SessionInfo made at
 * login and removed at logout; its login time and table day feed later packets. Before login and
 * logout packets, checkTable sends table-check packets for a day not seen recently, and a
 * separator packet when a known session enters a new day. Query packets carry hashes from
 * LogProtocol105WASFPHashUtil and fields gated by PROTOCOL_TIME.
 */
package com.valrabex.sugarloaf.logprotocol;

import com.valrabex.formalsql.FormalSQL;
import com.valrabex.has160.PnpHas160;
import com.valrabex.sugarloaf.AuditLog;
import com.valrabex.sugarloaf.ConfigBase;
import com.valrabex.sugarloaf.ErrorCode;
import com.valrabex.sugarloaf.PacketBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Calendar;
import java.util.HashMap;

public class LogProtocol105WASFP implements LogProtocol {
	private ConfigBase conf;
	LogProtocol105WASFPHashUtil hashUtil;

	/**
	 * Not final: the query packet's optional fields are appended only while this is at or past
	 * 20090929 and 20100719, which the default value meets.
	 */
	public static int PROTOCOL_TIME = 20110217;

	public static final byte LG_WAS_SERVICE_FPARAM = 0x20;	
	public static final byte LG_VERSION_FPARAM_LOG = 11;
	public static final int PACKET_SIZE = 2016;

	/**
	 * Filled by sendLogin, emptied by sendLogout, only read by sendQuery.
	 */
	HashMap<String, SessionInfo> sessions = new HashMap<String, SessionInfo>();
	LogTableChecker logTableChecker = new LogTableChecker();

	public LogProtocol105WASFP(ConfigBase conf) {
		this.conf = conf;
		hashUtil = new LogProtocol105WASFPHashUtil(conf);
	}

	public int getPacketSize() {
		return PACKET_SIZE;
	}

	public void negotiate(Socket s) throws IOException {
		byte[] magicCode = new byte[2];
		magicCode[0] = LG_WAS_SERVICE_FPARAM;
		magicCode[1] = LG_VERSION_FPARAM_LOG;

		OutputStream os = s.getOutputStream();
		os.write(magicCode);

		InputStream is = s.getInputStream();
		// Expects a single one-byte reply equal to the version byte sent; a short read closes the
		// socket before failing, but a wrong value fails without closing it.
		if (is.read(magicCode) != 1) {
			s.close();
			throw new IOException(ErrorCode.getErrorMessage(ErrorCode.WRONG_PROTOCOL_VERSION));
		}
		if (magicCode[0] != LG_VERSION_FPARAM_LOG) {
			throw new IOException(ErrorCode.getErrorMessage(ErrorCode.WRONG_PROTOCOL_VERSION));
		}
	}

	public void sendLogin(AuditLog.Login log, OutputStream os, PacketBuffer buffer) throws IOException {
		long loginTime = System.currentTimeMillis() / 1000;

		SessionInfo info = sessions.get(log.getIndex());
		// A repeated login for the same index keeps the first SessionInfo and its original login
		// time.
		if (info == null) {
			info = new SessionInfo(loginTime, log);
			sessions.put(log.getIndex(), info);
		}

		// info is null here, so only the table check runs and no separator packet is sent.
		checkTable(loginTime, null, null, os, buffer);

		byte[] userHashCode = hashUtil.getUserHashCode(loginTime, info, log.getIndex(), os, buffer);
		PacketUtil3 pacUtil = new PacketUtil3(conf, buffer, PacketUtil3.F_WAS_USER);
		pacUtil.appendTime(loginTime);
		pacUtil.appendString(log.getIndex());
		pacUtil.appendBinary(userHashCode);
		pacUtil.updateLengthAndCrc();

		os.write(buffer.getBuffer(), 0, buffer.getPos());
	}

	public void sendLogout(AuditLog.Logout log, OutputStream os, PacketBuffer buffer) throws IOException {
		long logoutTime = System.currentTimeMillis() / 1000;
		// For an unknown session the login time reported is the logout time.
		long loginTime = logoutTime;

		SessionInfo info = sessions.get(log.getIndex());
		if (info != null) {
			loginTime = info.getLoginTime();
			sessions.remove(log.getIndex());
		}
		// The session is already out of the map, but its SessionInfo is still passed, so a logout
		// on a new day first sends a separator packet.
		checkTable(logoutTime, info, log.getIndex(), os, buffer);

		PacketUtil3 pacUtil = new PacketUtil3(conf, buffer, PacketUtil3.F_WAS_USER_OUT);
		pacUtil.appendTime(logoutTime + 1);
		pacUtil.appendString(log.getIndex());
		pacUtil.appendTime(loginTime);
		pacUtil.updateLengthAndCrc();

		os.write(buffer.getBuffer(), 0, buffer.getPos());
	}

	public void sendQuery(AuditLog.Query log, OutputStream os, PacketBuffer buffer) throws IOException {
		long exeTime = System.currentTimeMillis() / 1000;
		String query = log.getQuery();
		if (query == null) {
			query = "";
		}
		// Four hashes, used in order as login, execution, bind and result.
		byte[][] hash = hashUtil.getQueryHashCode(exeTime, log, os, buffer);

		byte[] hashQueryLogin = hash[0];
		byte[] hashQueryExec = hash[1];
		byte[] hashQueryBind = hash[2];
		byte[] hashQueryRst = hash[3];

		// The query after FormalSQL.getFormalSql is hashed with PnpHas160.getHas160SQL2; both the
		// raw hash and its hex form go into the packet.
		String formalSql = FormalSQL.getFormalSql(query);
		byte[] hashQuery = PnpHas160.getHas160SQL2(formalSql);
		String hexHashQuery = PnpHas160.convertToHex(hashQuery);
		
		PacketUtil3 pacUtil = new PacketUtil3(conf, buffer, PacketUtil3.F_WAS_QUERY);		
		
		// Bit 0x20 is set by the same non-empty-binds test that appends the bind hash at the end,
		// so the flag and that field stay in step.
		int flag = 0x0000001F;
		
		if (null != log.getBinds() && 0 < log.getBinds().size()) {
			flag = flag | 0x00000020;
		}

		//CPacket Header 파트
		pacUtil.appendTime(exeTime);
		pacUtil.appendString(log.getIndex());
		pacUtil.appendUInt(log.getQrySeq());
		pacUtil.appendUInt(flag);
		
		//CVersion 파트
		pacUtil.appendUInt(log.getQrySeq());
		pacUtil.appendUInt(0);
		pacUtil.appendString("");
		pacUtil.appendUChar(0);
		pacUtil.appendString("");
		pacUtil.appendString("");
		pacUtil.appendShort(3);
		pacUtil.appendString("");
		pacUtil.appendUShort(5);
		
		//CSQL 파트
		if (20090929 <= LogProtocol105WASFP.PROTOCOL_TIME) {
			pacUtil.appendString(41, hexHashQuery);
			pacUtil.appendInt(0);
		}

		pacUtil.appendBinary(hashQueryLogin);//ID_LOGIN_QACCESS
		pacUtil.appendBinary(hashQueryExec);//ID_QUERY_QACCESS
		byte[] hashQuery2 = null;
		// Without a session the statistic hash is appended as null and the statement as an empty
		// string.
		SessionInfo info = sessions.get(log.getIndex());
		if (info != null) {
			hashQuery2 = hashUtil.getStatisticHash(info, log, hashQueryLogin);
		}
		pacUtil.appendBinary(hashQuery2);//ID_QUERY_QACCESS2
		String queryStmt = "";
		if (info != null) {
			queryStmt = hashUtil.getStatisticStmt(info, log, hashQueryLogin);
		}
		pacUtil.appendString(queryStmt);//ID_QUERY_STMT
		pacUtil.appendBinary(hashQuery);//ID_QUERY_QUERY_FORMAT

		pacUtil.appendUChar(0);//nType
		pacUtil.appendUInt(log.getQrySeq());//nQueryNumber
		pacUtil.appendUInt((int) (log.getMillis() / 1000));//nQueryElapseSec
		pacUtil.appendUInt((int) (log.getMillis() % 1000));//nQueryElapseMSec
		pacUtil.appendUInt(0);//nSQLLength
		pacUtil.appendUInt(0);//nFetchCount

		if (20100719 <= LogProtocol105WASFP.PROTOCOL_TIME) {
			pacUtil.appendUInt(0);//nCpuEfficiency ID_CPU_EFFICIENCY
		}

		pacUtil.appendBinary(hashQueryRst);//ID_QUERY_RESULT
		if (null != log.getBinds() && 0 < log.getBinds().size()) {
			pacUtil.appendBinary(hashQueryBind);//ID_QUERY_BIND
		}

		pacUtil.updateLengthAndCrc();

		os.write(buffer.getBuffer(), 0, buffer.getPos());
	}
	
	/**
	 * Floors epoch seconds l to the start of its local day, using today's local midnight offset
	 * within a UTC day. In UTC+9 the offset is 54000, so l = 1000000 gives (946000 / 86400) *
	 * 86400 + 54000 = 918000.
	 */
	public static long getFirstTimeInDay(long l) {
		long baseTimeOfDay = 0x00FFFFFF;
		if (baseTimeOfDay == 0x00FFFFFF) {
			Calendar gcal = Calendar.getInstance();
			gcal.getTimeInMillis();

			gcal.set(Calendar.HOUR_OF_DAY, 0);
			gcal.set(Calendar.MINUTE, 0);
			gcal.set(Calendar.SECOND, 0);
			gcal.set(Calendar.MILLISECOND, 0);

			baseTimeOfDay = (gcal.getTimeInMillis() / 1000) % 86400;
		}

		return ((l - baseTimeOfDay) / 86400) * 86400 + baseTimeOfDay;
	}

	private void checkTable(long loginTime, SessionInfo info, String index, OutputStream os, PacketBuffer buffer)throws IOException {
		if (info != null) {
			// Returns early while lastTableDay <= time < lastTableDay + 86400, so nothing is sent
			// again within the session's current day.
			if (info.getLastTableDay() <= loginTime && loginTime < info.getLastTableDay() + 86400) {
				return;
			}
		}	

		// Check-table packets go out for the time's day and the next only when that day is not
		// among the last three checked.
		if (logTableChecker.checkAndAppend(loginTime) == false) {
			PacketUtil3 pacUtil = new PacketUtil3(conf, buffer, PacketUtil3.F_WAS_CHECKTABLE);
			pacUtil.appendTime(loginTime);
			pacUtil.updateLengthAndCrc();
			os.write(buffer.getBuffer(), 0, buffer.getPos());

			pacUtil = new PacketUtil3(conf, buffer, PacketUtil3.F_WAS_CHECKTABLE);
			pacUtil.appendTime(loginTime + 86400);//다음날
			pacUtil.updateLengthAndCrc();			
			os.write(buffer.getBuffer(), 0, buffer.getPos());
		}

		if (info != null) {
			insertNewDaySession(loginTime, info, index, os, buffer);
		}
	}
	
	/**
	 * Moves the session's table day to the day of loginTime, so later events that day return early
	 * in checkTable. The packet carries the current time, the original login time, the index and a
	 * null hash.
	 */
	private void insertNewDaySession(long loginTime, SessionInfo info, String index, OutputStream os, PacketBuffer buffer)throws IOException {
		info.setLastTableDay(loginTime);
		byte[] userHashCode = null;
		PacketUtil3 pacUtil = new PacketUtil3(conf, buffer, PacketUtil3.F_WAS_USER_SEP);

		pacUtil.appendTime(loginTime);
		pacUtil.appendTime(info.getLoginTime());
		pacUtil.appendString(index);
		pacUtil.appendBinary(userHashCode);//null

		pacUtil.updateLengthAndCrc();
		
		os.write(buffer.getBuffer(), 0, buffer.getPos());
	}
	
	/**
	 *
	 * Prevent to check same days repetively
	 *
	 */
	public class LogTableChecker {
		private long[] checkedHistory = new long[HISTORY_SIZE];
		private static final int HISTORY_SIZE = 3;

		/**
		 * Returns true for a remembered day; otherwise shifts the history, puts the day first and
		 * returns false. From [d3, d2, d1], a new d4 gives [d4, d3, d2], so d1 would be checked
		 * again.
		 */
		boolean checkAndAppend(long loginTime) {
			long time = getFirstTimeInDay(loginTime);
			for (int i = 0; i < HISTORY_SIZE; i++) {
				if (checkedHistory[i] == time) {
					return true;
				}
			}

			for (int i = HISTORY_SIZE - 1; 0 < i; i--) {
				checkedHistory[i] = checkedHistory[i - 1];
			}
			checkedHistory[0] = time;

			return false;
		}
	}

	public class SessionInfo {
		private long loginTime;
		private long LastTableDay;
		private String ip;
		private String id;
		private String name;

		public SessionInfo(long loginTime, String ip, String id, String name) {
			this.loginTime = loginTime;
			// Stored as the day start, as the setter also does, so the range test in checkTable
			// works from midnight.
			this.LastTableDay = LogProtocol105WASFP.getFirstTimeInDay(loginTime);
			this.ip = ip;
			this.id = id;
			this.name = name;
		}

		public SessionInfo(long loginTime, AuditLog.Login login) {
			this(loginTime, login.getIp(), login.getId(), login.getName());
		}

		public long getLoginTime() {
			return loginTime;
		}

		public long getLastTableDay() {
			return LastTableDay;
		}

		public void setLastTableDay(long lastTableDay) {
			LastTableDay = LogProtocol105WASFP.getFirstTimeInDay(lastTableDay);
		}

		public String getId() {
			return id;
		}

		public String getIp() {
			return ip;
		}

		public String getName() {
			return name;
		}
	}
}
