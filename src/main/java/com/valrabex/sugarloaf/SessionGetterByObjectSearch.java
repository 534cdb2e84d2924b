/*
 * Finds which session attribute holds a configured user ID and records how it was found.
 * getSessionId walks the session attributes and matches the ID against String values, Map entry
 * values and, through CommonUtil.getSessionKey, other objects. The match supplies a method code, a
 * holder attribute name and a key name. changeProperties writes these three values back into the
 * properties file of a ConfigBaseProp and onto that config object. getInstance hands out one
 * shared instance.
 */
package com.valrabex.sugarloaf;

import com.valrabex.sugarloaf.util.CommonUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpSession;

//↓↓↓↓↓↓↓ START:SessionGetterByObjectSearch ↓↓↓↓↓↓↓
public class SessionGetterByObjectSearch implements SessionGetter {

    /**
     * Lazily created shared instance; only getInstance assigns it, while holding the class lock.
     */
    private static SessionGetterByObjectSearch instance = null;



	/*
     * get the session User ID
     */
    public String getSessionId(HttpSession mySession, ConfigBase configBase) {

        Logger.info("## session id search");


        // Any exception raised during the search is logged and turns into a null result.
        try {
            // These three values are passed to changeProperties; userSessionId also serves as the
            // found flag checked after the loop.
            String userSessionId = null;
            String userObject = null;
            String userIdKey = null;
            // 0: String, 1: Object, 2: SPRING_SECURITY_CONTEXT, 3: Map
            int sessionMethod = Constant.SESSION_BY_STRING;


            Enumeration sessionEnum = mySession.getAttributeNames();
            String attVal = null;

            String myKey = null;
            Object oVal = null;

            Class clazz = null;
            Object mapVal = null;
            Map mapObj = null;
            Object mapKey = null;
            String mapKeyName = null;

            // Without a target ID nothing can be matched, so the method returns before reading any
            // attribute.
            if (CommonUtil.isNullString(configBase.getUserIdToFind())) {
                Logger.info("  Input user id to find");
                return null;
            }


            // Attributes are visited in the container's enumeration order, and String and object
            // matches end the walk, so among several candidates the first one in that order wins.
            while (sessionEnum.hasMoreElements()) {
                myKey = (String)sessionEnum.nextElement();
                oVal = mySession.getAttribute(myKey);
                clazz = oVal.getClass();
                // search when type is 'String'
                if (oVal instanceof String && !"USER_TRACER_USER_ID".equals(myKey)
                        && configBase.getUserIdToFind().equals(oVal)) {
                    // The attribute named USER_TRACER_USER_ID is skipped even when it equals the
                    // ID; on a match the attribute name becomes the key and there is no holder
                    // object, because the value sits directly in the session.
                    attVal = oVal.toString();
                    userSessionId = attVal;
                    userObject = null;
                    sessionMethod = Constant.SESSION_BY_STRING;
                    userIdKey = myKey;

                    Logger.info("  Session type is 'String'");
                    Logger.info("  userSessionId : " + userIdKey);

                    break;
                    // when type is 'Map'
                } else if (oVal instanceof Map) {
                    mapObj = (Map)oVal;
                    // Each entry value is compared through its toString text, so an Integer 42
                    // matches a target of "42"; null values never match.
                    Iterator mapIter = mapObj.keySet().iterator();
                    while (mapIter.hasNext()) {
                        mapKey = mapIter.next();
                        mapKeyName = mapKey.toString();
                        mapVal = mapObj.get(mapKey);
                        String mapStrVal = null == mapVal ? null : mapVal.toString();

                        if (configBase.getUserIdToFind().equals(mapStrVal)) {
                            userSessionId = mapStrVal;
                            userIdKey = mapKeyName;

                            // For maps, the attribute name is the holder and the entry key is the
                            // key name: attribute "loginInfo" with entry "id" gives userObject
                            // "loginInfo" and userIdKey "id".
                            userObject = myKey;
                            sessionMethod = Constant.SESSION_BY_MAP;

                            Logger.info("  Session type is 'Map'");
                            Logger.info("  userObject : " + userObject);
                            Logger.info("  userSessionId : " + userIdKey);

                            break;
                        }
                    }
                    // the remaining attributes are still searched after a Map
                    continue;
                    // search when Object is primitive
                } else {
                    if ( clazz.isPrimitive() ) {
                        // I don't know about primitive value. only processed SPRING_SECURITY_CONTEXT
                        if ("SPRING_SECURITY_CONTEXT".equals(myKey)) {

                            userSessionId = "SPRING_SECURITY_CONTEXT";
                            userIdKey = "SPRING_SECURITY_CONTEXT";
                            userObject = null;
                            sessionMethod = Constant.SESSION_BY_SPRING_SECURITY;

                            Logger.info("  Session type is 'SPRING_SECURITY_CONTEXT'");
                        } else {
                            continue;
                        }
                        // search when type is 'Object'
                    } else {
                        // A null or empty key from getSessionKey means this object did not match,
                        // and the walk moves to the next attribute.
                        String objectKey = CommonUtil.getSessionKey(oVal, configBase.getUserIdToFind(), true, 1);
                        if (!CommonUtil.isNotNullString(objectKey)) {
                            continue;
                        }
                        userIdKey = objectKey;

                        // The value returned is the configured ID itself; the key from
                        // getSessionKey and the attribute name are kept for changeProperties.
                        userSessionId = configBase.getUserIdToFind();
                        userObject = myKey;
                        sessionMethod = Constant.SESSION_BY_OBJECT;

                        Logger.info("  Session type is 'Object'");
                        Logger.info("  userObject : " + userObject);
                        Logger.info("  userSessionId : " + userIdKey);
                    }
                }

                // Reached after a String or object match, or after the named security context, and
                // it ends the walk; Map attributes bypass it through continue.
                break;
            }

            // No branch recorded a value, so nothing is saved and the caller gets null.
            if (null == userSessionId) {
                Logger.warn("Exception : Can't find user info");
                return null;
            }

            // The fourth parameter of changeProperties is named userSessionId, but it receives the
            // key name, not the found ID.
            changeProperties(configBase, sessionMethod, userObject, userIdKey);




            return userSessionId;
        }
        catch (Exception e) {
            Logger.error("Exception : " + e.getMessage(), e);

            return null;
        }

    }

