package com.valrabex.sugarloaf;

import com.valrabex.sugarloaf.logprotocol.LogProtocol;
import com.valrabex.sugarloaf.logprotocol.PacketUtil;
import com.valrabex.sugarloaf.util.CommonUtil;

import java.beans.PropertyDescriptor;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * 감사로그전송을 담당하는 쓰레드입니다.
 * <p>세션목록을 관리하며 세션로그인, 쿼리정보를 {@link AuditLogWorker#saveLog}를 통해 입력받습니다.
 * 전송하게 될 로그를 {@link JobQueue}에 입력하고 {@link AuditLogSender}를 통해 전송합니다.</p>
 */
public class AuditLogWorker extends Thread {

	/** 세션목록 */
	private Hashtable<String, Session> sessions = new Hashtable<String,Session>();

	/** 로그데이터목록 */
	private JobQueue<AuditLog> jobQueue; // producer - consumer pattern

	/** 마지막 세션타임아웃 체크 시간(밀리seconds) */
	private long lastTimeoutCheckTime = 0;

	/** 마지막 쿼리정보 체크 시간(밀리seconds) */
	private long lastGetQueryCheckTime = 0;

	/** 마지막 속성파일 체크 시간(밀리seconds) */
	private volatile long lastGetProertiesCheckTime = 0;

	/** 쓰레드중단 플래그, 기본값:false(쓰레드동작). 반드시 {@link AuditLogWorker#stopThread()}를 통해 변경이 일어나야합니다. */
	private boolean threadStopFlag;

	/** 감사로그 설정을 담당하는 클래스 */
	ConfigBase conf;

	/** 유저추적에 필요한 세션이 없는 경우 세션을 생성하는 클래스 */
	SessionCreateCallback sessionCreateCallback;

	/** 쿼리정보 목록. {@link AuditLogWorker#saveLog} 를 통해 수신한 쿼리입니다. */
	private Hashtable<Integer,QueryDTO> queryMap;

	/** 쿼리실행 후 {@link ResultSet}에 접근하기 위한 로컬변수 */
	private ThreadLocal threadLocal;

	/** 유저인덱스 목록. 유저인덱스를 재사용하기 위한 목록입니다. */
	private Map<String,String> uindexMap;

	/**
	 * 감사로그전송을 위한 쓰레드 생성자입니다.
	 *
	 * @param targetName 쓰레드명
	 * @param conf 설정을 담당하는 {@link ConfigBase} 객체
	 */
	public AuditLogWorker(String targetName, ConfigBase conf) {
		super(targetName);
		this.conf = conf;
		this.queryMap = new Hashtable<Integer,QueryDTO>();

		// job queue init
		jobQueue = new JobQueue<AuditLog>();
		jobQueue.setMaxsize(conf.getLogManagerMaxLogQueue());
		this.sessionCreateCallback = new SessionCreateCallback(this);

		this.uindexMap = new Hashtable<String,String>();
		this.threadLocal = new ThreadLocal();
	}

	/**
	 * 감사로그 전송 쓰레드를 중단시킵니다.
	 */
	public void stopThread()
	{
		this.threadStopFlag = true;
		try {
			join(Constant.MAX_CLEANUP_TIMEOUT);
		} catch (InterruptedException e) {
			Logger.error("InterruptedException - " + e.getMessage(), e);
		}

		Logger.info("USER TRACER v1.3.52 thread stopped.");
	}


	/**
	 * Parameter를 하나씩 읽어 문자열로 만듭니다.
	 *
	 * @param buf Parameter를 담는 버퍼
	 * @param paramValue Parameter 값
	 * @param maxLen Parameter 최대 길이
	 */
	private void appendParamStr(StringBuffer buf, String paramValue, int maxLen) {
		int i = 0;
		
		for (i = 0; i < paramValue.length() && i < maxLen; i++) {
			char ch = paramValue.charAt(i);
			
			if (Character.isWhitespace(ch)) {
				buf.append(' ');
			} else if (Character.isISOControl(ch)) {
				buf.append('?');
			} else if (ch == '\\') {
				buf.append("\\\\");
			} else if (ch == '&') {
				buf.append("&amp;");
			} else {
				buf.append(ch);
			}
		}
		if (i < paramValue.length()) {
			buf.append("...");
		}
	}

	/**
	 * HTTP 요청으로부터 매개변수를 적용합니다.
	 *
	 * @param request HTTP 요청 객체
	 * @return 매개변수 문자열
	 */
	public String addParameter(HttpServletRequest request) {
		StringBuffer requestString = new StringBuffer();
		String[] reqParamLogPatternArr = conf.getReqParamLogPatternArr();
		int maxParamLength = conf.getReqParamLogPatternMaxLength();

		if ("*".equals(reqParamLogPatternArr[0])) {
			for (Enumeration<String> e = request.getParameterNames(); e.hasMoreElements();) {
				String paramName = e.nextElement();
				String paramValue = request.getParameter(paramName);
				if (CommonUtil.isNotNullString(paramValue) && !"null".equals(paramValue)) {
					requestString.append("&").append(paramName).append("=");
					appendParamStr(requestString, paramValue, maxParamLength);
				}
			}
		} else {
			for (int pi = 0; pi < reqParamLogPatternArr.length; pi++) {
				String paramValue = request.getParameter(reqParamLogPatternArr[pi]);
				if (CommonUtil.isNotNullString(paramValue) && !"null".equals(paramValue)) {
					requestString.append("&").append(reqParamLogPatternArr[pi]).append("=");
					appendParamStr(requestString, paramValue, maxParamLength);
				}
			}
		}
		String _param = requestString.toString();
		if (CommonUtil.isNotNullString(_param) && 1 < _param.length()) {
			return _param.substring(1);
		}
		return null;
	}

	/**
	 * Session 명칭을 하나씩 읽어 문자열로 만듭니다.
	 *
	 * @param buf 세션명칭을 담은 버퍼
	 * @param sessionString 세션명칭
	 * @param maxLen 세션명칭 최대 길이
	 */
	private void appendAttrValue(StringBuffer buf, String sessionString, int maxLen) {
		int i = 0;
		for (i = 0; i < sessionString.length() && i < maxLen; i++) {
			char ch = sessionString.charAt(i);
			if (Character.isWhitespace(ch)) {
				buf.append(' ');
			} else if (Character.isISOControl(ch)) {
				buf.append('?');
			} else if (ch == '\\') {
				buf.append("\\\\");
			} else if (ch == '"') {
				buf.append("\\\"");
			} else {
				buf.append(ch);
			}
		}
		if (i < sessionString.length()) {
			buf.append("...");
		}
	}

	/**
	 * HTTP 요청으로부터 세션의 속성들을 추출합니다.
	 *
	 * @param request HTTP 요청 객체
	 * @return 세션 속성 문자열
	 */
	public String addSession(HttpServletRequest request) {
		HttpSession httpSession = request.getSession(false);
		if (null == httpSession) {
			return null;
		}

		StringBuffer requestString = new StringBuffer();
		String[] sessAttrLogPatternArr = conf.getSessAttrLogPatternArr();
		int maxAttrValueLength = conf.getSessAttrLogPatternMaxLength();
		if ("*".equals(sessAttrLogPatternArr[0])) {
			for (Enumeration<String> e = httpSession.getAttributeNames(); e.hasMoreElements();) {
				String attrName = e.nextElement();
				if (null != httpSession.getAttribute(attrName) && !"null".equals(httpSession.getAttribute(attrName))) {
					String attrValue = httpSession.getAttribute(attrName).toString();
					requestString.append(",\"").append(attrName).append("=");
					appendAttrValue(requestString, attrValue, maxAttrValueLength);
					requestString.append("\"");
				}
			}
		} else {
			for (int pi = 0; pi < sessAttrLogPatternArr.length; pi++) {
				if (null != httpSession.getAttribute(sessAttrLogPatternArr[pi]) && !"null".equals(httpSession.getAttribute(sessAttrLogPatternArr[pi]))) {
					String attrValue = httpSession.getAttribute(sessAttrLogPatternArr[pi]).toString();
					requestString.append(",\"").append(sessAttrLogPatternArr[pi]).append("=");
					appendAttrValue(requestString, attrValue, maxAttrValueLength);
					requestString.append("\"");
				}
			}
		}
		String _param = requestString.toString();
		if (CommonUtil.isNotNullString(_param) && 1 < _param.length()) {
			return _param.substring(1);
		}
		return null;
	}

	/**
	 * 쿼리에 사용자 정보를 설정합니다.
	 *
	 * @param realQuery 실제 쿼리
	 * @param request HTTP 요청 객체
	 * @return 사용자 정보가 포함된 쿼리
	 */
	public String setPrefixQuery(String realQuery, HttpServletRequest request) {
		StringBuffer appendQuery = new StringBuffer();
		if(CommonUtil.isNotNullString(conf.userPropertiesData)) {
			appendQuery.append(conf.userPropertiesData).append("\n");
		}
		if (0 != conf.getUseServerURL()) {
			appendQuery.append("URL=").append(request.getRequestURL());
			if (null != conf.getReqParamLogPatternArr() && 0 != conf.getReqParamLogPatternArr().length) {
				String _param= addParameter(request);
				if (CommonUtil.isNotNullString(_param)) {
					appendQuery.append("?").append(_param);
				}
			}
			appendQuery.append("\n");
		}
		if (0 != conf.getUseServerHOST()) {
			appendQuery.append("HOST=").append(request.getServerName()).append("\n");
		}
		if (0 != conf.getUseServerPORT()) {
			appendQuery.append("PORT=").append(request.getServerPort()).append("\n");
		}
		if (null != conf.getSessAttrLogPatternArr() && 0 != conf.getSessAttrLogPatternArr().length) {
			String _sess= addSession(request);
			if (CommonUtil.isNotNullString(_sess)) {
				appendQuery.append("SESSIONATTR=").append(_sess).append("\n");
			}
		}

		String addMetaStr = appendQuery.toString();

		if (CommonUtil.isNotNullString(addMetaStr)) {
			return new StringBuffer().append("/*\n").append(addMetaStr).append("*/\n").append(realQuery).toString();
		}
		return realQuery;
	}

	/**
	 * 쿼리를 조작합니다.
	 *
	 * 바인드변수를 쿼리에 대입하여 바인드변수의 입력값을 쿼리상에서 확인시켜줍니다.
	 *
	 * @param realQuery 실제 쿼리
	 * @param bindParams 바인드변수 값
	 * @return 조작된 쿼리 문자열 (ex. "select * from table where aaa = binde1 and bbb = 'binde2'")
	 */
	public String customQuery(String realQuery, TreeMap<Integer, String> bindParams) {
		String customQueryPartition = null;
		if(CommonUtil.isNullString(conf.getCustomQueryPartition())  || -1==realQuery.indexOf("?") || null==bindParams) return realQuery;

		customQueryPartition = new StringBuffer().append("\n").append(conf.getCustomQueryPartition()).append("\n").toString();

		String slpitStr = "\\?";
		StringBuffer sb = new StringBuffer();
		int i = 0;
		String[] splitArr = realQuery.split(slpitStr);
		Integer key = null;
		for(Iterator iter = bindParams.keySet().iterator(); iter.hasNext();) {
			key = (Integer) iter.next();
			sb.append(splitArr[i]).append(bindParams.get(key));
			i++;
		}
		if(splitArr.length != i) {
			sb.append(splitArr[i]);
		}
		return new StringBuffer().append(realQuery).append(customQueryPartition).append(sb.toString()).toString();
	}

	/**
	 * 세션의 속성 목록을 출력합니다.
	 *
	 * 이때 요청 url, 접속 ip와 세션 key, 세션 value가 출력됩니다.
	 *
	 * @param request HTTP 요청 객체
	 * @param httpSession HTTP세션
	 */
	private void showSessionInfo(HttpServletRequest request, HttpSession httpSession){
		Logger.info("## w.showSessionInfo");
		Logger.info("  url : " + request.getRequestURL());
		Logger.info("  ip : "+conf.getRemoteAddr(request));
		Enumeration enm = httpSession.getAttributeNames();
		String attrName = null;
		while(enm.hasMoreElements()){
			attrName = (String) enm.nextElement();
			Logger.info("  " + attrName + " : " + httpSession.getAttribute(attrName));
		}
	}

	/**
	 * 세션의 속성 목록 출력합니다. 단, 유저 객체의 프로퍼티명까지 출력합니다.
	 *
	 * 이때 출력값은 세션 key, 세션 value(String), 세션 value(객체)가 생성됩니다.
	 *
	 * @param request HTTP 요청 객체
	 * @param httpSession HTTP세션
	 */
	private void showSessionInfo2(HttpServletRequest request, HttpSession httpSession){
		Logger.info("## w.showSessionInfo2");
		Enumeration enm = httpSession.getAttributeNames();
		String attrName = null;
		Object obj = null;
		while(enm.hasMoreElements()){
			attrName = (String) enm.nextElement();
			obj = httpSession.getAttribute(attrName);
			Logger.info("  " + attrName + " : " + obj.toString());
			if(obj instanceof String || obj instanceof Map || obj.getClass().isPrimitive())	continue;
			PropertyDescriptor[] pdArr = null;
			try {
				pdArr = CommonUtil.getPropertyDescriptors(obj);
				String classStr;
				PropertyDescriptor pd = null;
				for(int k = 0; k < pdArr.length; k++){
					pd = pdArr[k];
					classStr = pd.getPropertyType().getSimpleName();
					if("String".equals(classStr) || "Integer".equals(classStr) || "int".equals(classStr) || "Long".equals(classStr) || "long".equals(classStr)){
						Logger.info("    " + attrName + "." + pd.getName() + " : " + CommonUtil.null2str(CommonUtil.getPropVal(obj, pd), "-"));
					}else{
						Logger.info("    " + attrName + "." + pd.getName() + " : -");
					}
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 세션의 속성 목록 출력합니다.
	 * 단, 유저 객체의 프로퍼티명까지 출력합니다. 세션에 저장된 유저정보중 Id가 일치하는 유저를 찾아냅니다.
	 *
	 * @param request HTTP 요청 객체
	 * @param httpSession HTTP세션
	 */
	private void showSessionInfo3(HttpServletRequest request, HttpSession httpSession){
		Logger.info("## w.showSessionInfo3");
		if(CommonUtil.isNullString(conf.getUserIdToFind())){
			Logger.info("  Input user id to find");
			return;
		}
		try {
			Enumeration enm = httpSession.getAttributeNames();
			String attrName = null;
			Object obj = null;
			Class classz = null;
			String userSessionId = null;
			boolean userFind = false;
			Map<String, Object> SessMap = null;
			String key = null;
			while(enm.hasMoreElements()){
				attrName = (String) enm.nextElement();
				obj = httpSession.getAttribute(attrName);
				classz = obj.getClass();
				if(obj instanceof String && !"USER_TRACER_USER_ID".equals(attrName) && conf.getUserIdToFind().equals(obj)){
					Logger.info("  Session type is 'String'");
					Logger.info("  userSessionId : " + attrName);
					userFind = true;
					break;
				}else if(obj instanceof Map){
					SessMap = (Map<String, Object>)obj;
					for(Object keyObj:SessMap.keySet()){
						key = keyObj.toString();
						if(conf.getUserIdToFind().equals(SessMap.get(keyObj))){
							Logger.info("  Session type is 'Map'");
							Logger.info("  userObject : " + attrName);
							Logger.info("  userSessionId : " + key);
							userFind = true;
							break;
						}
					}
				}else{
					if(!classz.isPrimitive()){
						userSessionId = CommonUtil.getSessionKey(obj, conf.getUserIdToFind(), false, 1);
						if(CommonUtil.isNotNullString(userSessionId)){
							Logger.info("  Session type is 'Object'");
							Logger.info("  userObject : " + attrName);
							Logger.info("  userSessionId : " + userSessionId);
							userFind = true;
							break;
						}
					}else{
						if("SPRING_SECURITY_CONTEXT".equals(attrName)){
							Logger.info("Session type is 'SPRING_SECURITY_CONTEXT'");
							userFind = true;
							break;
						}
					}
				}
			}
			if(userFind == false){
				Logger.info("  Can't find user info");
			}
		} catch (Exception e) {

		}
	}

	/**
	 * 쿼리정보가 저장될 버퍼의 최대 크기를 초과했는지 확인합니다.
	 *
	 * @return 버퍼의 최대 크기의 초과여부
	 */
	public boolean limitInputQuery() {
		return (null!=queryMap && queryMap.size() > conf.getLimitTempInputQuery());
	}

	/**
	 * 실행된 쿼리를 수신하는 메서드입니다.
	 *
	 * 수신한 쿼리정보를 '{@link QueryDTO}'로 변환합니다.
	 * 검색결과는 {@link AuditLogWorker#appendResult}, {@link AuditLogWorker#appendUpdateCount}를 통해 수신합니다.
	 *
	 * @param request HTTP 요청 객체
	 * @param realQuery 실제쿼리, 가공전의 쿼리원본
	 * @param elapsedtime 쿼리실행시간
	 * @param beanParm 바인드변수
	 * @param queryKey 쿼리실행순번
	 * @param uCount dml 실행결과건수
	 * @see QueryDTO
	 */
	public void saveLog(HttpServletRequest request, String realQuery, long elapsedtime, TreeMap<Integer,String> beanParm, int queryKey, int uCount) {
		Logger.debug("## w.saveLog");
		if (limitInputQuery()) {
			return;
		}

		HttpSession httpSession = request.getSession(false);
		if (null == httpSession) {
			Logger.warn("Can not find httpSession (AuditLogWorker.savelog)");
			return;
		}

		if (0 == conf.getUseBind()) {
			beanParm = null;
		}

		if (1 == conf.getShowJdbcInfo()) {
			conf.showJdbcInfo();
		}

		// session 정보 출력
		if(1 == conf.getShowSessionInfo()){
			showSessionInfo(request, httpSession);
		}else if(2 == conf.getShowSessionInfo()){
			showSessionInfo2(request, httpSession);
		}else if(3 == conf.getShowSessionInfo()){
			showSessionInfo3(request, httpSession);
		}

		boolean isLogout = false;
		String userId = getUserId(request);
		String userIp = getUserIp(request);

		// login type에 따라 userId 설정
		if(0 < conf.getLoggingType()){
			if(Constant.PARAM_TYPE == conf.getLoggingType()){
				userId = CommonUtil.getParameter(request, conf.getUserIdParamNm());
				userIp = CommonUtil.getParameter(request, conf.getUserIpParamNm());
			}else if(CommonUtil.isNullString(userId)){
				userId = getUserIdBeforeLogin(request, userIp);
			}

			// 세션에 저장된 userId가 없거나 변경된 경우
			String cUserId = getSessionUserId(httpSession);
			if(CommonUtil.isNullString(cUserId) || (CommonUtil.isNotNullString(cUserId) && !cUserId.equals(userId))){
				isLogout = true;
			}
		}

		if (CommonUtil.isNullString(userId)) {
			Logger.warn("Can not find user id (AuditLogWorker.savelog)");
			return;
		}

		String resultQuery = customQuery(realQuery, beanParm);  // 입력받은 쿼리에 치환된 바인드변수 대입

		resultQuery = resultQuery.replaceAll("\u0000", " ");

		resultQuery = setPrefixQuery(resultQuery, request);

		String[] arrUserKey = httpSession.getId().split("\\.");

		// 세션키로 세션 조회
		Session session = sessions.get(arrUserKey[0]);

		// 계정명 조회
		String serviceNm = conf.getAccountName(request);
		String uindex = getUindex(userId, userIp, httpSession, (String)request.getAttribute("SUGARLOAF_RESOURCENAME"), isLogout);

		int userCindex = getSessCindex(httpSession, conf.getCIndexType());

		QueryDTO queryDto = new QueryDTO(resultQuery, elapsedtime, beanParm, System.currentTimeMillis(), arrUserKey[0], userIp, userId, serviceNm, false, uindex, userCindex);

		if(null != session){
			if(uindex.equals(session.getUserIndex())){
				session.setLastQueryHash(queryKey);
				sessions.put(arrUserKey[0], session);
			}else{
				sessions.remove(arrUserKey[0]);
				Logger.info("call remove "+arrUserKey[0]);
			}
		}

		// dml의 경우는 ResultSet이 없기 때문에 row count만 출력
		if(1 == conf.useSendDmlCount && 0 < uCount){
			queryDto.setRsDone(true);
			queryDto.setReceiveTime(System.currentTimeMillis());
			queryDto.addResult(new StringBuffer().append(uCount).append((1 == uCount) ? " row": " rows").toString());
			queryDto.setResultCount(uCount);
		}

		// queryKey찾기 위해 queryKey를 key로 queryDto를 담고 있는 map
		this.queryMap.put(new Integer(queryKey), queryDto);

		// 현재 thread에 Resultset을 읽기 위한 queryKey를 저장해놓음
		this.threadLocal.set(new Integer(queryKey));

		Logger.info("## query inputted");
		Logger.debug("  query length: " + resultQuery.length());
	}

	/**
	 * 세션의 유저이름을 반환하는 메서드입니다. 만일 세션에 존재하지 않을경우 null을 반환합니다.
	 *
	 * @param session HTTP 세션 객체
	 * @return 유저 아이디 문자열
	 */
	public String getSessionUserId(HttpSession session){
		String userId = null;
		try {
			userId = session.getAttribute("USER_TRACER_USER_ID").toString();
		} catch (Exception e) {
		}
		return userId;
	}

	/**
	 * 유저정보를 이용하여 유저인덱스를 반환합니다.
	 * session 또는 userId, userIp별 목록에 저장된 유저인덱스가 있으면 그대로 사용하고 없으면 새로운 인덱스를 생성하여 사용합니다.
	 *
	 * @param userId 유저 아이디명
	 * @param userIp 유저 접속IP
	 * @param session HTTP세션
	 * @param resourceName 자원명
	 * @param isLogout 로그아웃여부
	 * @return 유저인덱스
	 * @see PacketUtil#createUserIndex()
	 */
	public String getUindex(String userId, String userIp, HttpSession session, String resourceName, boolean isLogout){
		String uindex = null;

		if(0 == conf.getUseUindexMap()){ // session별 uIndex 생성
			// uIndex 조회
			if(!isLogout){
				try {
					uindex = session.getAttribute("USER_TRACER_UINDEX").toString();
				} catch (Exception e) {
					uindex = null;
				}
			}

			// uIndex 생성
			if(CommonUtil.isNullString(uindex)){
				uindex = PacketUtil.createUserIndex();
				session.setAttribute("USER_TRACER_UINDEX", uindex);
				session.setAttribute("USER_TRACER_USER_IP", userIp);
				session.setAttribute("USER_TRACER_USER_ID", userId);
				session.setAttribute("USER_TRACER_SERVICENAME", resourceName);
			}
		}else{ // userId, userIp별 uIndex 생성
			// 새로운 session 접속의 경우 userId, userIp 기준으로 userIndex 생성
			synchronized (uindexMap) {
				uindex = uindexMap.get(new StringBuffer().append(userId).append(userIp).toString());
				if(CommonUtil.isNullString(uindex)){
					uindex = PacketUtil.createUserIndex();
					uindexMap.put(new StringBuffer().append(userId).append(userIp).toString(), uindex);
				}
			}
			session.setAttribute("USER_TRACER_UINDEX", uindex);
			session.setAttribute("USER_TRACER_USER_IP", userIp);
			session.setAttribute("USER_TRACER_USER_ID", userId);
			session.setAttribute("USER_TRACER_SERVICENAME", resourceName);
		}
		
		return uindex;
	}

	/**
	 * 쿼리의 순번을 반환합니다.
	 *
	 * @param session HTTP세션
	 * @param cindexType 쿼리순번 생성 방식 (0: session별 순번 증가, 그 외: 0으로 고정)
	 * @return 세션에 접속후 실행된 쿼리의 순번
	 */
	public int getSessCindex(HttpSession session, int cindexType){
		int cindex = 0;
		// cIndex 조회
		if(0 == cindexType){
			try {
				cindex = Integer.parseInt(session.getAttribute("USER_TRACER_CIDNEX").toString()) + 1;
			} catch (Exception e) {
				cindex = 1;
			}
		}
		
		session.setAttribute("USER_TRACER_CIDNEX", Integer.toString(cindex));
		return cindex;
	}
	
	/**
	 * 쿼리정보로 쿼리로그를 생성하여 jobQueue에 추가합니다.
	 * 
	 * @param queryDto 쿼리정보가 담긴 '{@link QueryDTO}'
	 */
	public void addQueryToJobQueue(QueryDTO queryDto) {
		String query = queryDto.getQuery();
		Session session = conf.getSession(sessions, this.sessionCreateCallback, queryDto);

		if (null == session) {
			Logger.warn("Session not found (AuditLogWorker.addQueryToJobQueue)");
			return;
		}

		Logger.debug("## move to queue");
		Logger.debug("  SESSION : " + session.getUserIndex() + " - " + session.getUserIp() + ", Thread:" + Thread.currentThread(), null);
		Logger.debug("  QUERY : " + query, null);
		session.updateLastAccessTime();

		// 쿼리 실행시간, 로그편집 작업
		Properties props = conf.getCustomValues(query, queryDto.getMilis(), queryDto.getBinds());
		AuditLog log = AuditLog.newQueryLog(session.getUserIndex(), props, queryDto);
		if (!jobQueue.add(log)) {
			conf.onLogQueueFull(log);
		}
	}

	/**
	 * 로그아웃 로그를 jobQueue에 추가합니다.
	 *
	 * @param queryDto 세션의 queryInfo
	 */
	public void addLogoutToJobQueue(QueryDTO queryDto) {
		AuditLog log = AuditLog.newLogoutLog(queryDto.getUindex());
		uindexMap.remove(new StringBuffer().append(queryDto.getId()).append(queryDto.getIp()).toString());
		jobQueue.add(log);
	}

	/**
	 * 로그아웃 정보를 queryMap에 등록하고 세션에 기록한 유저정보를 삭제합니다.
	 *
	 * @param httpSession HTTP세션
	 */
	void logout(HttpSession httpSession) {

		if (1 == conf.getUseAutoLogout()) return;

		try {
			Session session = conf.getSession(sessions, httpSession);
			QueryDTO queryDto = null;
			String uindex = null;

			// session에서 기록한 유저 정보 조회
			Object uindexStr = null;
			Object userIpStr = null;
			Object userIdStr = null;
			Object cindexStr = null;
			uindexStr = httpSession.getAttribute("USER_TRACER_UINDEX");
			userIpStr = httpSession.getAttribute("USER_TRACER_USER_IP");
			userIdStr = httpSession.getAttribute("USER_TRACER_USER_ID");
			cindexStr = httpSession.getAttribute("USER_TRACER_CIDNEX");

			String[] arrUserKey = httpSession.getId().split("\\.");

			if (null != session) {
				uindex = session.getUserIndex();
				queryDto = new QueryDTO(System.currentTimeMillis(), uindex, true, session.getUserId(), session.getUserIp(), arrUserKey[0]);
				// 로그아웃 시 저장된 세션 정보중 userIndex를 기준으로 unique한 key를 가지고 있는 map에서 삭제
				uindexMap.remove(new StringBuffer().append(queryDto.getId()).append(queryDto.getIp()).toString());
				queryMap.put(new Integer(queryDto.hashCode()), queryDto);
				sessions.remove(session.getKey());
			// 세션목록에 없는 경우 HTTP세션에 기록한 정보로 queryInfo객체 생성하여 logout 등록
			}else if(null != uindexStr){
				queryDto = new QueryDTO(System.currentTimeMillis(), uindexStr.toString(), true, userIdStr.toString(), userIpStr.toString(), arrUserKey[0]);
				uindexMap.remove(new StringBuffer().append(queryDto.getId()).append(queryDto.getIp()).toString());
				queryMap.put(new Integer(queryDto.hashCode()), queryDto);
			}

			if(null != uindexStr) httpSession.removeAttribute("USER_TRACER_UINDEX");
			if(null != userIdStr) httpSession.removeAttribute("USER_TRACER_USER_ID");
			if(null != userIpStr) httpSession.removeAttribute("USER_TRACER_USER_IP");
			if(null != cindexStr) httpSession.removeAttribute("USER_TRACER_CIDNEX");

			Logger.debug("## logout u_index : " + uindex);
		} catch (Throwable ignore) {
			Logger.error("Unexpected error (AuditLogWorker.logout)", ignore);
		}
	}

	/**
	 * 세션이 생성될 때 세션정보가 담긴 '{@link Session}'을 세션목록에 저장합니다.
	 * 이후 jobQueue에 로그인 로그를 추가합니다.
	 *
	 * @param session 세션정보
	 * @see AuditLog#newLoginLog(String, String, String, String)
	 */
	public void addNewSession(Session session) {
		sessions.put(session.getKey(), session);
		AuditLog log = AuditLog.newLoginLog(session.getUserIp(), session.getUserId(), session.getUserName(), session.getUserIndex());
		if (!jobQueue.add(log)) {
				conf.onLogQueueFull(log);
		}
	}

	/**
	 * 감사로그 전송을 위한 '{@link LogProtocol}', '{@link AuditLogSender}'을 생성하고 정해진 주기마다 메세지를 생성하여 전송합니다.
	 */
	public void run() {
		LogProtocol logProtocol = conf.createLogProtocol();
		InetAddress targetHost = null;
		try {
			targetHost = Inet4Address.getLocalHost();
		}
		catch (UnknownHostException e) {
			Logger.error("UnknownHostException occurred (AuditLogWorker.run)", e);
		}
		int targetPort = conf.dbsaferLoggerPort;
		if (conf.isUseLogRelay()) {
			targetPort = Constant.RELAY_SERVER_PORT;
		} else {
			String dbsaferLogger = conf.getDbsaferLogger();
			targetPort = conf.dbsaferLoggerPort;
			int portIndex = dbsaferLogger.indexOf(':');
			if (portIndex != -1) {
				targetPort = Integer.parseInt(dbsaferLogger.substring(portIndex + 1));
				dbsaferLogger = dbsaferLogger.substring(0, portIndex);
			}
			try {
				targetHost = Inet4Address.getByName(dbsaferLogger);
			}
			catch (UnknownHostException e) {
				Logger.error("UnknownHostException occurred (AuditLogWorker.run)", e);
			}
		}

		// send log thread parameter
		AuditLogSender auditLogSender = new AuditLogSender(this.jobQueue, logProtocol, targetHost, targetPort);
		QueryDTO queryDto = null;

		for (;;) {
			try{
				if (this.threadStopFlag) {
					cleanupAllSessions();
					break;
				}

				auditLogSender.sendLog(this.sessions, this.uindexMap);

				// 일정주기마다 세션 타임아웃 체크
				long currentTime = System.currentTimeMillis();
				if (conf.getTimeoutCheckPeriod() < Math.abs(currentTime - lastTimeoutCheckTime)) {
					lastTimeoutCheckTime = currentTime;
					checkSessionsTimeout();
				}

				if (Constant.GET_QUERY_CHECK_PERIOD < Math.abs(currentTime - lastGetQueryCheckTime)) {
					lastGetQueryCheckTime = currentTime;
					// 결과수신이 끝났거나 대기시간이 지난 쿼리 정보를 jobQueue에 붙여줌
					Set keySet = queryMap.keySet();
					Object[] keyArr = keySet.toArray();
					Object _k = null;

					currentTime = System.currentTimeMillis();

					for(int li = 0; li < keyArr.length; li++){
						_k = keyArr[li];
						if(queryMap.containsKey(_k)){
							queryDto = queryMap.get(_k);
							if(queryDto.getIsLogout() == false && (queryDto.getRsDone() || conf.getQueryWaitTime() <= (currentTime - queryDto.getReceiveTime()))){
								addQueryToJobQueue(queryDto);
								queryMap.remove(_k);
								Logger.debug("  Query deleted from queryMap(1) : " + _k);
							}
							// logout의 경우 쿼리수신 시점 이후 2초(2000ms)가 지났을 경우 로그아웃 로그 저장
							if(queryDto.getIsLogout() == true && Constant.LOGOUT_SEND_WAIT_TIME <= (currentTime - queryDto.getReceiveTime())){
								addLogoutToJobQueue(queryDto);
								queryMap.remove(_k);
								Logger.debug("  Query deleted from queryMap(2) : " + _k);
							}
						}
					}
				}

				// properties 정보 변경된 것 같으면 reload
				if (conf.getPropertiesReloadTime * 1000 < Math.abs(currentTime - lastGetProertiesCheckTime)) {
					lastGetProertiesCheckTime = currentTime;
					reloadConfig(auditLogSender);
				}
			}catch(Throwable e){
				Logger.error("Unexpected error (AuditLogWorker.run)", e);
			}
		}

		auditLogSender.flush();
		auditLogSender.close();
	}

	/**
	 * 속성파일을 리로드하는 메서드입니다.
	 *
	 * @param auditLogSender 감사로그 전송 설정을 담당하는 부분을 담고있는 '{@link AuditLogSender}' 객체
	 * @throws InterruptedException Thread.sleep() 부분에서의 Exception, Thread 정보 변경
	 * @throws UnknownHostException DBSAFER 서버 IP 인식 불가
	 */
	private void reloadConfig(AuditLogSender auditLogSender) throws InterruptedException, UnknownHostException {
		SugarloafProperties currentProp = conf.getSp();
		
		String propertiesPath = conf.getPropertiesName();
		if(CommonUtil.isNullString(propertiesPath)) propertiesPath = conf.getDefaultPropertiesPath();

		if (!currentProp.equals(CommonUtil.getCurrentProperties(propertiesPath))) {
			Logger.info("Reload properties");

			conf.init(propertiesPath);

			String dbsaferLogger = conf.getDbsaferLogger();
			int port = conf.dbsaferLoggerPort;
			int ind = dbsaferLogger.indexOf(':');
			if (ind != -1) {
				port = Integer.parseInt(dbsaferLogger.substring(ind + 1));
				dbsaferLogger = dbsaferLogger.substring(0, ind);
			}

			InetAddress targetHost = null;
			targetHost = Inet4Address.getByName(dbsaferLogger);

			// 남은 로그를 전송한 후 sleep 하고 설정변경
			auditLogSender.flush();
			Thread.sleep(1000);			
			auditLogSender.close();

			// sesssion 목록 및 log담고 있는 jobQueue 초기화
			Thread.sleep(1000);
			jobQueue.init();
			sessions.clear();
			uindexMap.clear();
			auditLogSender.setAuditLogSender(conf.createLogProtocol(), targetHost, port);

			// buffer에서 얼마만큼 기다려줘야함
			Thread.sleep(1000);
		}
	}

	/**
	 * 다음 주기에 속성파일을 리로드하도록 합니다. (엔지니어 페이지의 UPDATE)
	 */
	void reloadConfigSoon() {
		lastGetProertiesCheckTime = 0;
	}

	/**
	 * 세션의 타임아웃 여부를 체크합니다.
	 * 만일 설정된 타임아웃 시간 이상으로 접근이 없는 세션은 세션목록에서 삭제합니다.
	 * 이때 자동로그아웃을 사용한다면 해당 세션의 로그아웃 로그를 생성합니다.
	 */
	private void checkSessionsTimeout() {
		synchronized (sessions) {
			long currentTime = System.currentTimeMillis();
			// Session Timeout check
			Iterator<String> keyset = sessions.keySet().iterator();
			ArrayList temp = new ArrayList();

			String key = null;
			Session session = null;
			String uindex = null;
			AuditLog log = null;

			while (keyset.hasNext()) {
				key = keyset.next();
				session =  sessions.get(key);
				if(session == null){
					temp.add(key);
					continue;
				}
				try {
					if (conf.getTimeout() < Math.abs(currentTime - session.getLastAccessTime())) {
						uindexMap.remove(new StringBuffer().append(session.getUserId()).append(session.getUserIp()).toString());
						uindex = session.getUserIndex();
						if(1 == conf.getUseAutoLogout()){
							log = AuditLog.newLogoutLog(uindex);
							if (!jobQueue.add(log)) {
								conf.onLogQueueFull(log);
							}
						}

						temp.add(key);
					}
				} catch (Exception e) {
					Logger.error("Unexpected error (AuditLogWorker.checkSessionsTimeout)", e);
				}
			}

			// reset sessions.
			for (Iterator iter = temp.iterator(); iter.hasNext();) {
				key = (String) iter.next();
				sessions.remove(key);
			}
		}
	}

	/**
	 * 서버에 연결된 모든 세션을 로그아웃 처리합니다.
	 */
	private void cleanupAllSessions() {
		AuditLog log = null;
		long startTime = 0, currentTime = 0;
		startTime = System.currentTimeMillis();
		currentTime = startTime;
		// 로그아웃 전에 데이터 전송할 수 있도록 다른부분 처리후 threadStopFlag가 true로 변경되면 해당 부분에서 처리하도록 함.

		Session session = null;
		String key = null;
		Logger.debug("Session clean up. total session : " + sessions.size());
		for (Enumeration keys = sessions.keys(); 1 == conf.getUseAutoLogout()&& keys.hasMoreElements();) {
			key = (String) keys.nextElement();
			session = sessions.get(key);
			log = AuditLog.newLogoutLog(session.getUserIndex());
			if (!jobQueue.add(log)) {
				conf.onLogQueueFull(log);
			}
			Logger.debug("Delete u_index : " + session.getUserIndex(), null);
			// 정리 시간이 15초를 넘으면 중단
			if(Constant.MAX_CLEANUP_TIMEOUT < Math.abs(System.currentTimeMillis() - currentTime)){
				Logger.info("Clean up timeout : " + Constant.MAX_CLEANUP_TIMEOUT, null);
				break;
			}
		}
		uindexMap.clear();
		sessions.clear();
	}

	/**
	 * ResultSet의 메타정보를 문자열로 설정하는 메서드입니다.
	 *
	 * ex) AA    BB    CC
	 *
	 * @param rsMetaList ResultSet의 메타정보가 담긴 List
	 * @return 칼럼명1 칼럼명2 칼럼명3 ...
	 */
	public String metaToString(List<Map<String,String>> rsMetaList) {
		StringBuffer metaStringBuf = new StringBuffer();
		Iterator<Map<String,String>> iterator = rsMetaList.iterator();
		if(iterator.hasNext()){
			metaStringBuf.append("\\c");
		}
		while (iterator.hasNext()) {
			Map<String,String> info = iterator.next();
			metaStringBuf.append(info.get("name")).append("\t");
		}
		return metaStringBuf.toString();
	}

	/**
	 * select 쿼리의 {@link ResultSet}을 이용해 결과값을 쿼리정보에 기록합니다.
	 *
	 * @param rs {@link ResultSet} 객체
	 * @param isDone 결과값 처리 완료 여부
	 * @param userKey 유저정보를 이용해 생성한 key, queryMap에서 현재 쿼리정보 얻어오기 위해 사용
	 */
	public void appendResult(ResultSet rs, boolean isDone, String userKey) throws Exception {
		Logger.debug("## w.appendResult");
		Logger.debug("  ResultSet is " + ((null == rs) ? "null":"not null"));
		Logger.debug("  isFinish : " + isDone);

		// 사전 예외처리
		if (null == rs || 0 == conf.getUseResult()) {
			Logger.debug("  ResultSet null");
			return;
		}

		if (null == this.threadLocal || null == this.threadLocal.get()) {
			Logger.error("  ThreadLocal is null (AuditLogWorker.appendResult)");
			return;
		}

		int key = ((Integer) this.threadLocal.get()).intValue();
		QueryDTO queryDto = this.queryMap.get(new Integer(key));

		// 세션키를 이용하여 queryDto select
		if(null == queryDto){
			Session session = sessions.get(userKey);
			if(null != session){
				queryDto = this.queryMap.get(new Integer(session.getLastQueryHash()));
			}
			if (null == queryDto) {
				Logger.debug("  Can not find queryDto");
				return;
			}
		}

		// 결과가 종료된 경우 결과처리 완료 처리
		if (isDone) {
			Logger.debug("  ResultSet is done");
			queryDto.setRsDone(isDone);
			return;
		}

		// query 결과값 결과처리 시간(호출 시점) 저장
		queryDto.setReceiveTime(System.currentTimeMillis());

		// 컬럼 정보를 메타정보 가져와서 조회
		List rsMeta = queryDto.getRsMeta();
		int maxResultRows = conf.getMaxResultRows();
		String resultData = null;

		// 메타정보 없는 경우 새로 생성
		if (null == rsMeta) {
			rsMeta = QueryModifyUtil.getRSMeta(rs);
			if (null == rsMeta) {
				Logger.debug("  ResultSet meta data is null");
				return;
			}
			queryDto.setRsMeta(rsMeta);

			// queryDto의 result가 없을 때
			if (null == queryDto.getResult() || 0 == queryDto.getResult().size()) {
				queryDto.addResult(metaToString(rsMeta));
			}
		}

		// resultData 조회. 조회 row 하나가 문자열이 된다.
		resultData = QueryModifyUtil.getResult(rs, rsMeta, conf);
		if (CommonUtil.isNullString(resultData)) {
			Logger.debug("  resultData is null");
		}

		// max row 지정 안됐거나 지정 row보다 작은 row count일 때
		if (null != resultData && (0 == maxResultRows || queryDto.getResultCount() < maxResultRows)) {
			Logger.debug("  Add result");
			queryDto.addResult(resultData);
		}

		if (null != resultData && 0 < maxResultRows) {
			Logger.debug("  Increase result count");
			queryDto.plusResultCount();
		}
	}

	/**
	 * Dml 쿼리문 처리시 쿼리 수행건수 기록하는 메서드입니다.
	 * update, insert, delete 쿼리의 수행건수를 "n row(s)" 문구로 기록합니다.
	 *
	 * @param uCount 쿼리 수행건수
	 * @param userKey 유저정보를 이용해 생성한 key, queryMap에서 현재 쿼리정보 얻어오기 위해 사용
	 */
	public void appendUpdateCount(int uCount, String userKey) throws Exception {
		Logger.debug("## w.appendUpdateCount");
		if (null == this.threadLocal || null == this.threadLocal.get()) {
			Logger.error("  ThreadLocal is null (AuditLogWorker.appendUpdateCount)");
			return;
		}

		int key = ((Integer) this.threadLocal.get()).intValue();
		QueryDTO queryDto = this.queryMap.get(new Integer(key));

		if(null == queryDto){
			Session session = sessions.get(userKey);
			if(null != session){
				queryDto = this.queryMap.get(new Integer(session.getLastQueryHash()));
			}
			if (null == queryDto) {
				Logger.debug("  Can not find queryDto");
				return;
			}
		}

		// query 결과값 결과처리 시간(호출 시점) 저장, dml의 경우는 resultset이 없기 때문에 row count만 출력하기 위해 done처리도 해줌
		queryDto.setRsDone(true);
		queryDto.setReceiveTime(System.currentTimeMillis());
		queryDto.addResult(new StringBuffer().append(uCount).append((1 == uCount)?" row":" rows").toString());
		queryDto.setResultCount(uCount);
	}

	/**
	 * HTTP 요청의 유저 아이디를 반환합니다.
	 *
	 * @param request 요청온 웹서비스(url, param 정보 가지고 있음)
	 * @return 유저 아이디 문자열
	 */
	public String getUserId(HttpServletRequest request){
		String userId = null;
		if(0 == conf.getLoggingType()){
			HttpSession httpSession = request.getSession(false);
			if (null == httpSession) {
				Logger.warn("Can not find httpSession (AuditLogWorker.getUserId)");
				return null;
			}

			try {
				userId = httpSession.getAttribute("USER_TRACER_USER_ID").toString();
			} catch (Exception e) {
			}
			if(CommonUtil.isNotNullString(userId)) return userId;
		}
		return conf.getAccountId(request);
	}

	/**
	 * 세션의 유저 IP를 반환하는 메서드입니다.
	 *
	 * @param request HTTP 요청 객체
	 *
	 * @return userIp 유저 IP 문자열, 단, 유저정보를 저장하던 HttpSession이 없는 경우 null을 반환
	 */
	public String getUserIp(HttpServletRequest request){
		String userIp = null;
		HttpSession httpSession = request.getSession(false);

		if (null == httpSession) {
			Logger.warn("Can not find httpSession (AuditLogWorker.getUserIp)");
			return null;
		}

		try {
			userIp = httpSession.getAttribute("USER_TRACER_USER_IP").toString();
		} catch (Exception e) {
		}
		if(CommonUtil.isNotNullString(userIp)) return userIp;

		return conf.getRemoteAddr(request);
	}

	/**
	 * 로그인 전 로그를 생성하기 위한 유저 아이디 값을 구하는 메서드.
	 *
	 * @param request HTTP 요청 객체
	 * @param userIp 유저아이디 설정값이 IP인 경우 사용
	 */
	private String getUserIdBeforeLogin(HttpServletRequest request, String userIp){
		String userId = null;
		Enumeration enm = null;
		String requestUrl = null;
		String userIdUrl = null;
		String userIdParamNm = null;
		String parameterNm = null;
		if(Constant.IP_TYPE == conf.getLoggingType()){
			userId = userIp;
		}else{
			requestUrl = request.getRequestURI();
			userIdUrl = conf.getLoginUrl();
			userIdParamNm = conf.getUserIdParamNm();
			// 로그인 url인 경우 userid 파라미터명으로부터 loginId값을 얻음.
			if(CommonUtil.isNotNullString(userIdUrl) && CommonUtil.isNotNullString(userIdParamNm) && -1 < requestUrl.indexOf(userIdUrl)){
				enm = request.getParameterNames();
				while(enm.hasMoreElements()){
					parameterNm = (String) enm.nextElement();
					if(userIdParamNm.equals(parameterNm)){
						userId = request.getParameter(parameterNm);
						break;
					}
				}
			}
		}

		return userId;

	}

}
