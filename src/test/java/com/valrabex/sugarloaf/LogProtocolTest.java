/*
 * Builds a Config from a temporary properties file for each protocol setting and queues login,
 * query and logout records on a JobQueue. An AuditLogSender then flushes them to one shared stub,
 * and each test checks the record kinds, field values and SQL chunking the stub decoded. The stub
 * is started once for the class and collects lines from every test, so each test tags its records
 * with its own index and filters on it. Further tests cover the WASFP day start, HAS-160 reference
 * digests with clone and reset, and what the sender does when the server cannot be reached.
 */
package com.valrabex.sugarloaf;

import static com.valrabex.sugarloaf.AgentTestSupport.anyLine;
import static com.valrabex.sugarloaf.AgentTestSupport.awaitLine;
import static com.valrabex.sugarloaf.AgentTestSupport.tempDir;
import static com.valrabex.sugarloaf.AgentTestSupport.writeProps;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valrabex.formalsql.FormalSQL;
import com.valrabex.has160.PnpHas160;
import com.valrabex.sugarloaf.logprotocol.LogProtocol105WASFP;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.AuditLogServerStub;

/** Each wire protocol, as Config creates it and AuditLogSender sends, against the log server stand-in. */
public class LogProtocolTest {

    /**
     * Shared by all tests: started in startStub and closed in stopStub.
     */
    static AuditLogServerStub stub;
    /** over 1199 bytes, so the chunking protocols split it in three */
    static final String LONG_SQL = "SELECT id, name FROM users WHERE id = ? AND note IN ('" + repeat('n', 2450) + "') AND dept = ?";

    @BeforeClass
    public static void startStub() throws Exception {
        stub = AgentTestSupport.startStub();
    }

    @AfterClass
    public static void stopStub() throws Exception {
        stub.close();
    }

    /**
     * Returns a string of n copies of c.
     */
    static String repeat(char c, int n) {
        char[] chars = new char[n];
        Arrays.fill(chars, c);
        return new String(chars);
    }

    /**
     * Writes the lines to userTracer.properties in a fresh temp directory, then loads and inits a
     * Config from it, so callers can create a protocol straight away.
     */
    static Config config(String... lines) throws Exception {
        File props = writeProps(new File(tempDir(), "userTracer.properties"), lines);
        Config conf = new Config(props.getPath());
        conf.init();
        return conf;
    }

    /** login, a query with two binds and two result rows, logout: through the configured protocol */
    static List<String> send(String protocol, String index, String name, String sql) throws Exception {
        // Debug output is turned on only for the DBG protocol.
        Config conf = config("protocol=" + protocol, "debug=" + ("DBG".equals(protocol) ? 1 : 0),
                "dbsaferLogger=127.0.0.1:" + stub.getPort());
        JobQueue<AuditLog> queue = new JobQueue<AuditLog>();
        TreeMap<Integer, String> binds = new TreeMap<Integer, String>();
        binds.put(1, "kim");
        binds.put(2, "sales");
        queue.add(AuditLog.newLoginLog("127.0.0.5", "kim", name, index));
        queue.add(AuditLog.newQueryLog(index, 1, sql, 2345L, binds, null,
                Arrays.asList("\\cID\tNAME\t", "kim\tKim Minji\t"), 1));
        queue.add(AuditLog.newLogoutLog(index));
        AuditLogSender sender = new AuditLogSender(queue, conf.createLogProtocol(), InetAddress.getByName("127.0.0.1"), stub.getPort());
        sender.flush();
        sender.close();
        // Waits for the logout, which is queued last; DBG writes a different text form, so its
        // wait pattern differs.
        awaitLine(stub, "DBG".equals(protocol) ? "Logout : index=" + index : "LOGOUT uniq_id=" + index);
        List<String> lines = new ArrayList<String>();
        for (String line : stub.getLines()) {
            // Appending a space or a comma makes the match end at the field boundary, so
            // "uniq_id=IDXV105 " does not match IDXV105W's lines, and an index at the end of a
            // line still matches.
            if ((line + " ").contains("uniq_id=" + index + " ") || (line + ",").contains("index=" + index + ",")) lines.add(line);
        }
        return lines;
    }

