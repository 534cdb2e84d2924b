/*
 * Reads a Map stored in the session under userIdObjectKey and walks it along the dotted path in
 * userIdKey to reach the id. getInstance supplies one shared instance. getSessionId does the
 * session lookup, and getMapData descends one path segment per recursive call.
 */
package com.valrabex.sugarloaf;

import java.util.Map;

import javax.servlet.http.HttpSession;

/**
 *
 *
 * @see com.valrabex.sugarloaf.SessionGetter<p>
 */
public class SessionGetterByMap implements SessionGetter {

    public SessionGetterByMap() {

    }

    private static SessionGetterByMap instance = null;

    /**
     * Gets user identification from user session or user object.
     *
     * @see com.valrabex.sugarloaf.SessionGetter#getSessionId(HttpSession, ConfigBase)<p>
     */
    public String getSessionId(HttpSession session, ConfigBase config) {
        // A session attribute that is not a Map causes a ClassCastException at the cast below.
        Object uObject = session.getAttribute(config.getUserIdObjectKey());// user object key
        if (null != uObject) {
            return getMapData((Map) uObject, config.getUserIdKey());
        }
        return null;
    }

    /**
     * Splits at the first dot. For user.info.id it looks up user, recurses with info.id, then
     * looks up info and recurses with id, returning the final value's toString. A missing level
     * gives null, and a non-Map level throws ClassCastException. A leading dot makes the whole key
     * a single lookup, a trailing dot drops the empty rest, and an empty key gives null.
     */
    public String getMapData(Map userObjMap, String userIdKey) {
        String nextMapStr = "";
        int index = userIdKey.indexOf(".");
        String parentMapStr = "";
        Map map = null;

        if (0 < index) {
            nextMapStr = userIdKey.substring(index + 1);
            parentMapStr = userIdKey.substring(0, index);

        } else {
            parentMapStr = userIdKey;
        }

        if (parentMapStr.length() > 0 && nextMapStr.length() > 0) {
            map = (Map) userObjMap.get(parentMapStr);
            return null == map ? null : getMapData(map, nextMapStr);

        } else if (parentMapStr.length() > 0) {
            Object value = userObjMap.get(parentMapStr);
            return null == value ? null : value.toString();
        }

        return null;
    }

    public static synchronized SessionGetterByMap getInstance() {
        if (instance == null) {
            try {
                instance = new SessionGetterByMap();
            } catch (Exception e) {
                Logger.error("Failed to load Session.", e);
                return null;
            }
        }
        return instance;
    }

}
