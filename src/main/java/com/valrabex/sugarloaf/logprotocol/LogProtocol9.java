/*
 * Encodes audit events as fixed 2000-byte packets through PacketUtil, which lays down a type byte
 * and checksum slot, aligns numbers and fills fixed-width text fields. negotiate sends a
 * type/version byte pair and expects the version echoed back before any send. Each packet is
 * finished with updateCrc and written as the full PACKET_SIZE bytes, however much of it was
 * filled. A query spans several packets: header, text chunks, binds, a result text and an end
 * packet.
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
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * 고정 길이(2000바이트) 패킷 로그 프로토콜, 버전 9
 * 
 */
public class LogProtocol9 implements LogProtocol {

    public static final int PACKET_TYPE = 11;
    public static final int PACKET_VERSION = 9;
    public static final int PACKET_SIZE = 2000;

    private ConfigBase conf;

    public LogProtocol9(ConfigBase conf) {
        this.conf = conf;
    }

    public int getPacketSize() {
        return PACKET_SIZE;
    }

    /**
     * The peer must answer with one byte equal to PACKET_VERSION. Any other byte, or end of stream
     * (-1), closes the socket and raises WRONG_PROTOCOL_VERSION.
     */
    public void negotiate(Socket socket) throws IOException {
        byte[] req = new byte[2];

        req[0] = (byte)PACKET_TYPE;
        req[1] = (byte)PACKET_VERSION;

        socket.getOutputStream().write(req);

        if (PACKET_VERSION != (socket.getInputStream().read())) {
            socket.close();
            throw new IOException(ErrorCode.getErrorMessage(ErrorCode.WRONG_PROTOCOL_VERSION));
        }

    }

    public void sendLogin(AuditLog.Login login, OutputStream os, PacketBuffer packetBuffer) throws IOException{

        // Fields passed null only reserve their width; offsets are positional, so adding or
        // resizing a field shifts every later field for the receiver.
        PacketUtil packetUtil = new PacketUtil(conf, packetBuffer,
                PacketUtil.DB_LOG_FLAG_SESSION, PACKET_SIZE);
        packetUtil.appendString(32, login.getIndex());
        // After the 2 header bytes and the 32-byte index the position is 34, so two zero bytes
        // bring the next field to offset 36.
        packetUtil.structurePacking(4);
        packetUtil.appendString(256, conf.getLogvalueServerAccount());
        packetUtil.appendString(256, "USER TRACER");
        packetUtil.appendString(256, null);
        packetUtil.appendString(256, null);
        packetUtil.appendString(256, null);
        packetUtil.appendString(256, null);
        packetUtil.appendString(16, login.getIp());
        packetUtil.appendInt(conf.getLogvalueServiceIndex());
        packetUtil.appendString(16, conf.getLogvalueServerIp());
        packetUtil.appendInt(conf.getLogvalueServerPort());
        packetUtil.appendString(21, null);
        packetUtil.appendString(64, null);
        packetUtil.appendShort(3);
        packetUtil.appendString(64, null);
        packetUtil.appendString(21, null);
        packetUtil.appendString(21, null);
        packetUtil.appendString(64, login.getId());
        packetUtil.appendString(64, null);
        packetUtil.appendString(64, null);
        packetUtil.updateCrc();

        os.write(packetBuffer.getBuffer(), 0, PACKET_SIZE);
    }

    public void sendLogout(AuditLog.Logout logout, OutputStream os, PacketBuffer packetBuffer) throws IOException{

        PacketUtil packetUtil = new PacketUtil(conf, packetBuffer,
                PacketUtil.DB_LOG_FLAG_SESSION_OUT, PACKET_SIZE);
        packetUtil.appendString(32, logout.getIndex());
        packetUtil.updateCrc();

        os.write(packetBuffer.getBuffer(), 0, PACKET_SIZE);
    }

