/*
 * Loads filter settings from a properties source into the fields inherited from ConfigBase, then
 * uses them to identify the user of each request. init() or init(String) builds
 * SugarloafProperties and hands it to loadConfig. That must happen before getAccountId, which
 * picks a SessionGetter by the stored sessionMethod and returns null while sp is unset. loadConfig
 * also sets the Logger writer type and print level. The static helpers getFileName and isPatched
 * let showJdbcInfo report, for each JDBC class listed in EnumJdbcClass, where it was loaded from
 * and whether it declares the marker field.
 */
package com.valrabex.sugarloaf;

import com.valrabex.sugarloaf.engineer.EnumJdbcClass;
import com.valrabex.sugarloaf.util.CommonUtil;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * @see com.valrabex.sugarloaf.Config
 */
public class ConfigBaseProp extends ConfigBase {
    /**
     * Property key read raw from sp on each getEngAccessIp call rather than copied into a field by
     * loadConfig.
     */
    public static final String ENG_ACCESS_IP = "engAccessIp";
    public static final String PROP_SESS_ATTR_LOG_PATTERN = "sessAttrLogPattern";
    public static final String PROP_SESS_ATTR_LOG_PATTERN_MAX_LENGTH = "sessAttrLogPatternMaxLength";
    public static final String PROP_REQ_PARAM_LOG_PATTERN = "reqParamLogPattern";
    public static final String PROP_REQ_PARAM_LOG_PATTERN_MAX_LENGTH = "reqParamLogPatternMaxLength";
    /**
     * Default for both sessAttrLogPatternMaxLength and reqParamLogPatternMaxLength when their
     * properties give no value.
     */
    public static final int DFT_VALUE_LOG_LIMIT = 50;
    public static final String PROP_USER_TRACER_START = "userTracerStart";
    public static final String PROP_USER_TRACER_GET_PROPERTIES_TIME = "getPropertiesReloadTime";
    /**
     * Default reload time, also substituted in loadConfig when the property is set to 0.
     */
    public static final int DFT_VALUE_RELOAD_TIME = 60;
    public static final String PROP_TIMEOUT_CHECK_PERIOD = "timeoutCheckPeriod";
    public static final String PROP_TIMEOUT = "timeout";
    public static final String PROP_USE_UIDNEX_MAP = "useUindexMap";
    public static final String PROP_USE_BIND = "useBind";
    public static final String PROP_LIMIT_TEMP_INPUT_QUERY = "limitTempInputQuery";
    public static final String PROP_USE_SESSION_ATTRIBUTE_REPLACE = "useSessionAttributeReplace";
    public static final String PROP_RESULT_SET_ENCODING = "resultSetEncoding";
    /**
     * Session attribute name read by getAccountName; defaults to userName and is reset to it when
     * loadConfig fails.
     */
    private String userSessNm;
    /**
     * Selects how getAccountId finds the user id; set by loadConfig and overridable through
     * setSessionMethod.
     */
    private int sessionMethod;
    /**
     * Loader passed to SugarloafProperties by init(); init(String) passes null instead.
     */
    protected ClassLoader cl;

    public ConfigBaseProp(ClassLoader cl) {
        this.cl = cl;
    }

    /**
     * Loads the properties named by getPropertiesName with the constructor's class loader. A
     * failing load is only logged, and when sp is still null loadConfig is skipped, so no setting
     * changes.
     */
    public void init() {
        try {
            sp = new SugarloafProperties(getPropertiesName(), cl);

        } catch (IOException e) {
            Logger.error(e.getMessage());
        }

        if (null == sp) {
            return;
        }

        loadConfig(sp);
    }

    /**
     * Same flow as init(), but the caller supplies the properties name and no class loader is
     * passed.
     */
    public void init(String propName) {
        try {
            sp = new SugarloafProperties(propName, null);

        } catch (IOException e) {
            Logger.error(e.getMessage());
        }

        if (null == sp) {
            return;
        }

        loadConfig(sp);
    }

