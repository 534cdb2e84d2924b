/*
 * Sends each log entry as UDP datagrams to the local host on Constant.UDP_LOGGER_PORT, and falls
 * back to the console writer when sending fails. write opens the socket lazily and close releases
 * it. Both are synchronized on the instance, so a close between writes only makes the next write
 * open a new socket.
 */
package com.valrabex.sugarloaf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * <p>제목: LogWriterUdpImpl</p>
 * <p>설명: UDP 전송 로그 라이터 instant</p>
 */
public class LogWriterUdpImpl implements LogWriter {
    private DatagramSocket socket = null;

    public LogWriterUdpImpl() {}

    /**
     * Builds a line such as "[13:05:09]#SGLP# INFO  : started" and sends it. A throwable adds two
     * more datagrams on the same packet: first its message (or toString when the message is null),
     * then its printed stack trace.
     */
    public synchronized void write(int level, String message, Throwable obj) {
        try {
            SimpleDateFormat formatter = new SimpleDateFormat ("HH:mm:ss");
            String sendMsg = "["+formatter.format(new Date()) + "]" + "#SGLP# " + Logger.getLevelName(level) + " : " + message;
            if (socket == null) socket = new DatagramSocket();
            byte[] sendBytes = sendMsg.getBytes();
            DatagramPacket pkt = new DatagramPacket(sendBytes, sendBytes.length);
            pkt.setAddress(Inet4Address.getLocalHost());
            pkt.setPort(Constant.UDP_LOGGER_PORT);
            socket.send(pkt);
            if (obj != null) {
                String msg = obj.getMessage();
                if (msg != null) {
                    // setData also resets the packet length to the full size of the new array.
                    pkt.setData(msg.getBytes());
                } else {
                    pkt.setData(obj.toString().getBytes());
                }
                socket.send(pkt);
                ByteArrayOutputStream bstream = new ByteArrayOutputStream();
                PrintStream ps = new PrintStream(bstream);
                obj.printStackTrace(ps);
                bstream.close();
                pkt.setData(bstream.toByteArray());
                socket.send(pkt);
            }
        } catch(IOException ex) {
            System.err.println("Fail to send log.");
            ex.printStackTrace();
            new LogWriterConsoleImpl().write(level, message, obj);
        }
    }

    public synchronized void close() {
        if (socket != null) socket.close();
        socket = null;
    }
}
