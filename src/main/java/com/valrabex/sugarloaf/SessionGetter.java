package com.valrabex.sugarloaf;

import javax.servlet.http.HttpSession;

/**
 *
 *
 * @see com.valrabex.sugarloaf.SessionGetterByMap<p>
 * @see com.valrabex.sugarloaf.SessionGetterByString<p>
 * @see com.valrabex.sugarloaf.SessionGetterByObject<p>
 */
public interface SessionGetter {

    /**
     * Gets user identification from user session or user object.
     *
     * @see com.valrabex.sugarloaf.ConfigBaseProp#getAccountId(javax.servlet.http.HttpServletRequest)<p>
     */
    String getSessionId(HttpSession session, ConfigBase config);
}