    static List<String> kinds(List<String> lines) {
        List<String> kinds = new ArrayList<String>();
        // The kind is the third space-separated token, after the protocol name and one more token;
        // e.g. "V105_WASFP 709 USER ..." gives USER.
        for (String line : lines) kinds.add(line.split(" ")[2]);
        return kinds;
    }

    static String field(String line, String name) {
        // Returns the value of " name=" up to the next space or the end of the line; the +2 skips
        // the leading space and the '='. A value that contains a space is cut at it, e.g.
        // user_name=Kim Minji gives Kim.
        String rest = line.substring(line.indexOf(" " + name + "=") + name.length() + 2);
        int end = rest.indexOf(' ', 0);
        return end < 0 ? rest : rest.substring(0, end);
    }

    /** the fixed-packet protocols: SQL in 1199-byte chunks, one packet per bind, no result rows */
    private void checkFixed(String protocol, String index) throws Exception {
        List<String> lines = send(protocol, index, "Kim Minji", LONG_SQL);
        assertEquals(Arrays.asList("LOGIN", "QUERY", "SQL_TEXT", "SQL_TEXT", "SQL_TEXT", "BIND", "BIND", "RESULT_TEXT",
                "QUERY_END", "LOGOUT"), kinds(lines));
        assertTrue(lines.get(0).contains("clt_ip=127.0.0.5") && lines.get(0).contains("user_id=kim"));
        // Two full 1199-byte chunks and a remainder of length minus 2398; LONG_SQL is 2519
        // characters, so the last chunk is 121.
        assertEquals(Arrays.asList("1199", "1199", String.valueOf(LONG_SQL.length() - 2398)),
                Arrays.asList(field(lines.get(2), "len"), field(lines.get(3), "len"), field(lines.get(4), "len")));
        // The three chunk texts joined together rebuild the query exactly.
        String text = lines.get(2).split(" text=")[1] + lines.get(3).split(" text=")[1] + lines.get(4).split(" text=")[1];
        assertEquals(LONG_SQL, text);
        // Bind packets count idx from 0, even though the TreeMap keys are 1 and 2.
        assertTrue(lines.get(5).endsWith("idx=0 value=kim") && lines.get(6).endsWith("idx=1 value=sales"));
        // The 2345 ms are split into 2 s and 345 ms.
        assertTrue(lines.get(8).endsWith("query_time_sec=2 query_time_ms=345"));
    }

    @Test
    public void v9() throws Exception {
        checkFixed("V9", "IDXV9");
    }

    @Test
    public void v103CarriesTheUserName() throws Exception {
        checkFixed("V103", "IDXV103");
        // On top of the fixed layout, V103 adds user_name to the records.
        assertTrue(anyLine(stub, "uniq_id=IDXV103 ", "user_name=Kim Minji"));
    }