    /**
     * Copies each setting from sp into a field, using a default where the property is missing. An
     * exception stops the copy partway. The catch then resets logging and the server fields to
     * fixed defaults. Fields assigned before the failure keep their new values, and fields after
     * it keep their previous ones.
     */
    protected void loadConfig(SugarloafProperties sp) {
        try {
            // 서버 설정
            // dbsafer internal server ip
            this.dbsaferLogger = CommonUtil.null2str(sp.getProperty("dbsaferLogger"), "127.0.0.1");

            // Logger target version for sugarloaf (default : V105, debug=1 overrides it)
            String protocolCode = CommonUtil.null2str(sp.getProperty("protocol"), "V105");
            // Only these six protocol names are recognised. Any other value leaves loggerVersion
            // as it was, and debug=1 below overrides whatever was chosen here.
            if (Constant.V9.toString().equals(protocolCode)) {
                this.loggerVersion = Constant.V9;
            } else if (Constant.V103.toString().equals(protocolCode)) {
                this.loggerVersion = Constant.V103;
            } else if (Constant.V105.toString().equals(protocolCode)) {
                this.loggerVersion = Constant.V105;
            } else if (Constant.V106.toString().equals(protocolCode)) {
                this.loggerVersion = Constant.V106;
            } else if (Constant.V105W.toString().equals(protocolCode)) {
				this.loggerVersion = Constant.V105W;
			} else if (Constant.V105_WASFP.toString().equals(protocolCode)) {
			    this.loggerVersion = Constant.V105_WASFP;
            }

            if ("1".equals(CommonUtil.null2str(sp.getProperty("debug"), "0"))) {
                this.loggerVersion = Constant.DBG;
            }

            // dbsafer internal server port
            if (this.loggerVersion.equals(Constant.V106)) {
                // The logger port is configurable only under V106; every other version, including
                // DBG, uses DEFAULT_LOGGER_PORT.
                this.dbsaferLoggerPort = CommonUtil.str2int(sp.getProperty("dbsaferLoggerPort"), Constant.DEFAULT_LOGGER_PORT);
            } else {
                this.dbsaferLoggerPort = Constant.DEFAULT_LOGGER_PORT;
            }

            // service index (starts from 1, default : 1)
            this.logvalueServiceIndex = CommonUtil.str2int(sp.getProperty("serviceIndex"), Constant.SERVER_INDEX);

            // service ip(or url) and port
            this.logvalueServerIp = CommonUtil.null2str(sp.getProperty("serviceIp"), "127.0.0.1");
            this.logvalueServerPort = CommonUtil.str2int(sp.getProperty("servicePort"), Constant.SERVER_PORT);

            // which to remove from session attribute, sessionId or object
            if( Constant.SESSION_BY_STRING == CommonUtil.str2int(sp.getProperty("sessionMethod"), Constant.SESSION_METHOD))
                this.removeSessionAttrKey = CommonUtil.null2str(
                sp.getProperty("userSessionId"),
                "sessionId");
            else this.removeSessionAttrKey = CommonUtil.null2str(
            sp.getProperty("userObject"),
            "sessionId");
            // The key comes from userSessionId when sessionMethod is SESSION_BY_STRING and from
            // userObject otherwise, both defaulting to sessionId, and is then turned into a map by
            // getSplitStringToMap.
            this.removeSessionAttrKeyMap = CommonUtil.getSplitStringToMap(this.removeSessionAttrKey);
            // userIdKey is always read from userSessionId, whatever the session method. Each
            // getter reads it differently: SessionGetterByMap walks it as a dotted map path, while
            // SessionGetterByNoSess returns it as the id itself.
            this.userIdKey = CommonUtil.null2str(sp.getProperty("userSessionId"), "sessionId");

            this.userIdKeyArr = CommonUtil.getSplitStringArr(this.userIdKey);
            this.userIdObjectKey = CommonUtil.null2str(sp.getProperty("userObject"), "");

            // sugarloaf logging encoding (ex. EUC-KR or UTF-8, default : EUC-KR)
            this.loggingEncoding = CommonUtil.null2str(sp.getProperty("loggingEncoding"), "EUC-KR");

            // additional service name
            this.serviceName = CommonUtil.null2str(sp.getProperty("serviceName"), "");
            this.userProperties = CommonUtil.null2str(sp.getProperty("userProperties"), "");
            if (!"".equals(userProperties)) {
                // userProperties names a JVM system property; that property's value, null when
                // unset, is stored in userPropertiesData.
                this.userPropertiesData = System.getProperty(userProperties);
            }

            // customized logging type
            this.loggingType = CommonUtil.str2int(sp.getProperty("loggingType"), 0);

            this.loginUrl = CommonUtil.null2str(sp.getProperty("loginUrl"), "");
            this.userIdParamNm = CommonUtil
                    .null2str(sp.getProperty("userIdParamNm"), "userId");
            this.userIpParamNm = CommonUtil
                    .null2str(sp.getProperty("userIpParamNm"), "userIp");

            // log target option (0-3, default : 0)
            switch (CommonUtil.str2int(sp.getProperty("logtype"), 0)) {
                // A logtype value matching none of these constants leaves the Logger writer type
                // unchanged.
                case Logger.WRITER_TYPE_NONE:
                    Logger.setLogWriterType(Logger.WRITER_TYPE_NONE);
                    break;
                case Logger.WRITER_TYPE_UDP:
                    Logger.setLogWriterType(Logger.WRITER_TYPE_UDP);
                    break;
                case Logger.WRITER_TYPE_LOG4J:
                    Logger.setLogWriterType(Logger.WRITER_TYPE_LOG4J);
                    break;
                case Logger.WRITER_TYPE_CONSOLE:
                    Logger.setLogWriterType(Logger.WRITER_TYPE_CONSOLE);
                    break;
            }

            // set the minimum level to print messages in logger, 0 disables printing
            switch (CommonUtil.str2int(sp.getProperty("loggingLevel"), Constant.LOGGING_LEVEL)) {
                case Constant.LOGGING_LEVEL_NONE:
                    Logger.setLogPrintLevel(Logger.LEVEL_NONE);
                    break;
                case Constant.LOGGING_LEVEL_INFO:
                    Logger.setLogPrintLevel(Logger.LEVEL_INFO);
                    break;
                case Constant.LOGGING_LEVEL_WARN:
                    Logger.setLogPrintLevel(Logger.LEVEL_WARN);
                    break;
                case Constant.LOGGING_LEVEL_ERROR:
                    Logger.setLogPrintLevel(Logger.LEVEL_ERROR);
                    break;
                case Constant.LOGGING_LEVEL_DEBUG:
                    Logger.setLogPrintLevel(Logger.LEVEL_DEBUG);
                    break;
                // Unlike logtype, an unrecognised level falls back to INFO.
                default : Logger.setLogPrintLevel(Logger.LEVEL_INFO);
                    break;
            }

            this.userSessNm = CommonUtil.null2str(sp.getProperty("userSessionName"), "userName");
            // sessionMethod is read a second time with the same property and default, so the
            // removal key chosen above agrees with the stored method.
            this.sessionMethod = CommonUtil.str2int(sp.getProperty("sessionMethod"), Constant.SESSION_METHOD);
            if (this.loggerVersion.equals(Constant.V106)) {
                // cIndexType, like the logger port, is read only under V106 and forced to 0
                // otherwise.
                this.cIndexType = CommonUtil.str2int(sp.getProperty("cIndexType"), 0);
            } else {
                this.cIndexType = 0;
            }
            this.useResult = CommonUtil.str2int(sp.getProperty("useResult"), 0);
            this.resultStrMaxLen = CommonUtil.str2int(sp.getProperty("resultStrMaxLen"), 0);
            this.maxResultRows = CommonUtil.str2int(sp.getProperty("maxResultRows"), 0);
            this.useAutoLogout = CommonUtil.str2int(sp.getProperty("useAutoLogout"), 0);
            this.customQueryPartition = CommonUtil.null2str(sp.getProperty("customQueryPartition"), "");
            this.logvalueServerAccount = CommonUtil.null2str(sp.getProperty("dbsaferAccessAccount"), "User Tracer");

            this.useServerURL =
                CommonUtil.str2int(sp.getProperty("useServerURL"), 0);
            this.useServerPORT =
                CommonUtil.str2int(sp.getProperty("useServerPORT"), 0);
            this.useServerHOST =
                CommonUtil.str2int(sp.getProperty("useServerHOST"), 0);

            String attrPattern;
            // Session attribute patterns default to an empty string, while request parameter
            // patterns below default to *.
            attrPattern = CommonUtil.null2str(sp.getProperty(PROP_SESS_ATTR_LOG_PATTERN), "");
            this.sessAttrLogPatternMaxLength = CommonUtil.str2int(sp.getProperty(PROP_SESS_ATTR_LOG_PATTERN_MAX_LENGTH),
                    DFT_VALUE_LOG_LIMIT);
            this.sessAttrLogPatternArr = CommonUtil.getSplitStringArr(attrPattern);

            attrPattern = CommonUtil.null2str(sp.getProperty(PROP_REQ_PARAM_LOG_PATTERN), "*");

            this.reqParamLogPatternMaxLength = CommonUtil.str2int(sp.getProperty(PROP_REQ_PARAM_LOG_PATTERN_MAX_LENGTH),
                    DFT_VALUE_LOG_LIMIT);
            this.reqParamLogPatternArr = CommonUtil.getSplitStringArr(attrPattern);

            this.userTracerStartStop = CommonUtil.str2int(sp.getProperty(PROP_USER_TRACER_START), 1);
            this.getPropertiesReloadTime = CommonUtil.str2int(sp.getProperty(PROP_USER_TRACER_GET_PROPERTIES_TIME), DFT_VALUE_RELOAD_TIME);
            // Both periods are given in seconds and stored in milliseconds, so timeout=1800
            // becomes 1,800,000.
            this.timeoutCheckPeriod = CommonUtil.strToLong(sp.getProperty(PROP_TIMEOUT_CHECK_PERIOD), Constant.TIMEOUT_CHECK_PERIOD)*1000L;
            this.timeout = CommonUtil.strToLong(sp.getProperty(PROP_TIMEOUT), Constant.SESSION_TIMEOUT)*1000L;
            this.useUindexMap = CommonUtil.str2int(sp.getProperty(PROP_USE_UIDNEX_MAP), 0);
            this.useBind = CommonUtil.str2int(sp.getProperty(PROP_USE_BIND), 1);
            this.limitTempInputQuery = CommonUtil.str2int(sp.getProperty(PROP_LIMIT_TEMP_INPUT_QUERY), Constant.LIMIT_TEMP_INPUT_QUERY);
            this.useSessionAttributeReplace = CommonUtil.str2int(sp.getProperty(PROP_USE_SESSION_ATTRIBUTE_REPLACE), 0);
            this.resultSetEncoding = CommonUtil.null2str(sp.getProperty(PROP_RESULT_SET_ENCODING), "");
            // A reload time of 0 is replaced by 60; negative values are kept as given.
            if(0 == this.getPropertiesReloadTime )
                this.getPropertiesReloadTime = DFT_VALUE_RELOAD_TIME;
            // Given in seconds and stored as int milliseconds; the default 1 gives 1000.
            this.queryWaitTime = CommonUtil.str2int(sp.getProperty("queryWaitTime"), 1)*1000;
            this.useSendDmlCount = CommonUtil.str2int(sp.getProperty("useSendDmlCount"), 0);
            this.showJdbcInfo = CommonUtil.str2int(sp.getProperty("showJdbcInfo"), 0);
            this.showSessionInfo = CommonUtil.str2int(sp.getProperty("showSessionInfo"), 0);
            this.userIdToFind = CommonUtil.null2str(sp.getProperty("userIdToFind"), "");
            this.trustedProxyIpMap = CommonUtil.getSplitStringToMap(sp.getProperty("trustedProxyIp"));

        } catch (Exception e) {
            Logger.error(new StringBuffer().append("Exception : ").append(e.getMessage()).toString(), e);

            // The fallback writes to the console at INFO and switches to DBG, whatever logging was
            // configured before the exception.
            Logger.setLogWriterType(Logger.WRITER_TYPE_CONSOLE);
            Logger.setLogPrintLevel(Logger.LEVEL_INFO);
            this.loggerVersion = Constant.DBG;
            this.dbsaferLogger = "127.0.0.1";
            this.logvalueServiceIndex = Constant.SERVER_INDEX;
            this.logvalueServerIp = "127.0.0.1";
            this.logvalueServerPort = Constant.SERVER_PORT;
            this.loggingEncoding = "EUC-KR";
            this.userSessNm = "userName";
        }
    }

