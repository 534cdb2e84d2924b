/*
 * Static helpers for parsing strings with fallbacks, splitting delimited lists, reading request
 * values and reflecting over JavaBean properties. The bean helpers stack on each other:
 * getPropertyDescriptors lists properties, getPropObj and getPropVal read one, and appendResult
 * joins matches into a path string. getSessionKey uses all of them to walk an object graph
 * recursively and report which property paths hold a given value.
 */
package com.valrabex.sugarloaf.util;

import com.valrabex.sugarloaf.Logger;
import com.valrabex.sugarloaf.SugarloafProperties;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.ArrayUtils;

public class CommonUtil {
	/**
	 * Whitespace-only counts as empty, so "  " is treated like null by every helper that calls
	 * this.
	 */
	public static boolean isNullString(String str) {
        if (null == str || 0 == str.trim().length()) return true;
        return false;
    }

    public static boolean isNotNullString(String str) {
        return (!isNullString(str));
    }

    public static int str2int(String str, int defaultVal) {
        if (CommonUtil.isNullString(str)) return defaultVal;
        try {
            // The optional character class drops each character outside its set before parsing,
            // e.g. " 12a3 " becomes "123"; if parsing still fails, the exception is swallowed and
            // defaultVal is returned.
            return Integer.parseInt(str.trim().replaceAll("[^-{0, 1}^\\d]?", ""), 10);
        } catch (Exception e) {
        }
        return defaultVal;
    }

    public static long strToLong(String str, long defaultVal) {
        if (CommonUtil.isNullString(str)) return defaultVal;
        try {
            // Same cleanup as str2int, but parsed as a long so values beyond the int range
            // survive.
            return Long.parseLong(str.trim().replaceAll("[^-{0, 1}^\\d]?", ""), 10);
        } catch (Exception e) {
        }
        return defaultVal;
    }
    public static String null2str(String str, String defaultstr) {
        if (CommonUtil.isNullString(str)) return defaultstr;
        return str.trim();
    }

    public static Properties getCurrentProperties(String package_name) {
        Properties p = new Properties();
        try {
            // If loading throws, the empty Properties created above is returned, so callers never
            // get null.
            p = new SugarloafProperties(package_name, null);
        } catch (Exception e) {
            Logger.error("Fail to read properties file.", e);
        }
        return p;
    }

    //function that split filter string to array  by comma
    public static String[] getSplitStringArr(String str) {
        if (isNullString(str))
            return null;

        ArrayList list = new ArrayList(5);
        StringTokenizer stringtoken = new StringTokenizer(str, ",");

        // StringTokenizer treats each character of "\\|" as a delimiter, so the fallback splits on
        // backslash or pipe; e.g. "a|b" yields one comma token and becomes {"a","b"}.
        if (1 == stringtoken.countTokens()) // If input string don't contain "," as delimiter, "|" is used as delimiter.
        {
            stringtoken = new StringTokenizer(str, "\\|");
        }

        while (stringtoken.hasMoreTokens()) {
            String tmp = stringtoken.nextToken().trim();
            // Tokens that are only spaces trim to "" and are dropped, so " , x" gives {"x"}.
            if (tmp.length() > 0) {
                list.add(tmp);
            }
        }

        if (list.size() > 0)
            return (String[]) list.toArray(new String[0]);

        // Null rather than an empty array when nothing survives, so callers must null-check.
        return null;
    }

    //function that split filter string to hashMap by comma
    public static Map<String, Boolean> getSplitStringToMap(String str) {
        // Unlike getSplitStringArr, an empty map is returned for empty input instead of null.
        Map<String, Boolean> hashMap = new HashMap<String, Boolean>();
        if (isNullString(str))
            return hashMap;

        StringTokenizer stringtoken = new StringTokenizer(str, ",");

        if (1 == stringtoken.countTokens()) // If input string don't contain "," as delimiter, "|" is used as delimiter.
        {
            stringtoken = new StringTokenizer(str, "\\|");
        }

        while (stringtoken.hasMoreTokens()) {
            String tmp = stringtoken.nextToken().trim();
            if (tmp.length() > 0) {
                hashMap.put(tmp, new Boolean(true));
            }
        }
        return hashMap;
    }

