/*
 * Runs two overlapping probe requests against a site with useResult=1 and queryWaitTime=10. A
 * background thread sends session r1 with rs=first and pause=1500, and the main thread sends r2
 * with rs=second half a second later. Once both finish, the audit stub must hold a RESULT line
 * carrying each request's own rs value.
 */
package com.valrabex.sugarloaf;

import static com.valrabex.sugarloaf.AgentTestSupport.awaitLine;

import com.valrabex.sugarloaf.AgentTestSupport.Client;
import com.valrabex.sugarloaf.AgentTestSupport.Site;

import org.junit.Test;

import stubs.AuditLogServerStub;

/** result rows reach their own query when another request's query comes in between */
public class ResultRowsTest {

    @Test
    public void overlappingRequestsKeepTheirRows() throws Exception {
        AuditLogServerStub stub = AgentTestSupport.startStub();
        final Site site = new Site("resultRows", stub, "useResult=1", "queryWaitTime=10");
        try {
            Thread slow = new Thread() {
                public void run() {
                    try {
                        new Client().get(site.base + "/probe/?set.sessionId=r1&rs=first&pause=1500");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            slow.start();
            // Half a second puts r2's query inside r1's pause, so the two queries overlap.
            Thread.sleep(500);
            new Client().get(site.base + "/probe/?set.sessionId=r2&rs=second&pause=0");
            slow.join();
            awaitLine(stub, "RESULT", "rtn_string=\\cV\\t\\nsecond\\n");
            awaitLine(stub, "RESULT", "rtn_string=\\cV\\t\\nfirst\\n");
        } finally {
            site.stop();
            stub.close();
        }
    }
}
