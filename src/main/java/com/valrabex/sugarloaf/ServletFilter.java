/*
 * Sets up sugarloaf for one web application. init builds the configured ConfigBase, settles on a
 * resource name and starts a logger worker in AuditLogManager under that name. doFilter tags each
 * request with the name and registers it with AuditLogManager for the length of the chain, and
 * destroy stops the worker under the same name, so resourceName must not change once init has run.
 */
package com.valrabex.sugarloaf;

import com.valrabex.sugarloaf.util.CommonUtil;

import java.io.IOException;
import java.net.MalformedURLException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class ServletFilter implements Filter {

    private String resourceName = null;

    public String getResourceName() {
        return resourceName;
    }

    /**
     * Defaults to com.valrabex.sugarloaf.Config when the ConfigClass init-param is absent. Any
     * failure becomes a ServletException, so filter init fails.
     */
    public ConfigBase newConfigInstance(FilterConfig filterConfig) throws ServletException {
        String configClass = filterConfig.getInitParameter("ConfigClass");
        if (configClass == null) configClass = "com.valrabex.sugarloaf.Config";
        try {
            // newInstance needs the named class to have an accessible no-argument constructor.
            return (ConfigBase) Class.forName(configClass).newInstance();
        } catch (Throwable ex) {
            Logger.error("Fail to create configuration class: " + configClass);
            throw new ServletException("Fail to initialize sugarloaf module.", ex);
        }
    }

    /**
     * Initialize the filter.
     *
     * @param filterConfig configuration information.
     * @throws javax.servlet.ServletException
     */
    public void init(FilterConfig filterConfig) throws ServletException {
        // Load configuration.
        ConfigBase config = newConfigInstance(filterConfig);
        config.init();
        resourceName = config.getServiceName();

        // Default properties path
        config.setDefaultPropertiesPath(filterConfig.getServletContext().getRealPath("/WEB-INF/classes/userTracer.properties").replaceAll("\\\\", "/"));

        // Without a service name in the config, the text of the servlet context root URL becomes
        // the name. init fails when no name can be obtained.
        if (CommonUtil.isNullString(resourceName)) {
            Logger.info("###### no resourceName");
            try {
                resourceName = filterConfig.getServletContext().getResource("/").toString();
            } catch (MalformedURLException e) {
                Logger.warn("Fail to get resource name of servlet context.", e);
            }
            if (getResourceName() == null) {
                throw new ServletException("Can not get resource name.");
            }
        }

        Logger.info("Initialize sugarloaf servlet filter. v1.3.52(" + getResourceName() + ")");
        Logger.info("Configuration: " + config.toString());
        AuditLogManager.getInstance().createLoggerWorker(getResourceName(), config);
    }

    public void destroy() {
        // Destory logger.
        AuditLogManager.getInstance().destoryLoggerWorker(getResourceName());
        Logger.info("Destroy sugarloaf servlet filter. (" + getResourceName() + ")");
    }

    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        // Check and register request.
        req.setAttribute("SUGARLOAF_RESOURCENAME", getResourceName());
        // The attribute is set before registration, so the request already carries its resource
        // name when AuditLogManager sees it.
        AuditLogManager.getInstance().putRequest(req);
        try {
            chain.doFilter(req, res);
        } finally {
            // Runs in finally, so the request is deregistered even when the chain throws.
            AuditLogManager.getInstance().delRequest();
        }
    }

}
