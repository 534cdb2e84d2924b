/*
 * Returns the string form of the session attribute named by the config's userIdKey, or null when
 * it is absent, through one lazily created shared instance.
 */
package com.valrabex.sugarloaf;

import javax.servlet.http.HttpSession;

public class SessionGetterByCustom implements SessionGetter {

    public SessionGetterByCustom() {

    }

    private static SessionGetterByCustom instance = null;
    public String getSessionId(HttpSession session, ConfigBase config) {
        if(null == session.getAttribute(config.getUserIdKey())) return null;
        else return session.getAttribute(config.getUserIdKey()).toString();
    }

    /**
     * Synchronized on the class so only one instance is built; a constructor failure is logged and
     * null returned.
     */
    public static synchronized SessionGetterByCustom getInstance() {
        if (instance == null) {
            try {
                instance = new SessionGetterByCustom();
            } catch (Exception e) {
                Logger.error("Failed to load Session.", e);
                return null;
            }
        }
        return instance;
    }


}
