/*
 * Serializes audit events into variable-length binary packets and writes them to the supplied
 * stream. Each packet opens with a 4-byte total length and a 4-byte PacketUtil4 flag. negotiate
 * must succeed on the socket first; it trades an 8-byte magic/version request for a 2-byte reply.
 * Each send builds its packet in the caller's PacketBuffer through a fresh PacketUtil4 and writes
 * exactly getPos() bytes, so one buffer is reused for every packet of a query. Text uses the
 * configured logging encoding, or the platform default when none is set.
 */
package com.valrabex.sugarloaf.logprotocol;

import com.valrabex.sugarloaf.AuditLog;
import com.valrabex.sugarloaf.ConfigBase;
import com.valrabex.sugarloaf.ErrorCode;
import com.valrabex.sugarloaf.Logger;
import com.valrabex.sugarloaf.PacketBuffer;
import com.valrabex.sugarloaf.util.CommonUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

/**
 * 가변 길이 패킷 로그 프로토콜
 * 
 */
public class LogProtocol106 implements LogProtocol {

    public static final int LG_CSTP_MAGICCODE_1 = 1168743559;

    public static final int PACKET_TYPE = 11;
    public static final short PACKET_MAJOR_VERSION = 2;
    public static final short PACKET_MINOR_VERSION = 1;
    /**
     * Reported by getPacketSize; the packets built here are sized by their content, not by this
     * value.
     */
    public static final int PACKET_SIZE = 2016;

    protected int remoteVersion;

    protected ConfigBase conf;

    public LogProtocol106(ConfigBase conf) {
        this.conf = conf;
    }

    public int getPacketSize() {
        return PACKET_SIZE;
    }

    /**
     * Request layout: bytes 0-3 hold the magic code, 4-5 the major version and 6-7 the minor
     * version, each version as a 16-bit little-endian value with a zero high byte. On rejection
     * the socket is closed before the IOException, so the caller must reconnect rather than retry
     * on it.
     */
    public void negotiate(Socket socket) throws IOException {
        byte[] req = new byte[8];
        int code = LG_CSTP_MAGICCODE_1;

        // 매직 코드를 하위 바이트부터 기록
        for (int i = 0; i < 4; i++) {
            // code % 256 followed by >>= 8 peels off one byte per pass; since the constant is
            // positive, the remainder is never negative.
            req[i] = (byte) (code % 256);
            code >>= 8;
        }

        req[4] = (byte) PACKET_MAJOR_VERSION;
        req[5] = 0x00;
        req[6] = (byte) PACKET_MINOR_VERSION;
        req[7] = 0x00;

        byte[] res = new byte[2];

        socket.getOutputStream().write(req);
        if (0 == socket.getInputStream().read(res)) { // negotiate 실패
            socket.close();
            throw new IOException(ErrorCode.getErrorMessage(ErrorCode.WRONG_PROTOCOL_VERSION));
        }

        // The two reply bytes form a little-endian short; any nonzero value is accepted, and zero
        // means the peer refused the version.
        short result = ByteBuffer.wrap(res).order(ByteOrder.LITTLE_ENDIAN).getShort();
        if (0 == result) {
            socket.close();
            throw new IOException(ErrorCode.getErrorMessage(ErrorCode.WRONG_PROTOCOL_VERSION));
        }

    }