	/*
	 * return the instance
	 */
    public static synchronized SessionGetterByObjectSearch getInstance() {
        if (instance == null) {
            try {
                instance = new SessionGetterByObjectSearch();

            } catch (Exception e) {
                Logger.error("Failed to load Session.", e);
                return null;
            }
        }

        return instance;
    }


    /**
     * Persists the discovered settings for ConfigBaseProp configs only and leaves other config
     * types untouched; because the method is synchronized, calls on the shared instance do not
     * rewrite the file at the same time.
     */
    public synchronized void changeProperties(ConfigBase configBase, int sessionMethod,  String userObject, String userSessionId) {
		/*
         * if you find user info, change properties file.
		 */
	    try {
	        if (configBase instanceof ConfigBaseProp) {
	            ConfigBaseProp configbaseProp = (ConfigBaseProp)configBase;

	            String propName = configbaseProp.getPropertiesName();
	            // change properties settings
	            if (CommonUtil.isNotNullString(propName)) {
	                File propFile = new File(propName);
	                BufferedReader in = null;
	                String line = null;
	                StringBuffer strBuf = new StringBuffer();
	                FileWriter fw = null;
	                try {
	                    in = new BufferedReader(new FileReader(propFile));
	                    while ((line = in.readLine()) != null) {
	                        // Matching uses indexOf, so any line containing the text, even a
	                        // commented one such as #sessionMethod=1, is replaced by the active
	                        // setting. A line containing several names is handled by the first
	                        // test only, and all other lines are copied unchanged.
	                        if ( -1 < line.indexOf("sessionMethod=")) {
	                            line = "sessionMethod=" + Integer.toString(sessionMethod);
	                        } else if ( -1 < line.indexOf("userObject=")) {
	                            // An empty holder name is written as the commented line
	                            // #userObject=, for example after a String match.
	                            line = (CommonUtil.isNotNullString(userObject) ? "userObject=" + userObject : "#userObject=");
	                        } else if ( -1 < line.indexOf("userSessionId=")) {
	                            line = "userSessionId=" + userSessionId;
	                        }

	                        // Each line is written back with CRLF endings, whatever line endings
	                        // the file used before.
	                        strBuf.append(line).append("\r\n");
	                    }

	                    // The writer is opened only after the whole file has been read into the
	                    // buffer, because opening it truncates the file; a read failure therefore
	                    // leaves the file as it was.
	                    fw = new FileWriter(propName);
	                    fw.write(strBuf.toString());
	                } catch (Exception e) {
	                    // A failed read or write is only logged, and the config object is still
	                    // updated below.
	                    Logger.warn("Can't not change the properties file");
	                } finally {
	                    // An IOException from either close goes to the outer catch, which then
	                    // skips the setters below.
	                    if ( null != in ) {
	                        in.close();
	                    }
	                    if ( null != fw ) {
	                        fw.close();
	                    }
	                }

	            }

	            // Mirrors the saved values onto the config object, passing "" and "sessionId" to
	            // null2str as the defaults for the holder and the key name.
	            configbaseProp.setSessionMethod(sessionMethod);
	            configbaseProp.setUserIdObjectKey(CommonUtil.null2str(userObject, ""));
	            configbaseProp.setUserIdKey(CommonUtil.null2str(userSessionId, "sessionId"));

	        }
        } catch (Exception e) {
            e.printStackTrace();
        }

	}

}
//↑↑↑↑↑↑↑ END:SessionGetterByObjectSearch ↑↑↑↑↑↑↑
