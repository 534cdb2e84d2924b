/*
 * Holds the list of configuration property keys, each shown with a descriptive label and an int
 * flag. The entries are built once into a public static array, which the package-private getValues
 * also returns. Each item offers getters and setters for its three fields, so a change made
 * through them is seen by every reader of the array. The engAccessIp key is the one ServletEngMain
 * reads from a reloaded properties file to decide page access.
 */
package com.valrabex.sugarloaf.engineer;

public class EnumPropInfo {

	/**
	 * Forty-seven entries. isFirst is 1 for eight of them, starting with the first entry, and 0
	 * for the rest. Labels spell out the accepted codes where a property takes one, such as 0 to 5
	 * for sessionMethod or 0 to 4 for loggingLevel, plus some default values.
	 */
	public static EnumPropInfoItem[] values = new EnumPropInfoItem[] {
		new EnumPropInfoItem("userTracerStart", "AGENT START/STOP (0:Stop, 1:Start)", 1),
		new EnumPropInfoItem("dbsaferLogger", "DBSAFER IP", 1),
		new EnumPropInfoItem("dbsaferLoggerPort", "DBSAFER SERVICE PORT", 0),
		new EnumPropInfoItem("protocol", "PROTOCOL (V105, V106)", 0),
		new EnumPropInfoItem("serviceIndex", "DBSAFER SERVICE INDEX", 1),
		new EnumPropInfoItem("serviceIp", "WAS(DB) IP", 0),
		new EnumPropInfoItem("servicePort", "WAS(DB) PORT", 0),
		new EnumPropInfoItem("sessionMethod", "SESSION TYPE (0:String, 1:Object, 2:Spring security, 3:Map, 4:Request parameter, 5:Object Search)", 1),
		new EnumPropInfoItem("userObject", "SESSION OBJECT (Use when session type is Object or Map)", 0),
		new EnumPropInfoItem("userSessionId", "SESSION ID (If session type is Spring security, use 'SPRING_SECURITY_CONTEXT')", 0),
		new EnumPropInfoItem("userSessionName", "USER LOGIN NAME", 0),
		new EnumPropInfoItem("getPropertiesReloadTime", "PROPERTIES RELOAD TIME (Default:60 sec)", 1),
		new EnumPropInfoItem("serviceName", "CONTEXT NAME", 0),
		new EnumPropInfoItem("useSessionAttributeReplace", "ENABLE OR DISABLE SESSION PROPERTY OVERRIDE, DEFAULT 0 (0:Not use, 1:Use)", 0),
		new EnumPropInfoItem("useAutoLogout", "LOGOUT WHEN FORCED SERVER TERMINATION OR INTERNAL SESSION TIMEOUT (0:Not use, 1:Use)", 0),
		new EnumPropInfoItem("timeout", "TIMEOUT (Default:10800 sec (=3 hours))", 0),
		new EnumPropInfoItem("timeoutCheckPeriod", "TIMEOUT CHECK (Default:600 sec (=10 min))", 0),
		new EnumPropInfoItem("limitTempInputQuery", "LIMIT THE NUMBER OF QUERIES (Default:5000)", 0),
		new EnumPropInfoItem("useUindexMap", "SAVE UINDEX KEY SOLUTION (0:use session attrbute, 1:use userTracer Map)", 0),
		new EnumPropInfoItem("loggingType", "USER IDENTIFICATION TYPE (0:Session, 1:Ip, 2:Parameter, 3:Login url)", 0),
		new EnumPropInfoItem("userIdParamNm", "USER ID OF PARAMETER", 0),
		new EnumPropInfoItem("userIpParamNm", "USER IP OF PARAMETER", 0),
		new EnumPropInfoItem("loginUrl", "LOGIN URL", 0),
		new EnumPropInfoItem("useServerURL", "SERVER URL (0:Not use, 1:Use)", 1),
		new EnumPropInfoItem("useServerHOST", "SERVER HOST (0:Not use, 1:Use)", 0),
		new EnumPropInfoItem("useServerPORT", "SERVER PORT (0:Not use, 1:Use)", 0),
		new EnumPropInfoItem("sessAttrLogPattern", "SESSION ATTRIBUTE (*:All)", 0),
		new EnumPropInfoItem("sessAttrLogPatternMaxLength", "SESSION ATTRIBUTE MAX LENGTH", 0),
		new EnumPropInfoItem("reqParamLogPattern", "REQUEST PARAMETER (*:All)", 0),
		new EnumPropInfoItem("reqParamLogPatternMaxLength", "REQUEST PARAMETER MAX LENGTH", 0),
		new EnumPropInfoItem("userProperties", "CONTAINER NAME", 0),
		new EnumPropInfoItem("customQueryPartition", "CUSTOM QUERY PARTITION", 0),
		new EnumPropInfoItem("dbsaferAccessAccount", "ACCESS ACCOUNT (Default:User Tracer, Security account:[:sno:])", 0),
		new EnumPropInfoItem("queryWaitTime", "QUERY WAIT TIME", 0),
		new EnumPropInfoItem("useBind", "BIND VARIABLE (0:Not use, 1:Use)", 1),
		new EnumPropInfoItem("useResult", "RESULT VALUE (0:Not use, 1:Use)", 0),
		new EnumPropInfoItem("resultStrMaxLen", "RESULT VALUE MAX LENGTH IN ONE ROW (0:Disable)", 0),
		new EnumPropInfoItem("maxResultRows", "MAX RESULT ROWS (0:Disable)", 0),
		new EnumPropInfoItem("resultSetEncoding", "RESULT VALUE ENCODING", 0),
		new EnumPropInfoItem("useSendDmlCount", "SEND DML COUNT TO INFOSAFER (0:Not use, 1:Use)", 0),
		new EnumPropInfoItem("logtype", "LOG TYPE (0:None, 1:Udp, 2:Log4j, 3:Console)", 1),
		new EnumPropInfoItem("loggingLevel", "LOG LEVEL (0:None, 1:Info, 2:Warn, 3:Error, 4:Debug)", 0),
		new EnumPropInfoItem("loggingEncoding", "LOG DATA ENCODING", 0),
		new EnumPropInfoItem("showJdbcInfo", "JDBC INFO (0:Not use, 1:Use)", 0),
		new EnumPropInfoItem("showSessionInfo", "SESSION INFO (0:Not use, 1:Use)", 0),
		new EnumPropInfoItem("engAccessIp", "ENGINEER PAGE ACCESABLE IP (*:All)", 0),
		new EnumPropInfoItem("trustedProxyIp", "PROXY IP WHOSE X-FORWARDED-FOR IS TRUSTED (Default: none)", 0)
	};

	/**
	 * Package-private, unlike the public field it returns. It hands back the same array, not a
	 * copy, so changes to entries are visible here too.
	 */
	static EnumPropInfoItem[] getValues() {
		return values;
	}

	/**
	 * One row of the table: key, label text and the isFirst flag. The flag's field default of 0 is
	 * always overwritten by the constructor, and the setters let any holder of an entry change it
	 * in place for every later reader.
	 */
	public static class EnumPropInfoItem {

		public String propName;
		public String propComment;
		public int isFirst = 0;

		public EnumPropInfoItem(String propName, String propComment, int isFirst) {
			super();
			this.propName = propName;
			this.propComment = propComment;
			this.isFirst = isFirst;
		}

		public String getPropName() {
			return propName;
		}

		public void setPropName(String propName) {
			this.propName = propName;
		}

		public String getPropComment() {
			return propComment;
		}

		public void setPropComment(String propComment) {
			this.propComment = propComment;
		}

		public int getIsFirst() {
			return isFirst;
		}

		public void setIsFirst(int isFirst) {
			this.isFirst = isFirst;
		}
	}
}
