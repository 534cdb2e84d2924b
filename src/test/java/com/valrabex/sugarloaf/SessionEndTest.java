/*
 * Logs one user into each of five sites that share the audit stub, then ends or changes six of the
 * seven sessions in different ways. It checks which of these produce a LOGOUT line for the
 * session's uniq_id: invalidation, attribute removal, replacement on a site with
 * useSessionAttributeReplace, the idle timeout and stopping a site do, while replacement on a
 * plain site does not.
 */
package com.valrabex.sugarloaf;

import static com.valrabex.sugarloaf.AgentTestSupport.anyLine;
import static com.valrabex.sugarloaf.AgentTestSupport.awaitLine;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.valrabex.sugarloaf.AgentTestSupport.Client;
import com.valrabex.sugarloaf.AgentTestSupport.Site;

import org.junit.Test;

import stubs.AuditLogServerStub;

/** the logout record: session invalidation, attribute removal and replacement, idle timeout, filter destroy */
public class SessionEndTest {

    /**
     * Sends a query with the session attribute sessionId set to id and waits for the LOGIN line
     * whose ldap_sno is that id. It returns the text between uniq_id= and the next space, so a
     * line holding uniq_id=K7 ldap_sno=e1 yields K7; later LOGOUT and SQL_TEXT lines are matched
     * on that index.
     */
    static String login(AuditLogServerStub stub, Client client, Site site, String id) throws Exception {
        client.get(site.base + "/probe/?set.sessionId=" + id + "&sql=SELECT+1");
        // The space after the id ends the field, so e3 cannot match a line for e3b.
        return awaitLine(stub, "LOGIN", "ldap_sno=" + id + " ").split("uniq_id=")[1].split(" ")[0];
    }

    @Test
    public void listenersTimeoutAndDestroyLogOut() throws Exception {
        AuditLogServerStub stub = AgentTestSupport.startStub();
        Site plain = new Site("endPlain", stub);
        Site replace = new Site("endReplace", stub, "useSessionAttributeReplace=1");
        Site idle = new Site("endIdle", stub, "useAutoLogout=1", "timeout=1", "timeoutCheckPeriod=1");
        Site destroyed = new Site("endDestroy", stub, "useAutoLogout=1");
        Site mapped = new Site("endMapped", stub, "useUindexMap=1", "timeoutCheckPeriod=1");
        try {
            Client invalidated = new Client();
            Client removed = new Client();
            Client replacedIgnored = new Client();
            Client replaced = new Client();
            String e1 = login(stub, invalidated, plain, "e1");
            String e2 = login(stub, removed, plain, "e2");
            String e3 = login(stub, replacedIgnored, plain, "e3");
            String e4 = login(stub, replaced, replace, "e4");
            String e5 = login(stub, new Client(), idle, "e5");
            String e6 = login(stub, new Client(), destroyed, "e6");
            Client active = new Client();
            String e7 = login(stub, active, mapped, "e7");

            invalidated.get(plain.base + "/probe/?invalidate=1");
            removed.get(plain.base + "/probe/?remove=sessionId");
            replacedIgnored.get(plain.base + "/probe/?set.sessionId=e3b");
            replaced.get(replace.base + "/probe/?set.sessionId=e4b");
            // e6 gets no further request of its own; stopping its site must log it out and remove
            // the endDestroy worker checked below.
            destroyed.stop();

            for (String index : new String[] {e1, e2, e4, e5, e6}) {
                awaitLine(stub, "LOGOUT uniq_id=" + index);
            }
            // Checked only after the other logouts have arrived. A replaced sessionId on a site
            // without useSessionAttributeReplace must not count as a logout.
            assertFalse(anyLine(stub, "LOGOUT uniq_id=" + e3));
            assertNull(AuditLogManager.getInstance().getWorkerConfig("endDestroy"));

            // the timeout check passed over e7's live session, which keeps its user index
            active.get(mapped.base + "/probe/?sql=SELECT+7");
            awaitLine(stub, "SQL_TEXT uniq_id=" + e7 + " ", "qry_string=SELECT 7");
        } finally {
            plain.stop();
            replace.stop();
            idle.stop();
            mapped.stop();
            stub.close();
        }
    }
}