    /**
     * The length field is computed first from byte lengths, so it must equal everything appended
     * below. That is 72 fixed bytes (length 4, flag 4, index 32, four length prefixes 16, IP 16)
     * plus tracer label, id, optional name and account text. Example: id "scott" (5 bytes), no
     * name, account "dbsvr": 72 + 11 + 5 + 0 + 5 = 93.
     */
    public void sendLogin(AuditLog.Login login, OutputStream os, PacketBuffer packetBuffer) throws IOException {
        Logger.info("## sendLogin start : " + login.getIndex());

        PacketUtil4 packetUtil = new PacketUtil4(conf, packetBuffer);

        int ServerAccountT = conf.getLogvalueServerAccount().length();
        int userTracer = "USER TRACER".length();
        int userSizeT;
        int userNameT = 0;
        byte[] userNameData = null;
        byte[] userIdData = null;

        if (conf.getLoggingEncoding() == null) {
            userIdData = login.getId().getBytes();
        }else {
            userIdData = login.getId().getBytes(conf.getLoggingEncoding());
        }

        userSizeT = userIdData.length;

        // A null or empty name leaves userNameT at 0, so only a zero length prefix is written for
        // it.
        if (null != login.getName() && !"".equals(login.getName())) {
            
            if (conf.getLoggingEncoding() == null) {
                userNameData = login.getName().getBytes();
            }else {
                userNameData = login.getName().getBytes(conf.getLoggingEncoding());
            }
            
            userNameT = userNameData.length;
        }

        int size = 72 + userTracer + userSizeT + userNameT;
        boolean snoAccount = false;

        // With [:sno:] the account field carries a second copy of the user id bytes instead of the
        // configured text, so the size grows by the id length.
        if ("[:sno:]".equals(conf.getLogvalueServerAccount())) {
            snoAccount = true;
            size += userSizeT;
        } else {
            size += ServerAccountT;
        }

        packetUtil.appendUInt(size);
        packetUtil.appendUInt(PacketUtil4.DB_LOG_FLAG_SESSION);

        packetUtil.appendString(login.getIndex(), 32);

        if (snoAccount) {
            packetUtil.appendUInt(userSizeT);
            packetUtil.appendFString(userIdData, 0, userSizeT);
        } else {
            packetUtil.appendUInt(ServerAccountT);
            packetUtil.appendString(conf.getLogvalueServerAccount());
        }

        packetUtil.appendUInt(userTracer);
        packetUtil.appendString("USER TRACER");
        packetUtil.appendString(login.getIp(), 16); // 16

        packetUtil.appendUInt(userSizeT);
        packetUtil.appendFString(userIdData, 0, userSizeT);

        // 사용자 이름은 있을 때만 기록
        packetUtil.appendUInt(userNameT);
        if(0<userNameT) {
        	packetUtil.appendFString(userNameData,0,userNameT); 
        }

        os.write(packetBuffer.getBuffer(), 0, packetBuffer.getPos());

        Logger.info("## sendLogin end : " + login.getIndex());
    }

    /**
     * 40 = length 4 + flag 4 + index 32; a logout packet carries nothing else.
     */
    public void sendLogout(AuditLog.Logout logout, OutputStream os, PacketBuffer packetBuffer) throws IOException {
        Logger.info("## sendLogout start: " + logout.getIndex());

        PacketUtil4 packetUtil = new PacketUtil4(conf, packetBuffer);
        packetUtil.appendUInt(40);
        packetUtil.appendUInt(PacketUtil4.DB_LOG_FLAG_SESSION_OUT);
        packetUtil.appendString(logout.getIndex(), 32);

        os.write(packetBuffer.getBuffer(), 0, packetBuffer.getPos());

        Logger.info("## sendLogout end : " + logout.getIndex());
    }

