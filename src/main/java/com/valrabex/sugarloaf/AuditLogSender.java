/*
 * Delivers queued audit records one at a time to a log server over a TCP socket that opens lazily
 * and runs the protocol's negotiation first. sendLog peeks at the head of the queue, sends it and
 * removes it with poll only after a successful write. On an IOException it drops the socket, calls
 * jobQueue.init, clears the session and custom-value tables it was given and pauses for a second.
 * sendLog returns true only when a record was sent, so flush repeats it until the queue stays
 * empty through a wait or a send fails.
 */
package com.valrabex.sugarloaf;

import com.valrabex.sugarloaf.logprotocol.LogProtocol;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Map;

public class AuditLogSender {

    JobQueue<AuditLog> jobQueue;
    private Socket sock = null;
    OutputStream outputStream = null;
    LogProtocol protocol;
    /**
     * Single buffer reused by every send on this sender.
     */
    PacketBuffer buf = new PacketBuffer();
    private InetAddress addr;
    private int port;

    public AuditLogSender(JobQueue<AuditLog> jobQueue, LogProtocol protocol, InetAddress addr, int port) {

        this.jobQueue = jobQueue;
        this.protocol = protocol;
        this.addr = addr;
        this.port = port;
    }

    public boolean sendLog(Hashtable<String, Session> sessions,Map<String, String> customValues) {

        // peek rather than poll, so a record leaves the queue only after it is written.
        AuditLog log = jobQueue.peek();
        if (log == null) {
            try {
                // Waits for a job but still returns false; the caller's next call picks the record
                // up.
                jobQueue.waitJob(300);
            } catch (InterruptedException e1) {
                Logger.error(new StringBuffer().append("InterruptedException - ").append(e1.getMessage()).toString(),
                        e1);
            }
            return false;
        }

        boolean isNetworkError = false;
        try {
            // Connects on first use, and again after an error has reset sock to null.
            if (sock == null) {
                Logger.info("## Connect to log server.");
                sock = connectLogger(protocol);
                outputStream = sock.getOutputStream();
            }

            log.send(protocol, outputStream, buf);

        } catch (IOException e) {
            Logger.error("Communication error with dbsafer logger.", e);
            isNetworkError = true;
        }

        if (isNetworkError) { //init all when network error occured
            if (sock != null) {
                try {
                    sock.close();
                } catch (IOException e1) {
                    Logger.error(new StringBuffer().append("IOException - ").append(e1.getMessage()).toString(), e1);
                }
                sock = null;
                outputStream = null;
            }

            try {
                // Besides resetting the queue, clears the caller's session and custom-value
                // tables; flush passes null so that none are cleared. The one-second sleep spaces
                // out reconnect attempts.
                jobQueue.init();
                if (sessions != null)
                    sessions.clear();
                if (customValues != null)
                    customValues.clear();
                Thread.sleep(1000);
            } catch (InterruptedException e1) {
                Logger.error(new StringBuffer().append("InterruptedException - ").append(e1.getMessage()).toString(),
                        e1);
            }
            return false;
        }

        Logger.debug("## Success to send log. Delete it.");
        jobQueue.poll();
        return true;
    }

    private Socket connectLogger(LogProtocol protocol) throws IOException {

        // Reads time out after Constant.SOCKET_TIME_OUT. If negotiation fails, the socket is
        // closed before the exception is rethrown, so it is never left open.
        Socket sock = new Socket(addr, port);
        sock.setSoTimeout(Constant.SOCKET_TIME_OUT);
        try {
            protocol.negotiate(sock);
        } catch (IOException e) {
            sock.close();
            throw e;
        }
        return sock;
    }

    public void flush() {

        while (sendLog(null,null))
            ;
    }

    public void close() {

        try {
            if (outputStream != null)
                outputStream.close();
            if (sock != null)
                sock.close();
        } catch (IOException e) {
            Logger.error("## socket close error");
            return;
        } finally {
            // Cleared in finally, so the next sendLog reconnects even when close failed.
            outputStream = null;
            sock = null;
        }
    }

    /**
     * Changes only the target used for the next connection; an already open socket stays in use
     * until it is closed or fails.
     */
    public void setAuditLogSender(LogProtocol protocol, InetAddress addr, int port) {

        this.protocol = protocol;
        this.addr = addr;
        this.port = port;
    }

    public void setPort(int port) {

        this.port = port;
    }
}