    /**
     * Returns the user id for the request, or null when it cannot be found. With
     * REQUEST_BY_STRING, the request parameter named userIdKey is returned untrimmed, with no
     * session needed. Every other method needs an existing session and a loaded sp.
     */
    public String getAccountId(HttpServletRequest request) {

        // Get user variable method from properties.
        Logger.debug(new StringBuffer().append("## getAccountId").toString());
        if(Constant.REQUEST_BY_STRING == this.sessionMethod) {
            return request.getParameter( this.userIdKey );
        }
        // getSession(false) never creates a session, so a request without one yields null here.
        HttpSession session = request.getSession(false);
        if (null == session) {
            Logger.warn("Session not found (ConfigBaseProp.getAccountId)");
            return null;
        }
        String userId = null;
        try {
            SessionGetter sessionGetter;
            if (null != sp) {
                // Each getter is a lazily built singleton; an unknown sessionMethod falls back to
                // the string getter.
                switch (this.sessionMethod) {
                    case Constant.SESSION_BY_STRING:
                        sessionGetter = SessionGetterByString.getInstance();
                        break;
                    case Constant.SESSION_BY_OBJECT:
                        sessionGetter = SessionGetterByObject.getInstance();
                        break;
                    case Constant.SESSION_BY_SPRING_SECURITY:
                        sessionGetter = SessionGetterBySpringSecurity.getInstance();
                        break;
                    case Constant.SESSION_BY_MAP:
                        sessionGetter = SessionGetterByMap.getInstance();
                        break;
                    case Constant.SESSION_BY_OBJECT_SEARCH:
                        sessionGetter = SessionGetterByObjectSearch.getInstance();
                        break;
                    case Constant.SESSION_BY_NO_SESS:
                        sessionGetter = SessionGetterByNoSess.getInstance();
                        break;
                    case Constant.SESSION_CUSTOM:
                        sessionGetter = SessionGetterByCustom.getInstance();
                        break;
                    default:
                        sessionGetter = SessionGetterByString.getInstance();
                }
                userId = sessionGetter.getSessionId(session, this);
            }
            if (null == userId) {
                return userId;
            } else {
                // Ids from session getters are trimmed, so " bob " is returned as "bob".
                return userId.trim();
            }
        } catch (Exception e) {
            // Any exception from a getter, such as a failed cast of the session object, is logged
            // and turned into null.
            Logger.error("Failed to catch user id (ConfigBaseProp.getAccountId)");
            return null;
        }
    }

