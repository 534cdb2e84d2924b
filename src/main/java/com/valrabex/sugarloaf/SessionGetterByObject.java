/*
 * Extracts the user id as a property of an object stored in the session. It reads the object under
 * userIdObjectKey and the property named by userIdKey through SimplePropertyUtil, using one lazily
 * created shared instance.
 */
package com.valrabex.sugarloaf;

import java.lang.reflect.InvocationTargetException;

import javax.servlet.http.HttpSession;

/**
 *
 *
 * @see com.valrabex.sugarloaf.SessionGetter<p>
 */
public class SessionGetterByObject implements SessionGetter {

    public SessionGetterByObject() {

    }

    private static SessionGetterByObject instance = null;

    /**
     * Gets user identification from user session or user object.
     *
     * @see com.valrabex.sugarloaf.SessionGetter#getSessionId(HttpSession, ConfigBase)<p>
     */
    public String getSessionId(HttpSession session, ConfigBase config) {
        // 사용자아이디를 SessionAttribute인 Object 의 property형태로 입력시 Object에서 추출.

        Object userObj;
        try {
            Object sessionObject = session.getAttribute(config.getUserIdObjectKey());
            // An absent attribute, or one whose toString is empty, yields null before any property
            // access.
            if (null == sessionObject || "".equals(sessionObject.toString())) {
                Logger.info("return data");
                return null;
            }
            userObj = SimplePropertyUtil.getProperty(sessionObject, config.getUserIdKey());
        } catch (IllegalAccessException e) {
            // The three reflection failures are logged and give null; other exceptions propagate
            // to the caller, where getAccountId catches them.
            Logger.error(new StringBuffer().append("Exception : ").append(e.getMessage()).toString(), e);

            return null;
        } catch (InvocationTargetException e) {
            Logger.error(new StringBuffer().append("Exception : ").append(e.getMessage()).toString(), e);
            return null;
        } catch (NoSuchMethodException e) {
            Logger.error(new StringBuffer().append("Exception : ").append(e.getMessage()).toString(), e);

            return null;
        }
        // A null property value stays null; anything else is returned as its toString.
        return null == userObj ? null : userObj.toString();
    }

    public static synchronized SessionGetterByObject getInstance() {
        if (instance == null) {
            try {
                instance = new SessionGetterByObject();
            } catch (Exception e) {
                Logger.error("Failed to load Session.", e);
                return null;
            }
        }
        return instance;
    }
}
