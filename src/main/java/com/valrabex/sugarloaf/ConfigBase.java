/*
 * Holds a tracer's runtime settings with built-in defaults and gives subclasses hook points: the
 * class is abstract, and its init, getCustomValues, onLogQueueFull and doPreProcessing bodies do
 * nothing. Fields are protected so a subclass can fill them while loading its properties, and
 * callers read them through getters. Beyond plain accessors, it picks a log protocol from
 * useLogRelay and loggerVersion. It finds or creates the tracked Session for a query or an HTTP
 * session. It works out a client's address, reading forwarding headers only when the direct peer
 * is a listed proxy.
 */
package com.valrabex.sugarloaf;

import com.valrabex.sugarloaf.logprotocol.LogProtocol;
import com.valrabex.sugarloaf.logprotocol.LogProtocol103;
import com.valrabex.sugarloaf.logprotocol.LogProtocol105;
import com.valrabex.sugarloaf.logprotocol.LogProtocol105W;
import com.valrabex.sugarloaf.logprotocol.LogProtocol105WASFP;
import com.valrabex.sugarloaf.logprotocol.LogProtocol106;
import com.valrabex.sugarloaf.logprotocol.LogProtocol9;
import com.valrabex.sugarloaf.logprotocol.LogProtocolDbg;
import com.valrabex.sugarloaf.logprotocol.LogProtocolInter;
import com.valrabex.sugarloaf.util.CommonUtil;

