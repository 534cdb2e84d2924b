/*
 * Test helpers for agent tests. They start the log server stub as the peer and read the lines it
 * records, either polling with a deadline or checking once. They write properties files and start
 * a Jetty site with the agent's filter and listeners in front of a probe servlet, whose query
 * parameters play the application's session and JDBC calls. A cookie-keeping HTTP client, a
 * deployment of the example web application, and a tee that captures System.err complete the set.
 * A test typically starts a stub, builds sites pointed at its port, sends requests and then
 * asserts on stub lines or captured stderr.
 */
package com.valrabex.sugarloaf;

import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.TreeMap;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.webapp.WebAppContext;

import stubs.AuditLogServerStub;

/** Shared helpers: the log server stand-in as peer, an agent site in Jetty, an HTTP client. */
public class AgentTestSupport {

    static AuditLogServerStub startStub() throws IOException {
        // Port 0 is passed in; callers read the port actually in use from getPort.
        AuditLogServerStub stub = new AuditLogServerStub(0);
        stub.start();
        return stub;
    }

    /** waits for a printed line holding every part, after line number from */
    static String awaitLine(AuditLogServerStub stub, int from, String... parts) throws InterruptedException {
        // Polls every 100 ms for up to 20 seconds. Each pass rescans every line from index from,
        // so lines arriving between polls are not missed.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            List<String> lines = stub.getLines();
            for (int i = from; i < lines.size(); i++) {
                if (holdsAll(lines.get(i), parts)) return lines.get(i);
            }
        }
        StringBuffer last = new StringBuffer();
        List<String> lines = stub.getLines();
        for (int i = Math.max(from, lines.size() - 8); i < lines.size(); i++) {
            last.append("\n  ").append(lines.get(i).length() > 300 ? lines.get(i).substring(0, 300) + "..." : lines.get(i));
        }
        // fail throws, so the return below is never reached.
        fail("no line with " + String.join(" & ", parts) + "; last lines:" + last);
        return null;
    }

    static String awaitLine(AuditLogServerStub stub, String... parts) throws InterruptedException {
        return awaitLine(stub, 0, parts);
    }

    /**
     * One check of the lines recorded so far, without waiting.
     */
    static boolean anyLine(AuditLogServerStub stub, String... parts) {
        for (String line : stub.getLines()) {
            if (holdsAll(line, parts)) return true;
        }
        return false;
    }

    /**
     * True for an empty parts array, so awaitLine without parts returns the first line at or after
     * from.
     */
    private static boolean holdsAll(String line, String[] parts) {
        for (String part : parts) {
            if (!line.contains(part)) return false;
        }
        return true;
    }

    static File writeProps(File file, String... lines) throws IOException {
        // Lines are joined with newlines and end with one, encoded as ISO-8859-1, the encoding
        // that Properties.load(InputStream) reads.
        Files.write(file.toPath(), String.join("\n", lines).concat("\n").getBytes(StandardCharsets.ISO_8859_1));
        return file;
    }

    static File tempDir() throws IOException {
        // Every call makes a new directory, so sites and loads never share a properties file.
        File dir = Files.createTempDirectory("sugarloaf").toFile();
        dir.deleteOnExit();
        return dir;
    }

    /**
     * ServletFilter2 on /*, the two listeners and ProbeServlet on /probe/*, with its
     * userTracer.properties at the ConfigPath init-param; the properties name the service and the
     * stand-in, then the given lines.
     */
    static class Site {
        final String name;
        final File props;
        final Server server;
        final ServletContextHandler context;
        final String base;

        Site(String name, AuditLogServerStub stub, String... lines) throws Exception {
            this.name = name;
            File dir = tempDir();
            List<String> all = new ArrayList<String>();
            // serviceName and the stub address come first, so a given line with the same key
            // appears later in the file.
            all.add("serviceName=" + name);
            all.add("dbsaferLogger=127.0.0.1:" + stub.getPort());
            for (String line : lines) all.add(line);
            props = writeProps(new File(dir, "userTracer.properties"), all.toArray(new String[0]));
            // Port 0 lets the system choose a free port; getURI below reports the actual one.
            server = new Server(new InetSocketAddress("127.0.0.1", 0));
            // SESSIONS enables HTTP sessions, which the probe servlet and both listeners need.
            context = new ServletContextHandler(ServletContextHandler.SESSIONS);
            context.setContextPath("/");
            context.setResourceBase(dir.getAbsolutePath());
            FilterHolder filter = context.addFilter(ServletFilter2.class, "/*", null);
            // The filter finds its properties file through this init-param.
            filter.setInitParameter("ConfigPath", props.getAbsolutePath());
            context.addEventListener(new SessionListener());
            context.addEventListener(new SessionAttributeListener());
            context.addServlet(ProbeServlet.class, "/probe/*");
            server.setHandler(context);
            server.start();
            // Drops the trailing slash so that base + "/probe/..." has a single slash.
            base = server.getURI().toString().replaceAll("/$", "");
        }

        void stop() throws Exception {
            server.stop();
        }
    }

    /** objects that a probe request puts into its session with put=NAME */
    static final Map<String, Object> OBJECTS = new HashMap<String, Object>();

    /**
     * Plays the application: set.NAME=VALUE and put=NAME fill the session, remove=NAME takes an
     * attribute out, sql=TEXT reports a statement to the agent, rs=VALUE with pause=MS reports a
     * query whose one row, VALUE, is read MS later, invalidate=1 ends the session.
     */
    public static class ProbeServlet extends HttpServlet {
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // Always creates a session, so every probe request runs inside one.
            HttpSession session = req.getSession(true);
            for (Enumeration<String> e = req.getParameterNames(); e.hasMoreElements();) {
                String param = e.nextElement();
                // Runs first, so a session attribute is already present when sql or rs reports the
                // statement.
                if (param.startsWith("set.")) session.setAttribute(param.substring(4), req.getParameter(param));
            }
            // A name missing from OBJECTS stores null, which removes the attribute instead.
            if (req.getParameter("put") != null) session.setAttribute(req.getParameter("put"), OBJECTS.get(req.getParameter("put")));
            if (req.getParameter("remove") != null) session.removeAttribute(req.getParameter("remove"));
            // Reports the statement with a fixed elapsed time of 7.
            if (req.getParameter("sql") != null) AuditLogManager.getInstance().sendlog(req.getParameter("sql"), 7);
            // rs also needs pause; without pause, Long.parseLong(null) throws
            // NumberFormatException.
            if (req.getParameter("rs") != null) rows(req.getParameter("rs"), Long.parseLong(req.getParameter("pause")));
            // Runs last, so all earlier steps happen within the session before it ends.
            if (req.getParameter("invalidate") != null) session.invalidate();
            resp.getWriter().print("ok");
        }

        static void rows(String value, long pause) throws IOException {
            String sql = "SELECT CAST(? AS VARCHAR(20)) AS V";
            // An unnamed in-memory H2 URL gives each call its own empty database, closed with the
            // connection.
            try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:")) {
                PreparedStatement ps = connection.prepareStatement(sql);
                ps.setString(1, value);
                TreeMap<Integer, String> binds = new TreeMap<Integer, String>();
                binds.put(1, value);
                ResultSet rs = ps.executeQuery();
                // Reports the statement before any row is read. The pause then separates that
                // report from the row reads and the final "true" call.
                AuditLogManager.getInstance().sendlog(sql, 7, binds, rs);
                Thread.sleep(pause);
                while (rs.next()) AuditLogManager.getInstance().appendResult(rs, "false");
                AuditLogManager.getInstance().appendResult(rs, "true");
            } catch (Exception e) {
                // Any SQL error or interrupt reaches doGet as an IOException.
                throw new IOException(e);
            }
        }
    }

    /** one browser: keeps its session cookie */
    static class Client {
        /**
         * Holds only name=value, the part before the first ';' of the Set-Cookie header that
         * HttpURLConnection returns. A later response without Set-Cookie keeps the earlier value.
         */
        String cookie;
        String forwardedFor;
        int status;

        String get(String url) throws IOException {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            if (cookie != null) conn.setRequestProperty("Cookie", cookie);
            // Sent on every request, so tests can look for this header value in the agent's
            // reports.
            conn.setRequestProperty("X-Probe", "probe-header");
            if (forwardedFor != null) conn.setRequestProperty("X-Forwarded-For", forwardedFor);
            status = conn.getResponseCode();
            String set = conn.getHeaderField("Set-Cookie");
            if (set != null) cookie = set.split(";")[0];
            // Error responses are read from the error stream, which may be null; copy then writes
            // nothing.
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        // Stops at end of stream, where read returns -1, or at once when in is null.
        for (int n; in != null && (n = in.read(buf)) > 0;) out.write(buf, 0, n);
    }

    /**
     * Deploys example/ the way its WAR is laid out: the agent's and the example's classes in
     * WEB-INF/classes beside its userTracer.properties, which is pointed at the stand-in.
     */
    static Server deployExample(File dir, AuditLogServerStub stub) throws Exception {
        // Paths are relative to the working directory, so this must run from the project root
        // after main and test classes are compiled.
        copyTree(Paths.get("example/src/main/webapp"), dir.toPath());
        copyTree(Paths.get("target/classes"), dir.toPath().resolve("WEB-INF/classes"));
        copyTree(Paths.get("target/test-classes/com/valrabex/example"), dir.toPath().resolve("WEB-INF/classes/com/valrabex/example"));
        Path props = dir.toPath().resolve("WEB-INF/classes/userTracer.properties");
        String text = new String(Files.readAllBytes(props), StandardCharsets.ISO_8859_1);
        Files.write(props, text.replace("127.0.0.1:3120", "127.0.0.1:" + stub.getPort()).getBytes(StandardCharsets.ISO_8859_1));
        Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
        server.setHandler(new WebAppContext(dir.getAbsolutePath(), "/"));
        server.start();
        return server;
    }

    static void copyTree(final Path from, final Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            // Files.walk lists each directory before its contents, so createDirectories runs
            // before any copy into it.
            for (Path p : (Iterable<Path>) paths::iterator) {
                // Resolving the relative path as a string also works when from and to lie on
                // different file systems.
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    // REPLACE_EXISTING lets later trees overwrite earlier ones, as the classes
                    // copied over the webapp files do.
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** copies what is printed on System.err while it also goes on to the console */
    static class ErrCapture implements AutoCloseable {
        /**
         * Saved so that close can restore it and the tee can forward each byte to it.
         */
        final PrintStream original = System.err;
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        ErrCapture() {
            // Each byte goes both to the buffer and to the original stream; the PrintStream
            // autoflushes.
            System.setErr(new PrintStream(new OutputStream() {
                public synchronized void write(int b) {
                    buffer.write(b);
                    original.write(b);
                }
            }, true));
        }

        String text() {
            // Locks the current System.err while copying the buffer, which is decoded as UTF-8.
            synchronized (System.err) {
                return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
            }
        }

        public void close() {
            // Puts the original stream back, so output after the try block is no longer captured.
            System.setErr(original);
        }
    }
}
