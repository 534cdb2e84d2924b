/*
 * Deploys the example application with an audit log stub and runs an anonymous lookup plus
 * requests from two logged-in users. It then checks on the stub that each user's login, SQL text,
 * binds, results and logout all arrive under that user's own uniq_id. It also times the logouts,
 * confirms the anonymous lookup produced no audit record, and checks stderr for the
 * missing-session message; ErrCapture stays open around the whole run so that output is caught.
 */
package com.valrabex.sugarloaf;

import static com.valrabex.sugarloaf.AgentTestSupport.awaitLine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valrabex.sugarloaf.AgentTestSupport.Client;
import com.valrabex.sugarloaf.AgentTestSupport.ErrCapture;

import org.eclipse.jetty.server.Server;
import org.junit.Test;

import stubs.AuditLogServerStub;

/** example/ in a container: two users' SQL audited from login to logout */
public class ExampleAppTest {

    /**
     * Returns the text after "uniq_id=" up to the next space, e.g. "LOGIN uniq_id=X7 clt_ip=..."
     * gives "X7".
     */
    static String index(String line) {
        return line.split("uniq_id=")[1].split(" ")[0];
    }

    @Test
    public void twoUsersAreAuditedFromLoginToLogout() throws Exception {
        AuditLogServerStub stub = AgentTestSupport.startStub();
        try (ErrCapture err = new ErrCapture()) {
            Server server = AgentTestSupport.deployExample(AgentTestSupport.tempDir(), stub);
            String app = server.getURI().toString() + "app/";
            try {
                Client anonymous = new Client();
                // The anonymous lookup is still answered, but the count below shows its SELECT was
                // not audited.
                assertTrue(anonymous.get(app + "lookup?id=bob").startsWith("bob\tBob Lee"));
                Client alice = new Client();
                Client bob = new Client();
                alice.get(app + "login?id=alice&name=Alice");
                bob.get(app + "login?id=bob&name=Bob");
                alice.get(app + "lookup?id=alice");
                bob.get(app + "update?id=bob&name=Bobby");
                alice.get(app + "count");

                // Each login line carries the user's id and name; the uniq_id taken from it ties
                // every later record to that user.
                String a = index(awaitLine(stub, "LOGIN", "clt_ip=127.0.0.1 ", "ldap_sno=alice ldap_name=Alice "));
                String b = index(awaitLine(stub, "LOGIN", "clt_ip=127.0.0.1 ", "ldap_sno=bob ldap_name=Bob "));
                awaitLine(stub, "SQL_TEXT uniq_id=" + a, "qry_string=SELECT id, name, dept FROM users WHERE id = ?");
                awaitLine(stub, "BIND uniq_id=" + a, "value=alice");
                // In result text, tabs and newlines are escaped as \t and \n, and the header row
                // is prefixed with \c.
                awaitLine(stub, "RESULT uniq_id=" + a, "rtn_string=\\cID\\tNAME\\tDEPT\\t\\nalice\\tAlice Kim\\tsales\\n");
                awaitLine(stub, "SQL_TEXT uniq_id=" + b, "qry_string=UPDATE users SET name = ? WHERE id = ?");
                awaitLine(stub, "BIND uniq_id=" + b, "idx=0 type=1 value=Bobby");
                awaitLine(stub, "RESULT uniq_id=" + b, "rtn_string=1 row\\n");
                awaitLine(stub, "SQL_TEXT uniq_id=" + a, "qry_string=SELECT COUNT(*) FROM users");
                // COUNT is alice's second query, so its end record carries qry_id=2.
                awaitLine(stub, "QUERY_END uniq_id=" + a + " qry_id=2", "query_time_sec=0 query_time_ms=");

                long end = System.currentTimeMillis();
                alice.get(app + "logout");
                bob.get(app + "logout");
                awaitLine(stub, "LOGOUT uniq_id=" + a);
                awaitLine(stub, "LOGOUT uniq_id=" + b);
                long delay = System.currentTimeMillis() - end;
                // The logout records must arrive at least 1.9 s and less than 6 s after the logout
                // requests.
                assertTrue("logout after " + delay + " ms", 1900 <= delay && delay < 6000);

                int lookups = 0;
                for (String line : stub.getLines()) {
                    if (line.contains("qry_string=SELECT id, name, dept")) lookups++;
                }
                // Exactly one audited lookup, alice's, shows that the anonymous request produced
                // none.
                assertEquals(1, lookups);
                assertTrue(err.text().contains("Can not find httpSession (AuditLogWorker.savelog)"));
            } finally {
                server.stop();
            }
        } finally {
            stub.close();
        }
    }
}