    /** V105 and V105W: named values, result rows; V105W differs in the login's service type */
    @Test
    public void v105AndV105W() throws Exception {
        for (String protocol : new String[] {"V105", "V105W"}) {
            String index = "IDX" + protocol;
            List<String> lines = send(protocol, index, "Kim Minji", LONG_SQL);
            assertEquals(Arrays.asList("LOGIN", "QUERY", "SQL_TEXT", "SQL_TEXT", "SQL_TEXT", "BIND", "BIND", "RESULT",
                    "QUERY_END", "LOGOUT"), kinds(lines));
            assertTrue(lines.get(0).contains("ldap_sno=kim ldap_name=Kim Minji"));
            // V105W sends svc_type=1 in the login, and V105 sends 0.
            assertTrue(lines.get(0).contains("svc_type=" + ("V105W".equals(protocol) ? 1 : 0)));
            // QUERY carries the full SQL length before the text chunks follow.
            assertEquals(String.valueOf(LONG_SQL.length()), field(lines.get(1), "qry_size"));
            String text = lines.get(2).split("qry_string=")[1] + lines.get(3).split("qry_string=")[1] + lines.get(4).split("qry_string=")[1];
            assertEquals(LONG_SQL, text);
            assertTrue(lines.get(6).contains("idx=1 type=1 value=sales"));
            // Result rows keep tabs escaped and end each row with \n.
            assertTrue(lines.get(7).endsWith("rtn_string=\\cID\\tNAME\\t\\nkim\\tKim Minji\\t\\n"));
            // row_size is the row count passed to newQueryLog, here 1.
            assertTrue(lines.get(8).contains("query_time_sec=2 query_time_ms=345") && lines.get(8).endsWith("row_size=1"));
        }
        // a query without rows carries the completion text once
        JobQueue<AuditLog> queue = new JobQueue<AuditLog>();
        // No binds, no rows and a row count of 0.
        queue.add(AuditLog.newQueryLog("IDXNOROWS", 1, "SELECT 1", 5L, null, null, null, 0));
        queue.add(AuditLog.newLogoutLog("IDXNOROWS"));
        AuditLogSender sender = new AuditLogSender(queue, config("protocol=V105").createLogProtocol(), InetAddress.getByName("127.0.0.1"), stub.getPort());
        sender.flush();
        sender.close();
        // rtn_count=13 is the length of "Run complete.".
        assertTrue(awaitLine(stub, "RESULT uniq_id=IDXNOROWS ").endsWith("qry_id=1 rtn_count=13 rtn_string=Run complete."));
    }

    /** the day table starts at local midnight, in seconds, in the afternoon too */
    @Test
    public void wasfpDayStartsAtLocalMidnight() {
        TimeZone original = TimeZone.getDefault();
        long now = System.currentTimeMillis() / 1000;
        int offset = 0; // a zone past noon whose offset is no multiple of 8 hours, where ms and s bases agree
        // Tries local hours from 13 upward: offset is that hour minus the current UTC hour, folded
        // into -11..12, and the loop repeats while the offset is 0 or ±8. For example, at UTC hour
        // 5, hour 13 gives 8 and is skipped, and hour 14 gives 9, so the zone is GMT+09:00 at
        // 14:xx local time.
        for (int hour = 13; offset % 8 == 0; hour++) {
            offset = (int) (((hour - now / 3600) % 24 + 24) % 24);
            if (12 < offset) offset -= 24;
        }
        try {
            // "%+03d" always prints a sign and two digits, e.g. GMT+09:00 or GMT-05:00.
            TimeZone zone = TimeZone.getTimeZone(String.format("GMT%+03d:00", offset));
            TimeZone.setDefault(zone);
            // The expected value is the start of today in that zone as epoch seconds, and now is
            // passed in seconds as well.
            assertEquals(LocalDate.now(zone.toZoneId()).atStartOfDay(zone.toZoneId()).toEpochSecond(),
                    LogProtocol105WASFP.getFirstTimeInDay(now));
        } finally {
            // Restores the default zone so later tests run in their usual zone.
            TimeZone.setDefault(original);
        }
    }

    @Test
    public void v106() throws Exception {
        List<String> lines = send("V106", "IDXV106", "Kim Minji", LONG_SQL);
        // V106 sends no SQL_TEXT chunks, since the whole SQL is in QUERY, and each result row is a
        // separate RESULT record.
        assertEquals(Arrays.asList("LOGIN", "QUERY", "BIND", "BIND", "RESULT", "RESULT", "QUERY_END", "LOGOUT"), kinds(lines));
        assertTrue(lines.get(0).endsWith("clt_ip=127.0.0.5 user_id=kim user_name=Kim Minji"));
        assertTrue(lines.get(1).endsWith("sql=" + LONG_SQL));
        assertTrue(lines.get(3).endsWith("idx=1 value=sales"));
        // The header row is tagged rst_type=2 and the data row rst_type=3.
        assertTrue(lines.get(4).endsWith("rst_type=2 row=\\cID\\tNAME\\t") && lines.get(5).endsWith("rst_type=3 row=kim\\tKim Minji\\t"));
        assertTrue(lines.get(6).endsWith("query_time_sec=2 query_time_ms=345 row_count=1"));
    }

