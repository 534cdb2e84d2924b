/*
 * Gathers the library's shared fixed values: property key names, defaults that ConfigBase copies
 * into its fields, session lookup modes, size and timing limits, column type codes held as
 * strings, and the set of logger protocol versions. The only values produced at class
 * initialisation rather than written as literals are the byte form of the completion message and
 * the LOGGER_VERSION instances. Primitive and String constants are compile-time constants that
 * javac inlines into the classes using them, so changing a value requires rebuilding those classes
 * as well.
 */
package com.valrabex.sugarloaf;

public class Constant {
	/**
	 * Same text that ConfigBase.getPropertiesName passes to System.getProperty.
	 */
	public static final String PROPERTIES_NAME = "userTracer.properties"; 
	/**
	 * The PROP_ and PORP_ values are key names, not settings, so their text must match the keys
	 * present in the properties source exactly.
	 */
	public static final String PROP_DBSAFER_LOGGER = "dbsaferLogger";
	public static final String PROP_DBSAFER_LOGGER_PORT = "dbsaferLoggerPort";
	public static final String PROP_SERVICE_INDEX = "serviceIndex";
	public static final String PROP_SERVICE_IP = "serviceIp";
	public static final String PROP_SERVICE_PORT = "servicePort";
	public static final String PROP_LOGGING_ENCODING = "loggingEncoding";
	public static final String PROP_LOGGING_LEVEL = "loggingLevel";
	public static final String PROP_DEBUG = "debug";
	public static final String PROP_USER_SESSION_ID = "userSessionId";
	public static final String PROP_USER_SESSION_NAME = "userSessionName";
	public static final String PROP_USER_OBJECT = "userObject";
	public static final String PROP_SPRING_SECURITY_CONTEXT_NAME = "springSecurityContextName";
	public static final String PROP_SESSION_METHOD = "sessionMethod";
	public static final String PROP_PROTOCOL = "protocol";
	public static final String PROP_LOG_TYPE = "logtype";
	public static final String PROP_USER_PROPERTIES = "userProperties";
	public static final String PROP_CINDEX_TYPE = "cIndexType";
	public static final String PROP_RESULT = "useResult";
    public static final String PROP_RESULT_STRING_MAX_LENGTH = "resultStrMaxLen";
    public static final String PROP_MAX_RESULT_ROWS = "maxResultRows";
    public static final String PROP_AUTO_LOGOUT = "useAutoLogout";
    public static final String PROP_CUSTOM_QUERY_PARTITION = "customQueryPartition";
    public static final String PROP_LOGVALUE_SERVER_ACCOUNT = "dbsaferAccessAccount";
	public static final String PROP_USE_SERVER_URL = "useServerURL";
	public static final String PROP_USE_SERVER_PORT = "useServerPORT";
	public static final String PROP_USE_SERVER_HOST = "useServerHOST";
	public static final String PROP_SERVICE_NAME = "serviceName";
	public static final String PROP_LOGGING_TYPE = "loggingType";
	public static final String PORP_LOGIN_URL = "loginUrl";
	public static final String PORP_USER_ID_PARAM_NAME = "userIdParamNm";
	public static final String PORP_USER_IP_PARAM_NAME = "userIpParamNm";
	public static final String PROTOCOL_V105 = "V105";
	public static final String HEADER_X_FORWARDED_FOR = "X-FORWARDED-FOR";

	/**
	 * DBSAFER_LOGGER is ConfigBase's default logger host, paired with DEFAULT_LOGGER_PORT as its
	 * default port.
	 */
	public static final String DBSAFER_LOGGER = "127.0.0.1";
	public static final int SERVER_INDEX = 1;
	public static final String SERVER_IP = "127.0.0.1";
	public static final int SERVER_PORT = 3306;

	public static final String LOGGING_ENCODING = "EUC-KR";
	public static final String PROP_QUERY_WAIT_TIME = "queryWaitTime";
	public static final String PROP_USE_SEND_DML_COUNT = "useSendDmlCount";
	public static final String PROP_SHOW_JDBC_INFO = "showJdbcInfo";
	public static final String PROP_SHOW_SESSION_INFO = "showSessionInfo";
	public static final String PROP_USER_ID_TO_FIND = "userIdToFind";

