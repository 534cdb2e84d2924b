/*
 * Supplies the configured userIdKey itself as the user id, ignoring the session contents, through
 * one lazily created shared instance.
 */
package com.valrabex.sugarloaf;

import javax.servlet.http.HttpSession;

public class SessionGetterByNoSess implements SessionGetter{
    
    public SessionGetterByNoSess() {
        
    }
    
    private static SessionGetterByNoSess instance = null;
    public String getSessionId(HttpSession session, ConfigBase config) {
        // getAccountId still requires an existing session before this getter is reached.
        return config.getUserIdKey();
    }
    
    public static synchronized SessionGetterByNoSess getInstance() {
        if (instance == null) {
            try {
                instance = new SessionGetterByNoSess();
            } catch (Exception e) {
                Logger.error("Failed to load Session.", e);
                return null;
            }
        }
        return instance;
    }
    
}