    @Test
    public void dbgWritesTextLines() throws Exception {
        List<String> lines = send("DBG", "IDXDBG", "Kim Minji", "SELECT 1 FROM dual WHERE a = ?");
        // DBG writes only three lines, with the binds listed as key:value pairs joined by commas,
        // and writes no result rows.
        assertEquals(Arrays.asList("DBG Login : index=IDXDBG, ip=127.0.0.5, id=kim",
                "DBG Query : index=IDXDBG, qrySeq=1, query=SELECT 1 FROM dual WHERE a = ?, millis=2345, binds=1:kim,2:sales",
                "DBG Logout : index=IDXDBG"), lines);
    }

    /** login without a name, a query with binds, one without, logout; the query hash is HAS-160; a text already sent is not sent again */
    @Test
    public void v105WasfpRecords() throws Exception {
        Config conf = config("protocol=V105_WASFP", "dbsaferLogger=127.0.0.1:" + stub.getPort());
        JobQueue<AuditLog> queue = new JobQueue<AuditLog>();
        TreeMap<Integer, String> binds = new TreeMap<Integer, String>();
        binds.put(1, "lee");
        String sql = "SELECT name FROM users WHERE id = ? AND age > 30";
        // The login has a null name, and the records hold one query with a bind and one without.
        queue.add(AuditLog.newLoginLog("127.0.0.6", "lee", null, "IDXW"));
        queue.add(AuditLog.newQueryLog("IDXW", 1, sql, 1500L, binds, null, null, 0));
        queue.add(AuditLog.newQueryLog("IDXW", 2, "SELECT COUNT(*) FROM users", 20L, null, null, null, 0));
        queue.add(AuditLog.newLogoutLog("IDXW"));
        AuditLogSender sender = new AuditLogSender(queue, conf.createLogProtocol(), InetAddress.getByName("127.0.0.1"), stub.getPort());
        sender.flush();
        sender.close();
        awaitLine(stub, "V105_WASFP 701 LOGOUT", "uniq_id=IDXW");
        List<String> lines = new ArrayList<String>();
        for (String line : stub.getLines()) {
            // Keeps only the second token, the numeric packet code.
            if (line.startsWith("V105_WASFP")) lines.add(line.split(" ")[1]);
        }
        // Thirteen packets in a fixed order: USER (709) comes after two 715s, each query's group
        // starts at a QUERY_TEXT (710) and ends with a QUERY (705), and LOGOUT (701) is last.
        assertEquals(Arrays.asList("715", "715", "709", "700", "710", "711", "711", "712", "705", "710", "711", "705", "701"), lines);
        assertFalse(anyLine(stub, "BAD_CRC"));
        // The null name is sent as an empty user_name.
        assertTrue(anyLine(stub, "709 USER", "clt_ip=127.0.0.6", "user_id=lee user_name= "));
        // formal_sql keeps the ? and replaces the literal 30 with a named placeholder.
        assertTrue(anyLine(stub, "710 QUERY_TEXT", "formal_sql=SELECT name FROM users WHERE id = ? AND age > :Zw0"));
        // The expected sql_hash is the HAS-160 digest, in hex, of the formalized SQL rather than
        // of the raw text.
        String hex = PnpHas160.convertToHex(PnpHas160.getHas160SQL2(FormalSQL.getFormalSql(sql)));
        String withBinds = awaitLine(stub, "705 QUERY", "qry_id=1 ");
        assertTrue(withBinds.contains("flag=63 ") && withBinds.contains("sql_hash=" + hex + " ") && withBinds.contains("bind_hash="));
        // stmt carries the raw SQL, not the formal one, and the client address 127.0.0.6.
        assertTrue(withBinds.contains("stmt=1,'127.0.0.1',3306,'127.0.0.6','User Tracer','USER TRACER','" + sql + "'"));
        String withoutBinds = awaitLine(stub, "705 QUERY", "qry_id=2 ");
        // A query without binds has a different flag and no bind_hash.
        assertTrue(withoutBinds.contains("flag=31 ") && !withoutBinds.contains("bind_hash="));
    }

