/*
 * Checks the agent's own logger. With logtype=3, each loggingLevel from 0 to 4 must let exactly
 * the expected levels reach System.err. logtype 1 sends a datagram to port 7796, logtype 2 goes to
 * the log4j root logger, and logtype 0 writes nothing. A second test starts four sites that differ
 * only in their report setting, makes one request to each, and looks for each report on
 * System.err.
 */
package com.valrabex.sugarloaf;

import static com.valrabex.sugarloaf.AgentTestSupport.OBJECTS;
import static com.valrabex.sugarloaf.AgentTestSupport.tempDir;
import static com.valrabex.sugarloaf.AgentTestSupport.writeProps;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valrabex.sugarloaf.AgentTestSupport.Client;
import com.valrabex.sugarloaf.AgentTestSupport.ErrCapture;
import com.valrabex.sugarloaf.AgentTestSupport.Site;

import java.io.File;
import java.io.StringWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

import stubs.AuditLogServerStub;

/** the agent's own log: writer and level from logtype and loggingLevel, and its reports */
public class AgentLogTest {

    static void load(String... lines) throws Exception {
        // Each call writes into a fresh temp directory, and initializing a new Config with that
        // path applies the settings before the next log call.
        new Config(writeProps(new File(tempDir(), "userTracer.properties"), lines).getPath()).init();
    }

    static void logAll(String tag) {
        // The tag keeps each pass's lines apart in the capture, which keeps everything printed
        // since it opened.
        Logger.debug(tag + "-debug");
        Logger.info(tag + "-info");
        Logger.warn(tag + "-warn");
        Logger.error(tag + "-error");
    }

    @Test
    public void writersAndLevels() throws Exception {
        StringWriter log4j = new StringWriter();
        WriterAppender appender = new WriterAppender(new SimpleLayout(), log4j);
        // Catches logtype=2 output. The finally block removes the appender so other tests do not
        // keep writing into this buffer.
        org.apache.log4j.Logger.getRootLogger().addAppender(appender);
        // Bound before any logging so that the logtype=1 datagram has a receiver. It listens on
        // the local host address rather than loopback.
        DatagramSocket udp = new DatagramSocket(7796, InetAddress.getLocalHost());
        try (ErrCapture err = new ErrCapture()) {
            // Indexed by loggingLevel: 0 shows nothing, 1 from info up, 2 from warn up, 3 only
            // error, and 4 everything.
            String[] expected = {"", "info warn error", "warn error", "error", "debug info warn error"};
            for (int level = 0; level <= 4; level++) {
                load("logtype=3", "loggingLevel=" + level);
                logAll("level" + level);
                String shown = "";
                for (String kind : new String[] {"debug", "info", "warn", "error"}) {
                    // Builds the list in fixed order from this level's tags only. At
                    // loggingLevel=2, only level2-warn and level2-error appear, giving "warn
                    // error".
                    if (err.text().contains("level" + level + "-" + kind)) shown += (shown.isEmpty() ? "" : " ") + kind;
                }
                assertEquals("loggingLevel=" + level, expected[level], shown);
            }
            // Pins the exact prefix and trailing newline that the stderr writer uses.
            assertTrue(err.text().contains("#SGLP# WARN  : level1-warn\n"));

            load("logtype=1");
            Logger.info("sent-by-udp");
            // Fails after five seconds instead of blocking forever if no datagram arrives.
            udp.setSoTimeout(5000);
            DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
            udp.receive(packet);
            String datagram = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            // The datagram must be a bracketed HH:MM:SS time followed by the same prefix, with no
            // trailing newline.
            assertTrue(datagram, datagram.matches("\\[\\d\\d:\\d\\d:\\d\\d\\]#SGLP# INFO  : sent-by-udp"));

            load("logtype=2");
            Logger.info("sent-to-log4j");
            // log4j's SimpleLayout prints "LEVEL - message", so the agent must pass the message
            // with its prefix at info level.
            assertTrue(log4j.toString().contains("INFO - #SGLP# sent-to-log4j"));

            load("logtype=0");
            Logger.error("not-written");
            // Neither destination may receive anything under logtype=0.
            assertFalse(err.text().contains("not-written") || log4j.toString().contains("not-written"));
        } finally {
            udp.close();
            org.apache.log4j.Logger.getRootLogger().removeAppender(appender);
        }
    }

    @Test
    public void jdbcAndSessionReports() throws Exception {
        AuditLogServerStub stub = AgentTestSupport.startStub();
        // Lets put=account place this object in a session for the showSessionInfo=2 report.
        OBJECTS.put("account", new UserIdentificationTest.Account());
        // Every site logs to stderr and identifies its user by the loginId session attribute.
        String[] common = {"logtype=3", "userSessionId=loginId"};
        Site jdbc = new Site("showJdbc", stub, common[0], common[1], "showJdbcInfo=1");
        Site info1 = new Site("showSession1", stub, common[0], common[1], "showSessionInfo=1");
        Site info2 = new Site("showSession2", stub, common[0], common[1], "showSessionInfo=2");
        // Only this site looks for the session attribute whose value equals "finder", which the
        // request below stores as nick.
        Site info3 = new Site("showSession3", stub, common[0], common[1], "showSessionInfo=3", "userIdToFind=finder");
        try (ErrCapture err = new ErrCapture()) {
            // A new Client per request starts a fresh session. set.loginId fills that session, and
            // sql reports one statement to trigger the site's report.
            new Client().get(jdbc.base + "/probe/?set.loginId=j1&sql=SELECT+1");
            new Client().get(info1.base + "/probe/?set.loginId=s1&sql=SELECT+1");
            new Client().get(info2.base + "/probe/?set.loginId=s2&put=account&sql=SELECT+1");
            new Client().get(info3.base + "/probe/?set.loginId=s3&set.nick=finder&sql=SELECT+1");
            String text = err.text();
            assertTrue(text.contains("#SGLP# INFO  : ## JDBC INFO\n") && text.contains("#SGLP# INFO  :   MSSQL : N : -\n"));
            assertTrue(text.contains("## w.showSessionInfo\n") && text.contains("  ip : 127.0.0.1\n") && text.contains("  loginId : s1\n"));
            assertTrue(text.contains("## w.showSessionInfo2\n") && text.contains("    account.name : Account Name\n")
                    && text.contains("    account.profile : -\n"));
            assertTrue(text.contains("## w.showSessionInfo3\n") && text.contains("  Session type is 'String'\n")
                    && text.contains("  userSessionId : nick\n"));
        } finally {
            // Stops every site even when an assertion failed, so no Jetty server outlives the
            // test.
            for (Site site : new Site[] {jdbc, info1, info2, info3}) site.stop();
            stub.close();
        }
    }
}
