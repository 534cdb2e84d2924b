/*
 * Drives the engineering pages of a deployed example application over HTTP and checks what each
 * page renders. It then edits the properties file on disk and checks that main flags the edit
 * until updateProp applies it, after which records reach a second stub in the new protocol.
 * Finally it checks that an access-IP setting excluding the caller refuses every page. All steps
 * share one server, one properties file and the first stub, and they must run in this order
 * because each step relies on the file state the one before it left.
 */
package com.valrabex.sugarloaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valrabex.sugarloaf.AgentTestSupport.Client;
import com.valrabex.sugarloaf.engineer.EnumPropInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.junit.Test;

import stubs.AuditLogServerStub;

/** the pages under sugarEng/ of the example application, served by ServletFilter2 */
public class EngineerPagesTest {

    /**
     * Counts occurrences by splitting on the literal, quoted form of part; the limit -1 keeps
     * trailing empty pieces, so a match at the very end still counts, e.g. "aXbX" split on "X"
     * gives ["a","b",""], length 3, count 2.
     */
    static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    static void awaitMain(Client client, String eng, String part) throws Exception {
        // Fetches main every 100 ms until it contains part, failing with "not reloaded" once 4 s
        // have passed; the sleep is the loop's update step, so the first check happens at once.
        for (long end = System.currentTimeMillis() + 4000; !client.get(eng + "main").contains(part); Thread.sleep(100)) {
            assertTrue("not reloaded: " + part, System.currentTimeMillis() < end);
        }
    }

    @Test
    public void pagesUpdateAndRefusal() throws Exception {
        AuditLogServerStub stub = AgentTestSupport.startStub();
        File dir = AgentTestSupport.tempDir();
        Server server = AgentTestSupport.deployExample(dir, stub);
        File props = new File(dir, "WEB-INF/classes/userTracer.properties");
        String eng = server.getURI().toString() + "sugarEng/";
        try {
            Client client = new Client();
            // Logs alice in before any engineering page is read, so the application already has a
            // session.
            client.get(server.getURI().toString() + "app/login?id=alice&name=Alice");

            String main = client.get(eng + "main");
            // Every property listed in EnumPropInfo.values must appear on main as element text
            // that starts with its name followed by '='.
            for (EnumPropInfo.EnumPropInfoItem item : EnumPropInfo.values) {
                assertTrue(item.getPropName(), main.contains("\">" + item.getPropName() + "="));
            }
            // useResult=1 is shown with an empty class, while the empty timeout is shown with
            // class error; further down, the same error class marks an edited value that has not
            // been applied yet.
            assertTrue(main.contains("<div class=\"\">useResult=1</div>"));
            assertTrue(main.contains("<div class=\"error\">timeout=</div>"));

            String jdbc = client.get(eng + "jdbc");
            // The jdbc page must show exactly six N cells and a row that pairs ORACLE with the
            // Oracle statement class.
            assertEquals(6, count(jdbc, "<td>N</td>"));
            assertTrue(jdbc.contains("<td>ORACLE</td><td>oracle.jdbc.driver.OracleStatement</td>"));

            String session = client.get(eng + "session");
            // Each session attribute links to setProp with type '0'; the page also carries the
            // setProp script and the codearea element.
            assertTrue(session, session.contains("javascript:setProp('0', 'sessionId');\">sessionId</a>"));
            assertTrue(session.contains("function setProp(type, key)") && session.contains("id=\"codearea\""));
            // Asking for a class and key shows that class's info and links its members with type
            // '-1' under key-prefixed names, here userName.empty.
            String vo = client.get(eng + "session?vo=java.lang.String&key=userName");
            assertTrue(vo.contains("java.lang.String Class Info") && vo.contains("setProp('-1', 'userName.empty')"));

            // The header page puts each request header in a table row; its name and value cells
            // are separated by CRLF.
            assertTrue(client.get(eng + "header").contains("<td>X-Probe</td>\r\n<td>probe-header</td>"));
            String loaders = client.get(eng + "classloader");
            assertTrue(loaders.contains("WebAppClassLoader") && loaders.contains("(bootstrap)") && loaders.contains("WEB-INF/classes"));

            AuditLogServerStub second = AgentTestSupport.startStub();
            // ISO-8859-1 maps each byte to exactly one char, so the rewrite below leaves every
            // other byte of the file unchanged.
            String text = new String(Files.readAllBytes(props.toPath()), StandardCharsets.ISO_8859_1);
            // Repoints every ":port" of the first stub to the second, switches V105 to V106 and
            // appends dbsaferLoggerPort for the second stub.
            Files.write(props.toPath(), (text.replace(":" + stub.getPort(), ":" + second.getPort()).replace("protocol=V105", "protocol=V106")
                    + "dbsaferLoggerPort=" + second.getPort() + "\n").getBytes(StandardCharsets.ISO_8859_1));
            // Before updateProp the edited protocol is shown with class error, because the file
            // value differs from the applied one.
            assertTrue(client.get(eng + "main").contains("<div class=\"error\">protocol=V106</div>"));
            assertTrue(client.get(eng + "updateProp?isUpdate=true").contains("The properties have been updated."));
            // Once applied, the same value is rendered without the error class.
            awaitMain(client, eng, "<div class=\"\">protocol=V106</div>");
            Thread.sleep(3500); // the reload resets the sender and waits before it goes on
            // A new user's login after the reload must reach the second stub and start with "V106
            // ", which proves both the new port and the new protocol took effect.
            Client bob = new Client();
            bob.get(server.getURI().toString() + "app/login?id=bob&name=Bob");
            bob.get(server.getURI().toString() + "app/lookup?id=bob");
            assertTrue(AgentTestSupport.awaitLine(second, "LOGIN", "user_id=bob ").startsWith("V106 "));
            second.close();

            File moved = new File(dir, "moved.properties");
            // With the file moved away, updateProp reports a read failure; the file is moved back
            // so the next step can edit it.
            assertTrue(props.renameTo(moved));
            assertTrue(client.get(eng + "updateProp?isUpdate=true").contains("ERROR - Fail to read"));
            assertTrue(moved.renameTo(props));

            text = new String(Files.readAllBytes(props.toPath()), StandardCharsets.ISO_8859_1);
            // Limits engineering access to an address the test client does not connect from.
            Files.write(props.toPath(), text.replace("engAccessIp=127.0.0.1", "engAccessIp=10.9.9.9").getBytes(StandardCharsets.ISO_8859_1));
            client.get(eng + "updateProp?isUpdate=true");
            awaitMain(client, eng, "ACCESS DENIED - 127.0.0.1");
            // Every page, updateProp included, answers 403 and names the caller's address.
            for (String page : new String[] {"main", "jdbc", "session", "header", "classloader", "updateProp"}) {
                assertTrue(page, client.get(eng + page).contains("ACCESS DENIED - 127.0.0.1"));
                assertEquals(403, client.status);
            }
            Client forwarding = new Client();
            // Setting forwardedFor to the allowed address does not get past the check, and the
            // page still answers 403.
            forwarding.forwardedFor = "10.9.9.9";
            forwarding.get(eng + "main");
            assertEquals(403, forwarding.status);
        } finally {
            // The second stub was already closed after its check, so only the server and the first
            // stub remain to release here.
            server.stop();
            stub.close();
        }
    }
}
