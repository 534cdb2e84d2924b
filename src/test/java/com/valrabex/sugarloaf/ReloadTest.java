/*
 * Runs a site whose worker rereads its properties every reload period, then rewrites the file to
 * stop auditing and later to resume it with protocol V106. Probe queries sent before, during and
 * after the stop show on the stub which of them were audited. awaitStartStop polls the manager's
 * worker config for the service until the file change has been picked up.
 */
package com.valrabex.sugarloaf;

import static com.valrabex.sugarloaf.AgentTestSupport.anyLine;
import static com.valrabex.sugarloaf.AgentTestSupport.awaitLine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valrabex.sugarloaf.AgentTestSupport.Client;
import com.valrabex.sugarloaf.AgentTestSupport.Site;

import org.junit.Test;

import stubs.AuditLogServerStub;

/** the running worker follows its properties file: userTracerStart=0 stops auditing, 1 resumes it */
public class ReloadTest {

    /**
     * Checks every 50 ms and fails after 4 s.
     */
    static void awaitStartStop(String service, int value) throws InterruptedException {
        long start = System.currentTimeMillis();
        while (AuditLogManager.getInstance().getWorkerConfig(service).getUserTracerStartStop() != value) {
            assertTrue("not reloaded", System.currentTimeMillis() - start < 4000);
            Thread.sleep(50);
        }
        Thread.sleep(3500); // the reload resets the sender and waits before it goes on
    }

    @Test
    public void propertiesChangeReachesTheWorker() throws Exception {
        AuditLogServerStub stub = AgentTestSupport.startStub();
        Site site = new Site("reload", stub, "getPropertiesReloadTime=1");
        try {
            Client client = new Client();
            // The first probe sets session id r1 and runs a query that must be audited.
            client.get(site.base + "/probe/?set.sessionId=r1&sql=SELECT+'before'");
            awaitLine(stub, "qry_string=SELECT 'before'");

            AgentTestSupport.writeProps(site.props, "serviceName=reload", "dbsaferLogger=127.0.0.1:" + stub.getPort(),
                    "getPropertiesReloadTime=1", "userTracerStart=0");
            awaitStartStop("reload", 0);
            // This query runs while auditing is stopped; the end of the test checks that it never
            // reaches the stub.
            client.get(site.base + "/probe/?sql=SELECT+'stopped'");

            AgentTestSupport.writeProps(site.props, "serviceName=reload", "dbsaferLogger=127.0.0.1:" + stub.getPort(),
                    "getPropertiesReloadTime=1", "userTracerStart=1", "protocol=V106");
            awaitStartStop("reload", 1);
            client.get(site.base + "/probe/?sql=SELECT+'resumed'");
            // The resumed query arrives with V106 as its first token, so the new protocol was
            // picked up together with the restart.
            assertEquals("V106", awaitLine(stub, "sql=SELECT 'resumed'").split(" ")[0]);
            assertFalse(anyLine(stub, "SELECT 'stopped'"));
        } finally {
            site.stop();
            stub.close();
        }
    }
}
