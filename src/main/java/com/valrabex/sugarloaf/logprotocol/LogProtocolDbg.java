/*
 * Writes each audit event as its toString text plus a newline, encoded in the platform default
 * charset, with no handshake and no use of the packet buffer. getPacketSize returns 0 because no
 * fixed-size packets are built.
 */
package com.valrabex.sugarloaf.logprotocol;

import com.valrabex.sugarloaf.AuditLog;
import com.valrabex.sugarloaf.PacketBuffer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * 디버그용 프로토콜
 * 
 */
public class LogProtocolDbg implements LogProtocol {

    public int getPacketSize() {
        return 0;
    }

    /**
     * Nothing is exchanged, so the stream can be written to at once.
     */
    public void negotiate(Socket socket) throws IOException {
    }

    public void sendLogin(AuditLog.Login login, OutputStream os, PacketBuffer packetBuffer) throws IOException{
        os.write(login.toString().getBytes());
        os.write("\n".getBytes());
    }

    public void sendLogout(AuditLog.Logout logout, OutputStream os, PacketBuffer packetBuffer) throws IOException{
        os.write(logout.toString().getBytes());
        os.write("\n".getBytes());
    }

    public void sendQuery(AuditLog.Query query, OutputStream os, PacketBuffer packetBuffer) throws IOException{
        os.write(query.toString().getBytes());
        os.write("\n".getBytes());
    }

}