    /**
     * Reads the session attribute named by userSessNm and returns its trimmed string form. Returns
     * null when there is no session or no such attribute, and never creates a session.
     */
    public String getAccountName(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        if (null == session) {
            return null;
        }

        Object accountName = session.getAttribute(this.userSessNm);
        if (null == accountName) {
            return null;
        } else {
            return accountName.toString().trim();
        }
    }

    /**
     * Reads from sp on each call, so the result follows the currently loaded properties; null
     * before any successful init.
     */
    public String getEngAccessIp() {
        if (this.sp == null) return null;
        return this.sp.getProperty(ENG_ACCESS_IP);
    }

    /**
     * Logs one line per JDBC class in EnumJdbcClass: its name, Y or N from isPatched, and the
     * location from getFileName.
     */
    public void showJdbcInfo() {
        String className = "-";
        Logger.info(new StringBuffer().append("## JDBC INFO").toString());

        for (EnumJdbcClass.EnumJdbcClassItem item : EnumJdbcClass.getValues()) {
            className = getFileName(item.getClassName());
            Logger.info(new StringBuffer().append("  ").append(item.getName())
                    .append(" : ")
                    .append(isPatched(item.getClassName()) ? "Y" : "N").append(" : ")
                    .append(className).toString());
        }
    }