    @Test
    public void has160ReferenceDigests() {
        // Each entry pairs an input with its expected hex digest.
        String[][] vectors = {{"", "307964ef34151d37c8047adec7ab50f4ff89762d"}, {"abc", "975e810488cf2a3d49838478124afce4b1c78804"},
                {repeat('a', 80), "4bc2954ec4981dd641b16ebb03881af7b5ee4331"},
                {"The quick brown fox jumps over the lazy dog", "abe2b8c711f9e8579aa8eb40757a27b4ef14a7ea"}};
        for (String[] v : vectors) {
            assertEquals(v[1], PnpHas160.convertToHex(PnpHas160.getHas160SQL2(v[0])));
        }
        PnpHas160 md = new PnpHas160();
        byte[] abc = "abc".getBytes();
        md.update(abc, 0, 1);
        // The clone is taken after "a" and then fed "bc"; its digest equals that of "abc", so the
        // clone carries the partial state.
        PnpHas160 copy = (PnpHas160) md.clone();
        copy.update(abc, 1, 2);
        assertEquals(vectors[1][1], PnpHas160.convertToHex(copy.digest()));
        // After reset, the digest equals the empty input's.
        md.reset();
        assertEquals(vectors[0][1], PnpHas160.convertToHex(md.digest()));
        assertTrue(md.selfTest());
    }

    /** with the server down the queued records go after the network error; later ones go out */
    @Test
    public void senderDropsTheQueueOnANetworkError() throws Exception {
        // Binds an ephemeral port and closes it again, leaving a port on which nothing listens
        // when the sender connects.
        ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int port = free.getLocalPort();
        free.close();
        Config conf = config("protocol=V105");
        JobQueue<AuditLog> queue = new JobQueue<AuditLog>();
        queue.add(AuditLog.newLoginLog("127.0.0.7", "park", "Park", "IDXERR"));
        queue.add(AuditLog.newLogoutLog("IDXERR"));
        Hashtable<String, Session> sessions = new Hashtable<String, Session>();
        sessions.put("s1", new Session("s1", "127.0.0.7", "park", "Park", "IDXERR"));
        Map<String, String> uindexes = new HashMap<String, String>();
        // The uindexes key is the user id followed by the client IP.
        uindexes.put("park127.0.0.7", "IDXERR");
        AuditLogSender sender = new AuditLogSender(queue, conf.createLogProtocol(), InetAddress.getByName("127.0.0.1"), port);
        // On a failed connection, sendLog returns false and empties the queue, the sessions and
        // the uindexes.
        assertFalse(sender.sendLog(sessions, uindexes));
        assertEquals(0, queue.size());
        assertTrue(sessions.isEmpty() && uindexes.isEmpty());

        // A stub then listens on the same port, and the same sender delivers only the record
        // queued afterwards; IDXERR never arrives.
        AuditLogServerStub back = new AuditLogServerStub(port);
        back.start();
        try {
            queue.add(AuditLog.newLogoutLog("IDXBACK"));
            sender.flush();
            sender.close();
            awaitLine(back, "LOGOUT uniq_id=IDXBACK");
            assertFalse(anyLine(back, "IDXERR"));
        } finally {
            back.close();
        }
    }
}
