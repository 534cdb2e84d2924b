/*
 * Serves the engineer pages. engMain checks the caller's address against the configured
 * engAccessIp value, then hands the request to one page object chosen by engType, or to the
 * access-deny page. When the configured value does not admit the caller, the properties file is
 * consulted again, but it is only reloaded when its modification time has changed, so an edited
 * access rule can take effect without a restart. Page objects and the last-read properties are
 * kept in fields of this instance and reused across calls.
 */
package com.valrabex.sugarloaf.engineer;

import com.valrabex.sugarloaf.AuditLogManager;
import com.valrabex.sugarloaf.ConfigBase;
import com.valrabex.sugarloaf.ConfigBaseProp;
import com.valrabex.sugarloaf.Logger;

import java.io.File;
import java.net.URL;
import java.util.Properties;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServletEngMain {

	/**
	 * Last properties read from the file and that file's modification time. The time starts at 0,
	 * so the first check of an existing file always loads it.
	 */
	Properties newConfig;
	long newConfigModifiedTime;

	EngineerPageMain engineerPageMain;
	EngineerPageJdbc engineerPageJdbc;
	EngineerPageSession engineerPageSession;
	EngineerPageHeader engineerPageHeader;
	EngineerPageClassLoader engineerPageClassLoader;
	EngineerPageUpdateProp engineerPageUpdateProp;
	EngineerPageAcceesDeny engineerPageAcceesDeny;

	public static String getUserIp(ServletRequest request) {
		HttpServletRequest httpServletRequest = (HttpServletRequest)request;
		String remoteIp = httpServletRequest.getHeader("X-FORWARDED-FOR"); 
		if(null != remoteIp) {
			int idx = remoteIp.indexOf(',');
			if(idx > -1) {
				return remoteIp.substring(0, idx);
			}
		}
		remoteIp = request.getRemoteAddr();
		return remoteIp.trim();

	}

	public void engMain(String engType, ServletRequest request, ServletResponse response, String serviceName) {
		try {

			EngineerPage engineerPage = null;

			String remoteAddr = getUserIp(request);
			String accessIp = null;

			// check access ip
			ConfigBase config = AuditLogManager.getInstance().getWorkerConfig(serviceName);
			if(null != config) {
				// When a worker config exists, its own address lookup replaces the one from
				// getUserIp.
				remoteAddr = config.getRemoteAddr((HttpServletRequest) request);

				accessIp = config.getEngAccessIp();
			}

			// Consults the file only when the current value does not admit the caller: it is null,
			// or it is neither * nor an exact string match.
			if((null == accessIp) || (!"*".equals(accessIp) && (!remoteAddr.equals(accessIp)))) {
				
				if(config instanceof ConfigBaseProp) {

					String userTracerPropertyFileName = ((ConfigBaseProp)config).getPropertiesName();
					if(null == userTracerPropertyFileName) {
						// With no file name in the config, falls back to userTracer.properties
						// found through this class's class loader.
						URL urlTemp = ServletEngMain.class.getClassLoader().getResource("userTracer.properties");
						if(null != urlTemp) {
							userTracerPropertyFileName = urlTemp.getFile();
						}
					}
					if(null != userTracerPropertyFileName) {
						File prop = new File(userTracerPropertyFileName);
						if(prop.exists()) {
							if(newConfigModifiedTime != prop.lastModified()) {
								newConfigModifiedTime = prop.lastModified();
								newConfig = EngineerPageMain.getCurrentProperties((ConfigBaseProp)config);
							}
							// Reached whenever the file exists, so newConfig holds the properties
							// from this load or an earlier one.
							accessIp = newConfig.getProperty("engAccessIp");
						}
					}
				}
			}

			// Access needs a non-null value equal to * or exactly equal to the caller's address.
			// Anything else renders the deny page.
			if((null != accessIp) && (("*".equals(accessIp)) || (remoteAddr.equals(accessIp)))) {
				// An empty engType also selects the main page.
				if("".equals(engType) || "main".equals(engType)) {
					engineerPage = getEngineerPageMain();
				} else if ("jdbc".equals(engType)){
					engineerPage = getEngineerPageJdbc();
				} else if ("session".equals(engType)){
					engineerPage = getEngineerPageSession();
				} else if ("header".equals(engType)){
					engineerPage = getEngineerPageHeader();
				} else if ("classloader".equals(engType)){
					engineerPage = getEngineerPageClassLoader();
				} else if ("updateProp".equals(engType)){
					engineerPage = getEngineerPageUpdateProp();
				} else {
					((HttpServletResponse) response).sendError(HttpServletResponse.SC_NOT_FOUND);
					// An unknown engType, after access has passed, sends 404 and returns before
					// any page renders.
					return;
				}
			} else {
				engineerPage = getEngineerPageAcceesDeny();
			}
			engineerPage.getPage(request, response, serviceName);
		} catch (Exception e) {
			// Every exception, including one from sendError or from the page itself, is only
			// logged, and nothing more is written to the response here.
			Logger.error("EngMain Exception...", e);
		}
	}

	/**
	 * Each of these getters creates its page on first use and returns the same object afterwards,
	 * so a page object lives as long as this instance.
	 */
	protected EngineerPageMain getEngineerPageMain() {
		if(null == engineerPageMain) {engineerPageMain = new EngineerPageMain();}
		return engineerPageMain;
	}

	protected EngineerPageJdbc getEngineerPageJdbc() {
		if(null == engineerPageJdbc) {engineerPageJdbc = new EngineerPageJdbc();}
		return engineerPageJdbc;
	}

	protected EngineerPageSession getEngineerPageSession() {
		if(null == engineerPageSession) {engineerPageSession = new EngineerPageSession();}
		return engineerPageSession;
	}

	protected EngineerPageHeader getEngineerPageHeader() {
		if(null == engineerPageHeader) {engineerPageHeader = new EngineerPageHeader();}
		return engineerPageHeader;
	}

	protected EngineerPageClassLoader getEngineerPageClassLoader() {
		if(null == engineerPageClassLoader) {engineerPageClassLoader = new EngineerPageClassLoader();}
		return engineerPageClassLoader;
	}

	protected EngineerPageUpdateProp getEngineerPageUpdateProp() {
		if(null == engineerPageUpdateProp) {engineerPageUpdateProp = new EngineerPageUpdateProp();}
		return engineerPageUpdateProp;
	}
	
	protected EngineerPageAcceesDeny getEngineerPageAcceesDeny() {
		if(null == engineerPageAcceesDeny) {engineerPageAcceesDeny = new EngineerPageAcceesDeny();}
		return engineerPageAcceesDeny;
	}
}
