/*
 * Sends audit events as Java-serialized objects over one ObjectOutputStream kept between calls.
 * negotiate reads the peer's greeting (magic bytes, then a minimum and maximum version) and
 * answers with the single VERSION byte. The stream and a send counter are instance state shared by
 * all three send methods.
 */
package com.valrabex.sugarloaf.logprotocol;

import com.valrabex.sugarloaf.AuditLog;
import com.valrabex.sugarloaf.PacketBuffer;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * 자체 프로토콜
 * 
 */
public class LogProtocolInter implements LogProtocol {

    public static final byte[] MAGIC_CODE = new byte[] {'?', '2', (byte)0x87, '7', (byte)0x9a, (byte)0xd4, (byte)0x85, (byte)0xb3};
    public static final int VERSION = 1;
    /**
     * The object stream keeps a reference to every object written until reset, so resetting after
     * more than this many writes bounds that table.
     */
    public static final int HANDLETABLE_RESET_TERM = 1000;

    private OutputStream out;
    private ObjectOutputStream objectOutputStream;
    private int sendCount = 0;

    public LogProtocolInter() {

    }

    public int getPacketSize() {
        return 0;
    }

    public void negotiate(Socket socket) throws IOException {
        receiveGreeting(socket.getInputStream());
        socket.getOutputStream().write(VERSION);
    }

    /**
     * Reads the peer's greeting in full and checks its magic bytes and version range; the relay's
     * status client reads the same greeting.
     */
    public static void receiveGreeting(InputStream in) throws IOException {
        byte[] req = new byte[MAGIC_CODE.length + 2];

        try {
            new DataInputStream(in).readFully(req);
        } catch (EOFException e) {
            throw new IOException("Can not receive MAGIC_CODE and versions.");
        }
        for (int i = 0; i < MAGIC_CODE.length; i++) {
            if (req[i] != MAGIC_CODE[i]) {
                throw new IOException("Wrong MAGIC_CODE.");
            }
        }

        // The two bytes after the magic are the peer's lowest and highest accepted versions, and
        // VERSION must lie within them: 1 and 3 pass, 2 and 3 fail.
        if (VERSION < req[MAGIC_CODE.length] || req[MAGIC_CODE.length + 1] < VERSION) {
            throw new IOException("Wrong protocol version.");
        }
    }

    public void sendLogin(AuditLog.Login login, OutputStream os, PacketBuffer packetBuffer) throws IOException{
        checkObjectOutputStream(os);
        objectOutputStream.writeObject(login);
        sendCount++;
        // The reset fires on the 1001st write and restarts the count from 0.
        if (HANDLETABLE_RESET_TERM < sendCount) {
            sendCount = 0;
            objectOutputStream.reset();
        }
    }

    public void sendLogout(AuditLog.Logout logout, OutputStream os, PacketBuffer packetBuffer) throws IOException{
        checkObjectOutputStream(os);
        objectOutputStream.writeObject(logout);
        sendCount++;
        if (HANDLETABLE_RESET_TERM < sendCount) {
            sendCount = 0;
            objectOutputStream.reset();
        }
    }

    public void sendQuery(AuditLog.Query query, OutputStream os, PacketBuffer packetBuffer) throws IOException{
        checkObjectOutputStream(os);
        objectOutputStream.writeObject(query);
        sendCount++;
        if (HANDLETABLE_RESET_TERM < sendCount) {
            sendCount = 0;
            objectOutputStream.reset();
        }
    }

    /**
     * A new ObjectOutputStream writes its own stream header, so one is created only when a
     * different stream is passed, not on every call.
     */
    private void checkObjectOutputStream(OutputStream os) throws IOException {
        if (out != os) {
            out = os;
            objectOutputStream = new ObjectOutputStream(os);
        }
    }
}
