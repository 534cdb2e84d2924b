/*
 * Runs LogRelayServerLauncher in a child JVM configured with RelayConfig and points two
 * AuditLogWorkers at it. On the stub it checks that logins pass through, that stopping one worker
 * logs out only its own session, and that stopping the relay logs out the rest. A second test
 * feeds LogProtocolInter.negotiate a handshake that a local socket writes in two parts.
 */
package com.valrabex.sugarloaf;

import static com.valrabex.sugarloaf.AgentTestSupport.anyLine;
import static com.valrabex.sugarloaf.AgentTestSupport.awaitLine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valrabex.example.RelayConfig;
import com.valrabex.sugarloaf.logprotocol.LogProtocolInter;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import stubs.AuditLogServerStub;

/** the relay started by its launcher in its own process, agents configured for it, and its stop */
public class LogRelayTest {

    /**
     * Starts the same java with dir placed first on the classpath and used as java.io.tmpdir;
     * inheritIO sends the child's output to the test's console.
     */
    static Process launcher(File dir, String command) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        String classPath = dir.getAbsolutePath() + File.pathSeparator + System.getProperty("java.class.path");
        return new ProcessBuilder(java, "-cp", classPath, "-DSUGARLOAF_CONFIG_CLASS=" + RelayConfig.class.getName(),
                "-Djava.io.tmpdir=" + dir.getAbsolutePath(), LogRelayServerLauncher.class.getName(), command).inheritIO().start();
    }

    @Test
    public void relayForwardsLogsOutDisconnectedClientsAndStops() throws Exception {
        AuditLogServerStub stub = AgentTestSupport.startStub();
        File dir = AgentTestSupport.tempDir();
        AgentTestSupport.writeProps(new File(dir, "userTracer.properties"), "dbsaferLogger=127.0.0.1:" + stub.getPort(), "logtype=3");
        Process relay = launcher(dir, "start");
        AuditLogWorker first = null;
        AuditLogWorker second = null;
        try {
            // Tries to connect to port 3138 on the local host every 200 ms, failing after 30 s.
            for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(200)) {
                try {
                    new Socket(InetAddress.getLocalHost(), 3138).close();
                    break;
                } catch (java.io.IOException e) {
                    assertTrue("relay did not start", System.currentTimeMillis() < end);
                }
            }
            first = new AuditLogWorker("relayFirst", new RelayConfig());
            second = new AuditLogWorker("relaySecond", new RelayConfig());
            first.start();
            second.start();
            first.addNewSession(new Session("k1", "127.0.0.8", "choi", "Choi", "IDXR1"));
            second.addNewSession(new Session("k2", "127.0.0.9", "jung", "Jung", "IDXR2"));
            awaitLine(stub, "LOGIN uniq_id=IDXR1 ", "clt_ip=127.0.0.8", "ldap_sno=choi");
            awaitLine(stub, "LOGIN uniq_id=IDXR2 ", "ldap_sno=jung");

            // Stopping the first worker logs out IDXR1 while IDXR2 stays open.
            first.stopThread();
            awaitLine(stub, "LOGOUT uniq_id=IDXR1");
            assertFalse(anyLine(stub, "LOGOUT uniq_id=IDXR2"));

            // The stop command must finish within 30 s and the relay process must exit within 15
            // s; only then does IDXR2's logout arrive.
            assertTrue(launcher(dir, "stop").waitFor(30, TimeUnit.SECONDS));
            assertTrue("relay still running", relay.waitFor(15, TimeUnit.SECONDS));
            awaitLine(stub, "LOGOUT uniq_id=IDXR2");
        } finally {
            // Kills the relay if it is still running after a failure.
            relay.destroyForcibly();
            if (second != null) second.stopThread();
            stub.close();
        }
    }

    /** the relay's magic code and versions may reach the agent in two segments */
    @Test
    public void handshakeInTwoSegments() throws Exception {
        final ServerSocket relay = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        final AtomicInteger answer = new AtomicInteger(-1);
        Thread peer = new Thread() {
            public void run() {
                // The peer sends the magic code, flushes, waits 300 ms and then sends the
                // remaining two bytes, so they arrive in a separate segment; it then reads one
                // reply byte.
                try (Socket socket = relay.accept()) {
                    OutputStream out = socket.getOutputStream();
                    out.write(LogProtocolInter.MAGIC_CODE);
                    out.flush();
                    Thread.sleep(300);
                    out.write(new byte[] {1, 1});
                    answer.set(socket.getInputStream().read());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        peer.start();
        try (Socket socket = new Socket(InetAddress.getByName("127.0.0.1"), relay.getLocalPort())) {
            // negotiate must read across both segments and reply with VERSION; the join waits for
            // the peer's read for at most 5 s.
            new LogProtocolInter().negotiate(socket);
            peer.join(5000);
            assertEquals(LogProtocolInter.VERSION, answer.get());
        } finally {
            relay.close();
        }
    }
}