import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public abstract class ConfigBase {
	/**
	 * The logvalue fields, like the logger host and port below, start from Constant's defaults and
	 * keep them until a subclass assigns new values.
	 */
	protected int logvalueServiceIndex = Constant.DEFAULT_LOGVALUE_SERVICE_INDEX;
	protected String logvalueServerIp = Constant.DEFAULT_LOGVALUE_SERVER_IP;
	protected int logvalueServerPort= Constant.DEFAULT_LOGVALUE_SERVER_PORT;
	protected String logvalueServerAccount= Constant.DEFAULT_LOGVALUE_SERVER_ACCOUNT;
	/**
	 * When true, createLogProtocol hands out the relay form and only createRelayServerLogProtocol
	 * yields a version-specific protocol; when false, the relay method throws.
	 */
	protected boolean useLogRelay = false;
	protected String dbsaferLogger = Constant.DBSAFER_LOGGER;
	protected int dbsaferLoggerPort = Constant.DEFAULT_LOGGER_PORT;
    /**
     * When false, getSession refuses to create a session for a query without a user id; when true,
     * such a query is carried under Constant.DUMMY_USER_ID instead.
     */
    protected boolean saveNoLoginQuery = false;
    /**
     * Compared by reference in createLogProtocolSub, which works because LOGGER_VERSION's
     * constructor is private and the only instances are the ones Constant creates.
     */
    protected Constant.LOGGER_VERSION loggerVersion = Constant.V105;
    protected String loggingEncoding = null;
	protected int log105ServiceType = 0;
	protected int log105GroupIndex = 0;
	/**
	 * Queue bounds: the relay server's default, 819200, is twice the log manager's 409600.
	 */
	protected int logManagerMaxLogQueue = 409600;
	protected int relayServerMaxLogQueue = 819200;
	protected String userProperties = null;
	protected String userPropertiesData = null;
    protected int cIndexType = 0;
    protected int useResult = 0;
    protected int resultStrMaxLen = 0;
    protected int maxResultRows = 0;
    protected int useAutoLogout = 0;
    protected int useServerURL = 0;
	protected int useServerPORT = 0;
	protected int useServerHOST = 0;
    protected String[] sessAttrLogPatternArr = null;
    protected int sessAttrLogPatternMaxLength = 0;
    protected String[] reqParamLogPatternArr = null;
    protected int reqParamLogPatternMaxLength = 0;
	protected int userTracerStartStop = 1;
	protected int getPropertiesReloadTime = 60;
	protected String customQueryPartition = null;
	protected String removeSessionAttrKey = null;
	protected Map<String, Boolean> removeSessionAttrKeyMap = null;
	protected String userIdKey = null;
	/**
	 * Kept in step with userIdKey by setUserIdKey; assigning either field on its own leaves the
	 * two out of sync.
	 */
	protected String[] userIdKeyArr = null;
	protected String userIdObjectKey = null;
	protected String defaultPropertiesPath = null;
	protected SugarloafProperties sp;
	protected long timeoutCheckPeriod = 0;
	protected long timeout = 0;
	protected int useUindexMap = 0;
	protected int useBind = 1;
    protected String serviceName = null;
    protected int limitTempInputQuery = 0;
    protected int useSessionAttributeReplace = 0;
    protected String resultSetEncoding = null;
    protected int loggingType = 0;
    protected String loginUrl = null;
    protected String userIdParamNm = null;
    protected String userIpParamNm = null;
	protected int queryWaitTime = 1000;
	protected int useSendDmlCount = 0;
	protected int showJdbcInfo = 0;
	protected int showSessionInfo = 0;
	protected String userIdToFind = null;
	/** proxies whose forwarding headers name the client; a direct client's headers are not read */
	protected Map<String, Boolean> trustedProxyIpMap = null;
	
	/**
	 * Both init forms are empty here, so an instance whose subclass does not override them keeps
	 * every field default declared above.
	 */
	public void init() {}

	public void init(String propertiesPath) {}

	public int getLogvalueServiceIndex() {
		return logvalueServiceIndex;
	}

	public String getLogvalueServerIp() {
		return logvalueServerIp;
	}

	public int getLogvalueServerPort() {
		return logvalueServerPort;
	}

	public String getLogvalueServerAccount() {
		return logvalueServerAccount;
	}
	
    public boolean isUseLogRelay() {
        return useLogRelay;
    }

	public String getDbsaferLogger() {
		return dbsaferLogger;
	}

    public boolean isSaveNoLoginQuery() {
        return saveNoLoginQuery;
    }


    public String getLoggingEncoding() {
        return loggingEncoding;
    }

	
	public int getLog105ServiceType() {
		return log105ServiceType;
	}

	public int getLog105GroupIndex() {
		return log105GroupIndex;
	}

	public int getRelayServerMaxLogQueue() {
		return relayServerMaxLogQueue;
	}

	public int getLogManagerMaxLogQueue() {
		return logManagerMaxLogQueue;
	}

	
    /**
     * Picks the protocol for the traced side: LogProtocolInter when relaying is on, otherwise the
     * one matching loggerVersion.
     */
    public LogProtocol createLogProtocol() {
        if(useLogRelay)
            return new LogProtocolInter();
        else
            return createLogProtocolSub();
    }

    /**
     * Gives the version-specific protocol only in relay mode, where createLogProtocol returns
     * LogProtocolInter instead; a non-relay configuration gets IllegalStateException rather than a
     * protocol.
     */
    public LogProtocol createRelayServerLogProtocol() {
        if(!useLogRelay)
            throw new IllegalStateException("Log relay configuration is not setted.");
        else
            return createLogProtocolSub();
	}
    
    /**
     * Maps loggerVersion to a protocol class; the V9 through V105_WASFP protocols receive this
     * config so they can read its fields, while the debug protocol is built without it.
     */
    private LogProtocol createLogProtocolSub() {
        if(loggerVersion == Constant.V9)
            return new LogProtocol9(this);
        else if(loggerVersion == Constant.V103)
            return new LogProtocol103(this);
        else if(loggerVersion == Constant.V105)
            return new LogProtocol105(this);
        else if(loggerVersion == Constant.V106)
            return new LogProtocol106(this);
        else if(loggerVersion == Constant.V105W)
            return new LogProtocol105W(this);        
        else if(loggerVersion == Constant.V105_WASFP)
        	return new LogProtocol105WASFP(this);
        else if (loggerVersion == Constant.DBG)
            return new LogProtocolDbg();
        else {
            // An unmatched or null version is logged and falls back to the debug protocol, so
            // every path out of this method returns a new non-null protocol.
            Logger.error("Wrong version of logProtocol. [" + loggerVersion + "]");
            return new LogProtocolDbg();
        }        
    }

	public String getPropertiesName() {
		
		// Reads a JVM system property, so the result is null when the JVM was started without
		// -DuserTracer.properties.
		String name = System.getProperty("userTracer.properties");
		
		return name;
	}

	
    /**
     * Lookup order matters: an existing session stored under the query's session id wins, then a
     * null callback means nothing is created, then the user id is checked before creation.
     */
    public Session getSession(Hashtable<String, Session> sessions,
            SessionCreateCallback callback, QueryDTO queryDTO) {
        if (sessions.containsKey(queryDTO.getSessId())) {
            return sessions.get(queryDTO.getSessId());
        }

        if (null == callback) {
            return null;
        }
        
        // The else pairs with the inner if: a null or empty id yields null unless saveNoLoginQuery
        // is set, in which case the passed queryDTO itself is changed to carry
        // Constant.DUMMY_USER_ID before the callback sees it.
        if(null == queryDTO.getId() || queryDTO.getId().length() == 0)
        	if(!this.isSaveNoLoginQuery())
        		return null;
        	else
        		queryDTO.setId(Constant.DUMMY_USER_ID);
        
        return callback.createSession(queryDTO);
    }

    public Session getSession(Hashtable<String, Session> sessions,
                              HttpSession httpSession) {

        if (httpSession == null) {
            return null;
        }

        String sessionId = httpSession.getId();

        // The session id may carry a suffix after a dot, and only the part before the first dot is
        // used as the key, e.g. "A1B2.node1" looks up "A1B2".
        String[] ids = sessionId.split("\\.");

        if (sessions.containsKey(ids[0])) {
            return sessions.get(ids[0]);
        } else {
            return null;
        }
    }

    /**
     * Returns whatever the container authenticated, which is null when the request has no
     * authenticated user.
     */
    public String getAccountId(HttpServletRequest request) {
        return request.getRemoteUser();
    }

    public String getAccountName(HttpServletRequest request) {
        // The base answer is an empty string, not null.
        return "";
    }

    
    /**
     * Returns the socket peer unless that peer is a listed proxy; then the headers below are tried
     * in fixed order, each skipped when null, empty or "unknown" in any case, and the peer address
     * is the final fallback.
     */
    public String getRemoteAddr(HttpServletRequest httpServletRequest) {
		String ip = null;
		// forwarding headers are read only from a proxy listed in trustedProxyIp
		if (null == trustedProxyIpMap || !trustedProxyIpMap.containsKey(httpServletRequest.getRemoteAddr().trim())) {
			return httpServletRequest.getRemoteAddr().trim();
		}
		
		ip = httpServletRequest.getHeader("X-FORWARDED-FOR");

		if (null != ip && ip.length() != 0
				&& !"unknown".equalsIgnoreCase(ip)) {
			// A comma-separated chain keeps only its first entry, e.g. "a, b, c" gives "a"; with
			// no comma this block returns nothing, and the next lookup reads the same header,
			// since servlet header names are case-insensitive, and returns it whole.
			int index = ip.indexOf((int)',');
			if(index > -1) {
				return ip.substring(0, index);
			}
		}
		
		ip = httpServletRequest.getHeader("X-Forwarded-For");
		if (null != ip && ip.length() != 0
				&& !"unknown".equalsIgnoreCase(ip)) {
			return ip;
		}
		
		ip = httpServletRequest.getHeader("Proxy-Client-IP");
		if (null != ip && ip.length() != 0
				&& !"unknown".equalsIgnoreCase(ip)) {
			return ip;
		}
		
		ip = httpServletRequest.getHeader("WL-Proxy-Client-IP");
		if (null != ip && ip.length() != 0
				&& !"unknown".equalsIgnoreCase(ip)) {
			return ip;
		}
		
		ip = httpServletRequest.getHeader("HTTP_CLIENT_IP");
		if (null != ip && ip.length() != 0
				&& !"unknown".equalsIgnoreCase(ip)) {
			return ip;
		}
		
		ip = httpServletRequest.getHeader("HTTP_X_FORWARDED_FOR");
		if (null != ip && ip.length() != 0
				&& !"unknown".equalsIgnoreCase(ip)) {
			return ip;
		}
		
		ip = httpServletRequest.getHeader("X-Real-IP");
		if (null != ip && ip.length() != 0
				&& !"unknown".equalsIgnoreCase(ip)) {
			return ip;
		}
		
		ip = httpServletRequest.getHeader("X-RealIP");
		if (null != ip && ip.length() != 0
				&& !"unknown".equalsIgnoreCase(ip)) {
			return ip;
		}
		
		// No header held a usable value, so the proxy's own address is what gets recorded.
		return httpServletRequest.getRemoteAddr().trim();
	}

    /**
     * The base class supplies no custom values, so callers must handle a null result.
     */
    public Properties getCustomValues(String query, long time, TreeMap<Integer, String> liquid) {
    	return null;
    }
    
	/**
	 * Like doPreProcessing, this does nothing here; a subclass overrides it to add behaviour
	 * without any change to callers.
	 */
	public void onLogQueueFull(AuditLog auditLog) {
	}
	
	public void doPreProcessing(HttpServletRequest request) {
	}

    /**
     * Lists only a subset of the settings; queue sizes, ports, pattern arrays and the trusted
     * proxy map do not appear in this text.
     */
    public String toString() {
        return "logvalueServiceIndex=" + logvalueServiceIndex + ",logvalueServerIp=" + logvalueServerIp + ",logvalueServerPort="
                + logvalueServerPort + ",useLogRelay=" + useLogRelay + ",dbsaferLogger=" + dbsaferLogger + ",saveNoLoginQuery=" + saveNoLoginQuery
                + ",loggerVersion=" + loggerVersion + ",loggingEncoding=" + loggingEncoding+ ",log105ServiceType=" + log105ServiceType + ",log105GroupIndex=" + log105GroupIndex
                +",useAutoLogout="+useAutoLogout;
    }
    
    public int getCIndexType() {
        return cIndexType;
    }

	public int getResultStrMaxLen() {
		return resultStrMaxLen;
	}

	public int getMaxResultRows() {
		return maxResultRows;
	}

	public int getUseAutoLogout() {
		return useAutoLogout;
	}
	
	public String getCustomQueryPartition() {
		return customQueryPartition;
	}

	public int getUseResult() {
		return useResult;
	}

	public int getUseServerURL() {
		return useServerURL;
	}
	
	public int getUseServerPORT() {
		return useServerPORT;
	}

	public int getUseServerHOST() {
		return useServerHOST;
	}
	
	/**
	 * The base answer is null.
	 */
	public String getEngAccessIp() {
		return null;
	}
	
	public String[] getSessAttrLogPatternArr() {
		return sessAttrLogPatternArr;
	}

	public int getSessAttrLogPatternMaxLength() {
		return sessAttrLogPatternMaxLength;
	}

	public String[] getReqParamLogPatternArr() {
		return reqParamLogPatternArr;
	}

	public int getReqParamLogPatternMaxLength() {
		return reqParamLogPatternMaxLength;
	}

	public int getUserTracerStartStop() {
		return userTracerStartStop;
	}

	public Map<String, Boolean> getRemoveSessionAttrKeyMap() {
		return removeSessionAttrKeyMap;
	}

	public String getUserIdKey() {
		return userIdKey;
	}

	/**
	 * The only setter that derives a second field: each call recomputes userIdKeyArr from the new
	 * key through CommonUtil.getSplitStringArr.
	 */
	public void setUserIdKey(String userIdKey) {
		this.userIdKey = userIdKey;
		this.userIdKeyArr = CommonUtil.getSplitStringArr(userIdKey);
	}

	public String getServiceName() {
		return serviceName;
	}

	public String[] getUserIdKeyArr() {
		return userIdKeyArr;
	}

	public String getUserIdObjectKey() {
		return userIdObjectKey;
	}

	public void setUserIdObjectKey(String userIdObjectKey) {
		this.userIdObjectKey = userIdObjectKey;
	}

	public String getDefaultPropertiesPath() {
		return defaultPropertiesPath;
	}

	public void setDefaultPropertiesPath(String defaultPropertiesPath) {
		this.defaultPropertiesPath = defaultPropertiesPath;
	}

	public SugarloafProperties getSp() {
		return sp;
	}

	public long getTimeoutCheckPeriod() {
		return timeoutCheckPeriod;
	}

	public long getTimeout() {
		return timeout;
	}

	public int getUseUindexMap() {
		return useUindexMap;
	}

	public int getUseBind() {
		return useBind;
	}
	
	public int getLimitTempInputQuery() {
		return limitTempInputQuery;
	}

	public int getUseSessionAttributeReplace() {
		return useSessionAttributeReplace;
	}

	public String getResultSetEncoding() {
		return resultSetEncoding;
	}

	public void setResultSetEncoding(String resultSetEncoding) {
		this.resultSetEncoding = resultSetEncoding;
	}

	public int getLoggingType() {
        return loggingType;
    }

	public String getLoginUrl() {
		return loginUrl;
	}

	public String getUserIdParamNm() {
		return userIdParamNm;
	}

	public String getUserIpParamNm() {
		return userIpParamNm;
	}

	public int getQueryWaitTime() {
		return queryWaitTime;
	}

	public void setQueryWaitTime(int queryWaitTime) {
		this.queryWaitTime = queryWaitTime;
	}

	public int getUseSendDmlCount() {
		return useSendDmlCount;
	}

	public void setUseSendDmlCount(int useSendDmlCount) {
		this.useSendDmlCount = useSendDmlCount;
	}

	public int getShowJdbcInfo() {
		return showJdbcInfo;
	}

	public void setShowJdbcInfo(int showJdbcInfo) {
		this.showJdbcInfo = showJdbcInfo;
	}
	
	/**
	 * Does nothing in the base class and is separate from getShowJdbcInfo, which only reads the
	 * flag.
	 */
	public void showJdbcInfo() {
		return;
	}
	
	public int getShowSessionInfo() {
		return showSessionInfo;
	}

	public void setShowSessionInfo(int showSessionInfo) {
		this.showSessionInfo = showSessionInfo;
	}

	public String getUserIdToFind() {
		return userIdToFind;
	}
	
	public void setUserIdToFind(String userIdToFind) {
		this.userIdToFind = userIdToFind;
	}
	
}
