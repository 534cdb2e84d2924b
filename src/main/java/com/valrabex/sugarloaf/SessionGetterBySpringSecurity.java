/*
 * Returns the user name stored in the Authentication of a Spring Security context, which is kept
 * in the session under the attribute named by the config's userIdKey. A missing attribute or a
 * missing authentication throws a NullPointerException to the caller, and a value of another type
 * throws a ClassCastException. getInstance hands out one lazily created shared instance.
 */
package com.valrabex.sugarloaf;

import javax.servlet.http.HttpSession;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;

//↓↓↓↓↓↓↓ START:SessionGetterBySpringSecurity ↓↓↓↓↓↓↓
public class SessionGetterBySpringSecurity implements SessionGetter {

    private static SessionGetterBySpringSecurity instance = null;

	/*
     * get the session User ID
     */
    public String getSessionId(HttpSession mySession, ConfigBase configBase) {

        // get user id when spring security is used.
        SecurityContext secCont = (SecurityContext)mySession.getAttribute(configBase.getUserIdKey());

        Authentication authentication = secCont.getAuthentication();
        String springSecurityName = authentication.getName();

        return springSecurityName;

    }

	/*
	 * return the instance
	 */
    public static synchronized SessionGetterBySpringSecurity getInstance() {
        if (instance == null) {
            try {
                instance = new SessionGetterBySpringSecurity();

            } catch (Exception e) {
                Logger.error("Failed to load Session.", e);
                return null;
            }
        }

        return instance;
    }

}
//↑↑↑↑↑↑↑ END:SessionGetterBySpringSecurity ↑↑↑↑↑↑↑
