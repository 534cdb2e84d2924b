package com.valrabex.sugarloaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.Test;

public class ServletFilterTest {

    /** without ConfigClass the filter creates Config, which reads userTracer.properties from the class path */
    @Test
    public void filterWithoutConfigClassRegistersItsWorkerUnderTheServiceName() throws Exception {
        // Port 0 makes the system pick a free loopback port, so runs cannot clash over a fixed
        // one.
        Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setResourceBase(AgentTestSupport.tempDir().getAbsolutePath());
        context.addFilter(ServletFilter.class, "/*", null);
        context.addServlet(AgentTestSupport.ProbeServlet.class, "/probe/*");
        server.setHandler(context);
        server.start();
        try {
            ConfigBase conf = AuditLogManager.getInstance().getWorkerConfig("classpathService");
            assertTrue(conf instanceof Config);
            assertEquals("127.0.0.1:3999", conf.getDbsaferLogger());
        } finally {
            server.stop();
        }
        // Stopping the server must unregister the worker, so this check sits after the finally
        // block.
        assertNull(AuditLogManager.getInstance().getWorkerConfig("classpathService"));
    }
}