    /**
     * Sends one query-text packet, one packet per bind, one per result row, then a closing summary
     * packet, all keyed by the same index and query sequence. When CommonUtil.isNullString rejects
     * the SQL text, nothing at all is written, not even the summary packet.
     */
    public void sendQuery(AuditLog.Query query, OutputStream os, PacketBuffer packetBuffer) throws IOException {
        Logger.info("## sendQuery start : " + query.getIndex());

        byte[] queryData = null;
        int sqlLen = 0;
        String sqlText = query.getQuery();

        if (CommonUtil.isNullString(sqlText)) {
            return;
        }

        if (conf.getLoggingEncoding() == null) {
            queryData = sqlText.getBytes();
        } else {
            queryData = sqlText.getBytes(conf.getLoggingEncoding());
        }

        sqlLen = queryData.length;

        PacketUtil4 packetUtil = new PacketUtil4(conf, packetBuffer);
        // 48 = length 4 + flag 4 + index 32 + sequence 4 + text length 4; a 20-byte SQL text gives
        // 68.
        packetUtil.appendUInt(48 + sqlLen);
        packetUtil.appendUInt(PacketUtil4.DB_LOG_FLAG_QUERY);
        packetUtil.appendString(query.getIndex(), 32);
        packetUtil.appendUInt(query.getQrySeq());
        packetUtil.appendUInt(sqlLen);
        packetUtil.appendFString(queryData, 0, sqlLen);
        os.write(packetBuffer.getBuffer(), 0, packetBuffer.getPos());

        if (null != query.getBinds() && !query.getBinds().isEmpty()) {
            TreeMap tmObj = query.getBinds();
            Set set = tmObj.keySet();
            Iterator ite = set.iterator();

            Integer key = null;
            String value = null;
            int STATIC_NUM = 1;
            while (ite.hasNext()) {
                packetUtil = new PacketUtil4(conf, packetBuffer);
                key = (Integer) ite.next();
                value = (String) tmObj.get(key);
                // Values judged null are sent as the text "null", so each bind packet has a body.
                if (CommonUtil.isNullString(value)) {
                    value = "null";
                }

                byte[] bindQuery = null;

                if (conf.getLoggingEncoding() == null) {
                    bindQuery = value.getBytes();
                } else {
                    bindQuery = value.getBytes(conf.getLoggingEncoding());
                }

                sqlLen = bindQuery.length;

                // 56 fixed bytes: the 48 of the query packet plus the bind position and the
                // constant 1. Keys come out of the TreeMap in ascending order.
                packetUtil.appendUInt(56 + sqlLen);
                packetUtil.appendUInt(PacketUtil4.DB_LOG_FLAG_QUERY_BIND);
                packetUtil.appendString(query.getIndex(), 32);
                packetUtil.appendUInt(query.getQrySeq());
                // Keys are shifted down by one, so bind key 1 is sent as position 0.
                packetUtil.appendUInt(key.intValue() - STATIC_NUM);
		        packetUtil.appendUInt(1);
                packetUtil.appendUInt(sqlLen);
                packetUtil.appendFString(bindQuery, 0, sqlLen);

                os.write(packetBuffer.getBuffer(), 0, packetBuffer.getPos());
            }
        }

        /*
         * rst 처리 시작.
         */

        if (null != query.getRst()) {
            int SQLRST_BEGIN = 2;
            int SQLRST_CONTINUE = 3;

            // bodyTotLen - 4 leaves 52 fixed bytes (length, flag, index, sequence, row type, body
            // length); a 10-byte row yields 62.
            int bodyTotLen = 56;
            boolean begin = true;
            byte[] body = null;

            int bodyLen = 0;
            int rstType = SQLRST_BEGIN;

            int rstSize = query.getRst().size();

            for (int i = 0; i < rstSize; i++) {
                body = null;

                if (conf.getLoggingEncoding() == null) {
                    body = query.getRst().get(i).getBytes();
                } else {
                    body = query.getRst().get(i).getBytes(conf.getLoggingEncoding());
                }

                bodyLen = body.length;
                rstType = SQLRST_CONTINUE;

                // Only the first row is tagged SQLRST_BEGIN (2); every later row is
                // SQLRST_CONTINUE (3), each in its own packet.
                if (begin) {
                    begin = false;
                    rstType = SQLRST_BEGIN;
                }

                packetUtil = new PacketUtil4(conf, packetBuffer);
                packetUtil.appendUInt(bodyTotLen - 4 + bodyLen);
                packetUtil.appendUInt(PacketUtil4.DB_LOG_FLAG_QUERY_RTN);
                packetUtil.appendString(query.getIndex(), 32);
                packetUtil.appendUInt(query.getQrySeq());
                packetUtil.appendUInt(rstType);
                packetUtil.appendUInt(bodyLen);
                packetUtil.appendFString(body, 0, bodyLen);

                os.write(packetBuffer.getBuffer(), 0, packetBuffer.getPos());
            }
        }

        // end packet 전송.
        int bodyEndTotLen = 56;
        packetUtil = new PacketUtil4(conf, packetBuffer);
        // 56 fixed bytes with no body: length, flag, index, sequence, seconds, milliseconds and
        // row count.
        packetUtil.appendUInt(bodyEndTotLen);
        packetUtil.appendUInt(PacketUtil4.DB_LOG_FLAG_QUERY_RTN_UPDATE);
        packetUtil.appendString(query.getIndex(), 32);
        packetUtil.appendUInt(query.getQrySeq());
        // Elapsed millis are split into whole seconds and the remainder; 2345 ms goes out as 2 and
        // 345.
        packetUtil.appendUInt((int) (query.getMillis() / 1000));
        packetUtil.appendUInt((int) (query.getMillis() % 1000));
        packetUtil.appendUInt(query.getRstCnt()); // added end packet실제 결과건수 전송

        os.write(packetBuffer.getBuffer(), 0, packetBuffer.getPos());

        Logger.info("## sendQuery end : " + query.getIndex());
    }

}