    /**
     * Finds where a class is loaded from, via this class's resources. For com.x.Foo the resource
     * is /com/x/Foo.class, and a jar URL jar:file:/lib/a.jar!/com/x/Foo.class yields /lib/a.jar. A
     * class outside a jar keeps its full URL, and a class that is not found gives -. className
     * must not be null.
     */
    public static String getFileName(String className) {
        URL url = null;
        String returnName = null;
        if (!className.startsWith("/")) {
            className = new StringBuffer().append("/").append(className).toString();
        }
        String thisClass = new StringBuffer(className.replace('.', '/')).append(".class").toString();
        url = ConfigBaseProp.class.getResource(thisClass);
        if (null != url) {
            String tmpName = url.toString();
            tmpName = tmpName.replaceAll("jar:file:", "");
            // classes outside a jar have no "!" separator
            int sepIdx = tmpName.indexOf("!");
            returnName = sepIdx < 0 ? tmpName : tmpName.substring(0, sepIdx);
        } else {
            returnName = "-";
        }

        return returnName;
    }

    /**
     * Reports whether the named class itself declares a field called sugarloaf_step; inherited
     * fields are not checked. Class.forName loads and initializes the class, and any failure, such
     * as a missing class, gives false.
     */
    public static boolean isPatched(String className) {
        try {
            Field[] fields = Class.forName(className).getDeclaredFields();
            for (int i = 0; i < fields.length; i++) {
                if ("sugarloaf_step".equals(fields[i].getName())) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Overrides the method chosen by loadConfig until the next loadConfig call reads it from
     * properties again.
     */
    public void setSessionMethod(int sessionMethod) {
        this.sessionMethod = sessionMethod;
    }
}
