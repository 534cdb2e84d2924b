/*
 * Reads and writes JavaBeans properties along a dot-separated path using the java.beans
 * Introspector. Both path methods split the path into names and look up each name among the
 * current object's property descriptors. Each getter they call steps them to the next object, and
 * setProperty calls the setter instead on the final name. Descriptor lookup uses the runtime class
 * of whatever object the walk has reached, not a declared type.
 */
package com.valrabex.sugarloaf;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.StringTokenizer;

public class SimplePropertyUtil {
	/**
	 * プロパティを取得する。<br>
	 * .区切りパスに対応
	 * @param obj   取得元のオブジェクト
	 * @param next  プロパティ名
	 * @return  プロパティ
	 */
	public static Object getProperty(Object obj, String next)
		throws IllegalAccessException, InvocationTargetException, NoSuchMethodException 
	{
		// StringTokenizer drops empty tokens, so "a..b" walks the same as "a.b", and an empty path
		// returns obj itself untouched.
		StringTokenizer st = new StringTokenizer(next, ".");
		while (st.hasMoreTokens()) {
			String o = st.nextToken();
			PropertyDescriptor[] pds = getPropertyDescriptors(obj);
			PropertyDescriptor pd = null;
			for (int i = 0; i < pds.length; i ++) {
				if (o.equals(pds[i].getName())) {
					pd = pds[i];
					break;
				}
			}
			if (pd == null) {
	            throw new NoSuchMethodException("Property " + o + " is not found in " + obj.getClass().toString());
			}
			if (pd.getReadMethod() == null) {
	            throw new NoSuchMethodException("No Getter of " + o + " is not found in " + obj.getClass().toString());
			}
			// For path "a.b" this becomes obj.getA().getB(); a null result in the middle makes the
			// next descriptor lookup throw IllegalArgumentException.
			obj = pd.getReadMethod().invoke(obj);
		}
		return obj;
	}

	/**
	 * プロパティに値を設定する。<br>
	 * .区切りパスに対応
	 * @param obj   設定元のオブジェクト
	 * @param next  プロパティ名
	 * @param value 値
	 */
	public static void setProperty(Object obj, String next, Object value)
		throws IllegalAccessException, InvocationTargetException, NoSuchMethodException 
	{
		StringTokenizer st = new StringTokenizer(next, ".");
		while (st.hasMoreTokens()) {
			String o = st.nextToken();
			PropertyDescriptor[] pds = getPropertyDescriptors(obj);
			PropertyDescriptor pd = null;
			for (int i = 0; i < pds.length; i ++) {
				if (o.equals(pds[i].getName())) {
					pd = pds[i];
					break;
				}
			}
			if (pd == null) {
	            throw new NoSuchMethodException("Property " + o + " is not found in " + obj.getClass().toString());
			}
			// Only the last name is written: "a.b" with value v runs obj.getA().setB(v), and b
			// needs no getter.
			if (!st.hasMoreTokens()) {
				// 末尾のキーである場合
				Method wm = pd.getWriteMethod();
				if (wm == null) {
		            throw new NoSuchMethodException("No Setter of " + o + " is not found in " + obj.getClass().toString());
				}
				// Method.invoke throws IllegalArgumentException if value does not fit the setter's
				// parameter type.
				wm.invoke(obj, value);
				return;
			}
			if (pd.getReadMethod() == null) {
	            throw new NoSuchMethodException("No Getter of " + o + " is not found in " + obj.getClass().toString());
			}
			obj = pd.getReadMethod().invoke(obj);
		}
	}


    /**
     * Returns the property descriptors of the given class.
     *
     * @return array of property descriptors.
     */
    public static PropertyDescriptor[] getPropertyDescriptors(Class<?> clazz) {
        if (clazz == null) {
            throw new IllegalArgumentException("No bean class specified");
        }

        BeanInfo beanInfo = null;
        try {
            // retrieve the BeanInfo for the class and its superclasses
            beanInfo = Introspector.getBeanInfo(clazz);
        } catch (IntrospectionException e) {
            // Only the message of the introspection failure is kept; the original exception is not
            // attached as a cause.
            throw new IllegalStateException("IntrospectionException: " + e.getMessage());
        }

        return beanInfo.getPropertyDescriptors();

    }

    /**
     * Returns the property descriptors of the given object's class.
     *
     * @return array of property descriptors.
     */
    public static PropertyDescriptor[] getPropertyDescriptors(Object obj) {
        // Rejects null here because a null object has no class to introspect.
        if (obj == null) {
            throw new IllegalArgumentException("No bean object specified");
        }

        return getPropertyDescriptors(obj.getClass());
    }

}
