/*
 * Serves a small demo over an in-memory H2 users table and reports each SQL statement it runs to
 * the AuditLogManager singleton. init creates the table with two rows, and destroy closes the
 * single connection. doGet picks a branch from the first path segment. The lookup and update
 * branches bind their parameters and keep a copy of each bound value in a TreeMap keyed by
 * position. They time the execute call in milliseconds and pass the sql, elapsed time, binds and
 * the result set or update count to sendlog. The login and logout branches only touch the HTTP
 * session.
 */
package com.valrabex.example;

import com.valrabex.sugarloaf.AuditLogManager;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Example host application: plays the part of an application whose JDBC layer reports each
 * statement to the agent. Paths: /app/login?id=&amp;name=, /app/lookup?id=, /app/update?id=&amp;name=,
 * /app/count, /app/logout.
 */
public class AuditExampleServlet extends HttpServlet {

    /**
     * One connection serves every request; doGet locks on it so that statements from concurrent
     * requests do not interleave on it.
     */
    private Connection connection;

    public void init() throws ServletException {
        try {
            // Loads the H2 driver class so that DriverManager can find it even where drivers are
            // not registered automatically.
            Class.forName("org.h2.Driver");
            // The database name carries this instance's identity hash. An in-memory H2 database
            // lasts only while a connection to it is open, so the table and rows vanish when
            // destroy closes this connection.
            connection = DriverManager.getConnection("jdbc:h2:mem:example" + System.identityHashCode(this));
            Statement stmt = connection.createStatement();
            stmt.execute("CREATE TABLE users (id VARCHAR(20) PRIMARY KEY, name VARCHAR(50), dept VARCHAR(20))");
            stmt.execute("INSERT INTO users VALUES ('alice', 'Alice Kim', 'sales'), ('bob', 'Bob Lee', 'audit')");
            stmt.close();
        } catch (Exception e) {
            // Any setup failure, including a missing driver class, is rethrown so that the
            // container does not put the servlet into service.
            throw new ServletException(e);
        }
    }

    public void destroy() {
        try {
            connection.close();
        } catch (SQLException ignore) {
        }
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        resp.setContentType("text/plain; charset=UTF-8");
        // Path info "/lookup" becomes "lookup". A missing path info or "/" gives an empty action,
        // and "/lookup/x" gives "lookup/x"; both reach the 404 branch.
        String action = req.getPathInfo() == null ? "" : req.getPathInfo().substring(1);
        AuditLogManager audit = AuditLogManager.getInstance();
        // Maps parameter index to bound value; TreeMap keeps the indexes in ascending order.
        TreeMap<Integer, String> binds = new TreeMap<Integer, String>();
        try {
            synchronized (connection) {
                if ("login".equals(action)) {
                    HttpSession session = req.getSession(true);
                    // An absent parameter is null, and setting a null value removes the attribute
                    // rather than storing null.
                    session.setAttribute("sessionId", req.getParameter("id"));
                    session.setAttribute("userName", req.getParameter("name"));
                    resp.getWriter().println("logged in as " + req.getParameter("id"));
                } else if ("lookup".equals(action)) {
                    String sql = "SELECT id, name, dept FROM users WHERE id = ?";
                    PreparedStatement ps = connection.prepareStatement(sql);
                    ps.setString(1, req.getParameter("id"));
                    // The audit copy must hold the same value at the same index as the setString
                    // call above.
                    binds.put(1, req.getParameter("id"));
                    // Only executeQuery is timed, in whole milliseconds, so a fast query often
                    // reports 0.
                    long start = System.currentTimeMillis();
                    ResultSet rs = ps.executeQuery();
                    // sendlog receives the result set before any row is read. appendResult then
                    // follows with "false" once per row and with "true" once after the loop.
                    audit.sendlog(sql, System.currentTimeMillis() - start, binds, rs);
                    while (rs.next()) {
                        audit.appendResult(rs, "false");
                        resp.getWriter().println(rs.getString(1) + "\t" + rs.getString(2) + "\t" + rs.getString(3));
                    }
                    // Runs even when no row matched, so the closing "true" call always follows
                    // sendlog.
                    audit.appendResult(rs, "true");
                    ps.close();
                } else if ("update".equals(action)) {
                    String sql = "UPDATE users SET name = ? WHERE id = ?";
                    PreparedStatement ps = connection.prepareStatement(sql);
                    ps.setString(1, req.getParameter("name"));
                    ps.setString(2, req.getParameter("id"));
                    binds.put(1, req.getParameter("name"));
                    binds.put(2, req.getParameter("id"));
                    long start = System.currentTimeMillis();
                    int count = ps.executeUpdate();
                    // The update count takes the place of the result set that lookup passes.
                    audit.sendlog(sql, System.currentTimeMillis() - start, binds, count);
                    resp.getWriter().println(count + " updated");
                    ps.close();
                } else if ("count".equals(action)) {
                    String sql = "SELECT COUNT(*) FROM users";
                    Statement stmt = connection.createStatement();
                    long start = System.currentTimeMillis();
                    ResultSet rs = stmt.executeQuery(sql);
                    // This statement has no parameters, so the shorter sendlog form is used, with
                    // no binds and no result.
                    audit.sendlog(sql, System.currentTimeMillis() - start);
                    // COUNT(*) always yields exactly one row, so the return value of next() is not
                    // checked.
                    rs.next();
                    resp.getWriter().println(rs.getInt(1) + " users");
                    stmt.close();
                } else if ("logout".equals(action)) {
                    // Passing false keeps logout from creating a session only to invalidate it.
                    HttpSession session = req.getSession(false);
                    if (session != null) session.invalidate();
                    resp.getWriter().println("logged out");
                } else {
                    resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                }
            }
        } catch (SQLException e) {
            throw new ServletException(e);
        }
    }
}