    public void sendQuery(AuditLog.Query query, OutputStream os, PacketBuffer packetBuffer) throws IOException{

        String sqlText = query.getQuery();
        // A null SQL text is sent as empty: the header carries length 0 and the chunk loop sends
        // no packets.
        if (sqlText == null) {
            sqlText = "";
        }

        byte[] queryData = null;
        if (conf.getLoggingEncoding() == null) {
            queryData = sqlText.getBytes();
        } else {
            queryData = sqlText.getBytes(conf.getLoggingEncoding());
        }

        PacketUtil packetUtil = new PacketUtil(conf, packetBuffer,
                PacketUtil.DB_LOG_FLAG_QUERY, PACKET_SIZE);
        packetUtil.appendString(32, query.getIndex());
        packetUtil.structurePacking(4);
        packetUtil.appendUInt(query.getQrySeq());
        // The header carries the full encoded length, so the receiver knows how many chunk bytes
        // follow.
        packetUtil.appendUInt(queryData.length);
        packetUtil.appendString(2, null);
        packetUtil.appendUChar(0);
        packetUtil.appendString(21, null);
        packetUtil.appendString(64, null);
        packetUtil.appendShort(3);
        packetUtil.appendString(64, null);
        packetUtil.updateCrc();
        os.write(packetBuffer.getBuffer(), 0, PACKET_SIZE);

        // 쿼리 문자열을 여러 패킷으로 나누어 전송
        for (int pos = 0, available = queryData.length; pos < queryData.length; pos += available) {
            // Each chunk carries at most maxSize - 1 = 1199 bytes in a 1200-byte field, and pos
            // advances by the chunk just sent. A 2500-byte text goes out as 1199, 1199 and 102.
            available = queryData.length - pos;
            int maxSize = 1200;
            if (maxSize - 1 < available) {
                available = maxSize - 1;
            }
            packetUtil = new PacketUtil(conf, packetBuffer,
                    PacketUtil.DB_LOG_FLAG_QUERY_STR, PACKET_SIZE);
            packetUtil.appendString(32, query.getIndex());
            packetUtil.structurePacking(4);
            packetUtil.appendUInt(query.getQrySeq());
            packetUtil.appendUInt(available);
            // appendBytes adds no terminator, so the count sent just before tells the receiver
            // where the text ends.
            packetUtil.appendBytes(maxSize, queryData, pos, available);
            packetUtil.updateCrc();
            os.write(packetBuffer.getBuffer(), 0, PACKET_SIZE);
        }

        if (query.getBinds() != null) {
            TreeMap tmObj = query.getBinds();
            Set set = tmObj.keySet();
            for (Iterator ite = set.iterator(); ite.hasNext();) {
                Integer key = (Integer)ite.next();
                String value = (String)tmObj.get(key);

                packetUtil = new PacketUtil(conf, packetBuffer,
                            PacketUtil.DB_LOG_FLAG_QUERY_BIND, PACKET_SIZE);
                packetUtil.appendString(32, query.getIndex());
                packetUtil.structurePacking(4);
                packetUtil.appendUInt(query.getQrySeq());
                packetUtil.appendUInt(key - 1);
                packetUtil.appendUInt(1);
                // Unlike the variable-length protocol, a null value is passed through and writes
                // nothing into its 1000-byte field; longer text is cut to 999 bytes plus a NUL.
                packetUtil.appendString(1000, value);
                packetUtil.updateCrc();
                os.write(packetBuffer.getBuffer(), 0, PACKET_SIZE);
            }
        }

        packetUtil = new PacketUtil(conf, packetBuffer,
                PacketUtil.DB_LOG_FLAG_QUERY_RTN_STR, PACKET_SIZE);
        packetUtil.appendString(32, query.getIndex());
        packetUtil.structurePacking(4);
        packetUtil.appendUInt(query.getQrySeq());

        // Custom values become "key: val" lines in Properties enumeration order, which is not
        // defined. The encoded text is cut to 1200 bytes with no terminator.
        if(query.getCustomValues()!=null && query.getCustomValues().size()!=0) {	
                StringBuffer tmpBuffer = new StringBuffer();		
                Properties prop = query.getCustomValues();

                Enumeration e = prop.keys();
                
                while(e.hasMoreElements()) {
                    String key = (String) e.nextElement();
                    String val = prop.getProperty(key);
                
                    tmpBuffer.append(key).append(": ").append(val).append('\n');
                }
            
                if (tmpBuffer.length() == 0) {
                    tmpBuffer.append("Run complete.");
                }

                byte[] runCompletedData = null;

                if (conf.getLoggingEncoding() == null) {
                    runCompletedData = tmpBuffer.toString().getBytes();
                }else {
                    runCompletedData = tmpBuffer.toString().getBytes(conf.getLoggingEncoding());
                }

                int available = runCompletedData.length;
                int maxSize = 1200;
                if (maxSize < available) {
                    available = maxSize;
                }

                packetUtil.appendUInt(available);
                packetUtil.appendBytes(maxSize, runCompletedData, 0, available);
        }
        else {
            // Without custom values, the constant completion message fills this field.
            packetUtil.appendUInt(Constant.LOG_MSG_RUN_COMPLETED.length);
            packetUtil.appendBytes(1200,
                    Constant.LOG_MSG_RUN_COMPLETED, 0,	Constant.LOG_MSG_RUN_COMPLETED.length);
        }
        packetUtil.updateCrc();
        os.write(packetBuffer.getBuffer(), 0, PACKET_SIZE);

        packetUtil = new PacketUtil(conf, packetBuffer,
                PacketUtil.DB_LOG_FLAG_QUERY_RTN, PACKET_SIZE);
        packetUtil.appendString(32, query.getIndex());
        packetUtil.structurePacking(4);
        packetUtil.appendUInt(query.getQrySeq());
        // Elapsed millis are split into seconds and remainder (2345 becomes 2 and 345); the return
        // value and row count are fixed at 0.
        packetUtil.appendUInt((int) (query.getMillis() / 1000));
        packetUtil.appendUInt((int) (query.getMillis() % 1000));
        packetUtil.appendUInt(0); //end packet: return value
        packetUtil.appendUInt(0); // 결과 건수는 전송하지 않음
        packetUtil.updateCrc();
        os.write(packetBuffer.getBuffer(), 0, PACKET_SIZE);
    }

}
