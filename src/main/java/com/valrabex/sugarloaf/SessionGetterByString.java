/*
 * Returns the first non-null session attribute, as text, among the configured key names. Both
 * userIdKey and the key array must be set, otherwise the result is null. Keys are tried in array
 * order, so with keys {"uid","userId"} and both attributes present, the value of uid is returned.
 * Any exception also yields null, and getInstance shares one lazily created instance.
 */
package com.valrabex.sugarloaf;

import com.valrabex.sugarloaf.util.CommonUtil;

import javax.servlet.http.HttpSession;

//↓↓↓↓↓↓↓ START:SessionGetterByString ↓↓↓↓↓↓↓
public class SessionGetterByString implements SessionGetter {

    private static SessionGetterByString instance = null;

	/*
     * get the session User ID
     */
    public String getSessionId(HttpSession mySession, ConfigBase configBase) {
        try {

            if (CommonUtil.isNullString(configBase.getUserIdKey()) || null == configBase.getUserIdKeyArr()) {
                return null;
            }

            String[] keyArr = configBase.getUserIdKeyArr();


            for (int i = 0; i < keyArr.length; i++) {
                if (null != mySession.getAttribute(keyArr[i])) {
                    return mySession.getAttribute(keyArr[i]).toString();
                }
            }

            return null;
        } catch (Exception e) {
            return null;
        }

    }

	/*
	 * return the instance
	 */
    public static synchronized SessionGetterByString getInstance() {
        if (instance == null) {
            try {
                instance = new SessionGetterByString();

            } catch (Exception e) {
                Logger.error("Failed to load Session.", e);
                return null;
            }
        }

        return instance;
    }

}
//↑↑↑↑↑↑↑ END:SessionGetterByString ↑↑↑↑↑↑↑