    //Replace "\r", "\n", "\t", NUL and backslash with a space
    public static String deleteSpecialCharacters(String s) {
        return s.replaceAll("[\r\n\t\0\\\\]", " ");
    }

    public static byte[] byteArrayClone(byte[] a, int offset, int len) {
        // ArrayUtils.subarray clamps out-of-range indices, so offset 2 and len 5 on a 4-byte array
        // yields 2 bytes.
        return ArrayUtils.subarray(a, offset, offset + len);
    }

    public static String getParameter(HttpServletRequest request, String key) {
        String val = null;

        try {
            val = request.getParameter(key);
            if (isNullString(val)) {
                // Falls back to a request attribute when the parameter is blank; a non-String
                // attribute makes the cast fail and the catch returns null.
                val = (String) request.getAttribute(key);
            }
        } catch (Exception e) {
            val = null;
        }
        return val;
    }


    //get property descriptors of object
    public static PropertyDescriptor[] getPropertyDescriptors (Object obj) {
        if (obj == null)
            throw new IllegalArgumentException("No bean object specified");

        Class beanClass = obj.getClass();

        if (beanClass == null)
            throw new IllegalArgumentException("No bean class specified");

        // Get the bean properties
        BeanInfo beanInfo = null;

        try {
            beanInfo = Introspector.getBeanInfo(beanClass);
        } catch (IntrospectionException e) {
            throw new IllegalStateException( "IntrospectionException: " + e.getMessage());
        }

        // The Introspector also reports the "class" property inherited from Object, which
        // getSessionKey skips by type.
        return beanInfo.getPropertyDescriptors();
    }

    //get property value of object
    public static Object getPropObj(Object obj, PropertyDescriptor descriptor) {

        Object ret = null;

        try {
            Method m = descriptor.getReadMethod();
            // Write-only properties have no getter and yield null, the same as a getter that
            // throws.
            if (null == m) return ret;

            ret = m.invoke(obj);

        } catch (Exception e) {
            ret = null;
        }

        return ret;
    }

    //get property value of object as string
    public static String getPropVal(Object obj, PropertyDescriptor descriptor) {

        Object prop = getPropObj(obj, descriptor);

        if (null != prop) {
            return prop.toString();
        }
        return null;
    }

    public static StringBuffer appendResult(StringBuffer str, String prop, String key) {

        if (null != key && 0 < key.length()) {

            // The separator goes in only when something is already present, so matches read "a,
            // b.c".
            if (null != str && 0 < str.length()) str.append(", ");
            if (null != prop && 0 < prop.length()) {
                str.append(prop).append(".");
            }
            str.append(key);
        }

        return str;
    }

    /**
     * Returns a comma-separated list of property paths whose value equals value; e.g. a bean whose
     * user property holds an id of "42" gives "user.id" when searched for "42".
     */
    public static String getSessionKey(Object obj, String value, boolean isTerminateOneKey, int cnt) {

        // stop reflecting at the third level of nesting
        if (3 == cnt) {
            return null;
        }

        StringBuffer sb = new StringBuffer();

        try {
            PropertyDescriptor[] propDescriptors = getPropertyDescriptors(obj);
            String type = null;

            for (int i = 0; i < propDescriptors.length; i++) {
                PropertyDescriptor propDescr = propDescriptors[i];
                // Only String, Integer, int, Long and long properties are compared, via their
                // toString text; other primitives and Class-typed properties are skipped.
                type = propDescr.getPropertyType().getSimpleName();

                if (("String".equals(type)) || ("Integer".equals(type)) || ("int".equals(type)) || ("Long".equals(type))
                        || ("long".equals(type))) {
                    if (value.equals(getPropVal(obj, propDescr))) {
                        sb = appendResult(sb, null, propDescr.getName());
                        if (isTerminateOneKey) break;
                    }
                }

                else if (propDescr.getPropertyType ().isPrimitive()) {	}

                else if ("Class".equals(type)) {   }

                else {
                    // A null or empty result from the nested call appends nothing, because
                    // appendResult ignores empty keys.
                    sb = appendResult(sb, propDescr.getName(),
                        getSessionKey(getPropObj(obj, propDescr), value, isTerminateOneKey, cnt+1));
                    if (isTerminateOneKey) {
                        if (null != sb && 0 < sb.length()) break;
                    }
                }
            }
        } catch (Exception e) {
        }

        return sb.toString();
    }


}