	/**
	 * LOGGING_LEVEL is the default and equals LOGGING_LEVEL_INFO; LOGGING_LEVEL_NONE is 0, below
	 * every named level.
	 */
	public static final int LOGGING_LEVEL = 1;
	public static final int LOGGING_LEVEL_INFO = 1;
	public static final int LOGGING_LEVEL_WARN = 2;
	public static final int LOGGING_LEVEL_ERROR = 3;
	public static final int LOGGING_LEVEL_DEBUG = 4;
	
	public static final int LOGGING_LEVEL_NONE = 0;
	public static final String DEBUG_NO = "1";
	public static final String DEBUG_OFF = "0";
	public static final String USER_SESSION_ID = "sessionId";
	public static final String USER_SESSION_NAME = "userName";
	public static final String SPRING_SECURITY_CONTEXT_NAME = "";
	public static final String USER_OBJECT = "";
	public static final int SESSION_METHOD = 0;

	public static final String CINDEX = "USER_TRACER_CIDNEX";
	public static final String UINDEX = "USER_TRACER_UINDEX";
	public static final String USER_TRACER_USER_IP = "USER_TRACER_USER_IP";
	public static final String USER_TRACER_USER_ID = "USER_TRACER_USER_ID";
	public static final String USER_TRACER_SERVICENAME = "USER_TRACER_SERVICENAME";

	/**
	 * Session lookup modes are plain ints with gaps, 0 to 5 and then 100 and 300, so code over
	 * them cannot assume a contiguous range.
	 */
	public static final int SESSION_BY_STRING = 0;
	public static final int SESSION_BY_OBJECT = 1;	
	public static final int SESSION_BY_SPRING_SECURITY = 2;
	public static final int SESSION_BY_MAP = 3;
	public static final int REQUEST_BY_STRING = 4;
	public static final int SESSION_BY_OBJECT_SEARCH = 5;
	public static final int SESSION_BY_NO_SESS = 100;
	
	public static final int SESSION_CUSTOM = 300;

	/**
	 * These evaluate to 600 and 10800, and both are long, so expressions mixing them with int
	 * values are computed in long.
	 */
	public static final long TIMEOUT_CHECK_PERIOD = 10 * 60;
	public static final long SESSION_TIMEOUT =  3*60*60;

	public static final long GET_QUERY_CHECK_PERIOD = 1000;
	public static final int LIMIT_TEMP_INPUT_QUERY = 5000;

	public static final int NOT_USE = 0;
    public static final int USE = 1;

	/**
	 * ADD_UINDEX_COUNT, 10^10, is one tenth of MAX_UINDEX; both need the L suffix because they
	 * exceed Integer.MAX_VALUE.
	 */
	public static final long ADD_UINDEX_COUNT = 10000000000L;
	// 500 X 200,000,000
	public static final long MAX_UINDEX = 100000000000L;

	public static final String DEFAULT_CONFIG_CLASS = "com.valrabex.sugarloaf.Config";

	public static final String REQUEST_ATTR_NAME_RESOURCENAME = "SUGARLOAF_RESOURCENAME";
	public static final String DEFAULT_DBSAFER_LOGGER_IP = "127.0.0.1";
	public static final int DEFAULT_LOGGER_PORT = 3120;

	public static final int RELAY_SERVER_PORT = 3138;
	
	/**
	 * The private constructor means the seven instances Constant creates near its end are the only
	 * ones, which lets ConfigBase compare versions with ==; equals is not overridden, and toString
	 * gives the name for messages.
	 */
	public static class LOGGER_VERSION {
        private String name;

        private LOGGER_VERSION(String name) {
            this.name = name;
        }

        public String toString() {
            return name;
        }

    }
	

	public static final String LOG_MSG_RUN_COMPLETED2 = "Run complete.";
	/**
	 * Bytes of the completion text in the platform default charset; the text is ASCII, so it
	 * encodes the same under any ASCII-compatible default.
	 */
	public static final byte[] LOG_MSG_RUN_COMPLETED = LOG_MSG_RUN_COMPLETED2.getBytes();
	
	public static final String LOG_MSG_APP_NAME = "USER TRACER";
	public static final int MAX_QUEUE_DATA = 10000;

    /**
     * 1000 * 15 evaluates to 15000 here, and 1000 * 3 below evaluates to 3000.
     */
    public static final long MAX_CLEANUP_TIMEOUT = 1000 * 15;

