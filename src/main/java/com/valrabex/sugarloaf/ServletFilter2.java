/*
 * Routes each request either to the built-in engineer pages or through audit logging.
 * newConfigInstance reads the ConfigPath init parameter into a static field and builds the Config
 * from it. doFilter sends any URI containing the context path plus /sugarEng/ to a lazily created
 * ServletEngMain and never calls the chain for it. Other requests are registered with
 * AuditLogManager for the duration of the chain call.
 */
package com.valrabex.sugarloaf;

import com.valrabex.sugarloaf.engineer.ServletEngMain;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * @see javax.servlet.Filter<p>
 * @see com.valrabex.sugarloaf.Config<p>
 * @see com.valrabex.sugarloaf.ServletFilter
 */
public class ServletFilter2 extends ServletFilter {

    /**
     * Created on first use by getServletEngMain.
     */
    private ServletEngMain servletEngMain;
    /**
     * Static, so it holds the value from the most recent newConfigInstance across all filter
     * instances, and is null before that.
     */
    private static String configPath;

    public ConfigBase newConfigInstance(FilterConfig filterConfig) throws ServletException {
        filterConfig.getServletContext().getServletContextName();
        configPath = filterConfig.getInitParameter("ConfigPath");
        return new Config(configPath);
    }

    public void doFilter(ServletRequest request,
            ServletResponse response, FilterChain filterChain)
            throws IOException, ServletException {

        // Set on every request, engineer or normal, before routing.
        request.setAttribute("SUGARLOAF_RESOURCENAME", this.getResourceName());

        String reqUri = ((HttpServletRequest) request).getRequestURI();
        String sugarEngPath = new StringBuffer().append(
            ((HttpServletRequest) request).getContextPath()).append(
            "/sugarEng/").toString();
        Logger.debug(new StringBuffer().append(
            "## doFilter").toString());
        Logger.debug(new StringBuffer().append(
            "  input uri : ").append(reqUri).toString());

        // Sugarloaf engine. Skip filtering when press engineer page.
        if (-1 < reqUri.indexOf(sugarEngPath)) {
            // Every occurrence of the prefix is removed: with context /app, the URI
            // /app/sugarEng/status becomes status.
            String engPath = reqUri.replaceAll(sugarEngPath, "");
            getServletEngMain().engMain(engPath, request, response,
                    this.getResourceName());
        } else {
            // delegates request to audit filter
            AuditLogManager.getInstance().putRequest(request);
            try {
                filterChain.doFilter(request, response);
            } finally {
                // Runs even when the chain throws, so the request never stays registered after the
                // call.
                AuditLogManager.getInstance().delRequest();
            }
        }
    }

    /**
     * If instance is not created, create.
     *
     * @return <tt>ServletEngMain</tt> instance<p>
     */
    private ServletEngMain getServletEngMain() {
        if (this.servletEngMain == null) {
            this.servletEngMain = new ServletEngMain();
        }
        return this.servletEngMain;
    }

    /**
     * Utility for other class.<br>
     * Set from the "ConfigPath" init parameter when the config instance is created.<p>
     * @return <tt>String</tt><p>
     *
     * @see javax.servlet.Filter
     */
    public static String getConfigPath() {
        return configPath;
    }
}