    public static final int UDP_LOGGER_PORT = 7796;

	public static final int SOCKET_TIME_OUT = 1000 * 3;

	
	/**
	 * ConfigBase initialises its four logvalue fields from these values.
	 */
	public static final int DEFAULT_LOGVALUE_SERVICE_INDEX = 9999;	
	public static final String DEFAULT_LOGVALUE_SERVER_IP = "0.0.0.0";
	public static final int DEFAULT_LOGVALUE_SERVER_PORT = 9999;
	public static final String DEFAULT_LOGVALUE_SERVER_ACCOUNT = "User Tracer";
	
	/**
	 * Package-private, so visible only inside com.valrabex.sugarloaf; the MIN value lies below the
	 * base.
	 */
	static final int NULLABLE_QUERY_LOG_BASE = -20000000;
	static final int NULLABLE_QUERY_LOG_BASE_MIN = -137483636;

    public static final String DUMMY_USER_IP = "127.0.0.1";
    /**
     * The id that ConfigBase.getSession gives a query without a user when saveNoLoginQuery is on.
     */
    public static final String DUMMY_USER_ID = "UNKNOWN";
    
	public static final int MAX_BINDVALUE_LENGTH = 256;
	/**
	 * Column type codes kept as decimal strings, many equal to java.sql.Types values, e.g. "2004"
	 * is BLOB, "-2" BINARY and "-8" ROWID; a caller holding an int code has to compare its string
	 * form.
	 */
	public static final String ORACLE_MEDIA = "2003";	
	public static final String ORACLE_GRAPHIC = "1";
	public static final String ORACLE_BFILE = "-13";
	public static final String ORACLE_BLOB = "2004";
	public static final String ORACLE_CLOB = "2005";
	public static final String BINARY = "-2";
	public static final String VARBINARY = "-3";
	public static final String LONGVARBINARY = "-4";
	public static final String ORACLE_SQLXML = "2009";	
	public static final String ORACLE_NCLOB = "2011";

	public static final String ORACLE_DATALINK = "70";
	public static final String ORACLE_JAVAOBJECT = "2000";

	public static final String ORACLE_CLOB2  = "-103";
	public static final String ORACLE_CLOB3  = "-101";
	public static final String ORACLE_CLOB4  = "-102";
	public static final String ORACLE_CLOB5  = "1111";

	public static final String ROWID = "-8";
	/**
	 * Read as Java escapes: QUERY_RESULT_START is a backslash followed by c,
	 * QUERY_RESULT_BACKSLASH is two backslash characters, and the separator is a tab.
	 */
	public static final String QUERY_RESULT_START = "\\c";
	public static final String QUERY_RESULT_SEPARATOR = "\t";
	public static final String QUERY_RESULT_NEWLINE = "\n";
	public static final String QUERY_RESULT_BACKSLASH = "\\\\";
	
	public static final String META_NAME = "name";
	public static final String META_TYPE = "type";
	
	public static final int LOGOUT_SEND_WAIT_TIME = 2000;
	
	/**
	 * Created during class initialisation; ConfigBase's default loggerVersion is V105.
	 */
	public static final LOGGER_VERSION DBG = new LOGGER_VERSION("DBG");
	public static final LOGGER_VERSION V9 = new LOGGER_VERSION("V9");
	public static final LOGGER_VERSION V103 = new LOGGER_VERSION("V103");
	public static final LOGGER_VERSION V105 = new LOGGER_VERSION("V105");
	public static final LOGGER_VERSION V106 = new LOGGER_VERSION("V106");
	public static final LOGGER_VERSION V105W = new LOGGER_VERSION("V105W");
	public static final LOGGER_VERSION V105_WASFP = new LOGGER_VERSION("V105_WASFP");

	public static final boolean QUERY_TYPE_LOGOUT = true;
	
	public static final String INSERT_SNO_IN_ACCESS_ACCOUNT = "[:sno:]";
	
	/**
	 * URL_TYPE, 0x3, equals IP_TYPE | PARAM_TYPE, so these values cannot be told apart if combined
	 * as bit flags.
	 */
	public static final int IP_TYPE = 0x1;
	public static final int PARAM_TYPE = 0x2;
	public static final int URL_TYPE = 0x3;
	public static final int USER_ID_SEARCH_DEPTH = 0x3;
}
