/*
 * Renders an HTML page listing the current HTTP session's attributes. When the vo parameter is
 * present, it instead lists the bean properties of one attribute, or of a nested property reached
 * by a dotted key. getPage writes a header, one table and a footer through the inherited out
 * writer. Each row links back to this page with vo and key set to that row's type and path, so
 * following a TYPE link drills one level deeper. escapeJs and escapeHtml encode each value placed
 * into markup, and the page never creates a session.
 */
package com.valrabex.sugarloaf.engineer;

import com.valrabex.sugarloaf.Logger;
import com.valrabex.sugarloaf.SimplePropertyUtil;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class EngineerPageSession extends EngineerPage {

	/**
	 * Chooses one of three bodies: an error line when no session exists, the property table when
	 * vo is given, and otherwise the attribute list. init runs before any output is written, and
	 * getFooter runs after all of it.
	 */
	public void getPage(ServletRequest request, ServletResponse response, String serviceName) {
		this.init(response);

		Object resultValue = null;
		Object value = null;
		Object attr = null;

		// Passing false means a visit to this page never creates a session. A null result selects
		// the error branch and also leaves out the textarea at the end.
		HttpSession session = ((HttpServletRequest) request).getSession(false);

		// vo is only tested for presence and echoed in the title. The inspected object comes from
		// the session through key, not from this class name.
		String userSessionVOClass = request.getParameter("vo");
		String userDefineSessionName = request.getParameter("key");
		int attrDataType = -1;

		// Row counter starting at 1, so the first row gets ut-grid-even, the second ut-grid-odd,
		// and so on.
		int viewCount = 1;

		String attrKeyTemp = "";
		
		this.getHeader("Session Info Page");
		if(null == session) {
			out.write("<div class=\"c_title\" style=\"padding:10px 0 5px 5px;\">ERROR - There is no session.</div>\r\n");
		} else if(null != userSessionVOClass) {
			out.write("<div style=\"width:100%;\">\r\n");
			out.write("<div class=\"c_title\" style=\"padding:10px 0 5px 5px;\">" + escapeHtml(userSessionVOClass) + " Class Info" + "</div>\r\n");
			out.write("<table cellspacing=\"0\" cellpadding=\"0\" class=\"ut-grid\" style=\"width:98%; table-layout:fixed; word-break:break-all;\">\r\n");
			out.write("<tr class=\"ut-grid-head\">\r\n");
			out.write("<th class=\"th_info\" style=\"width:25%;\">KEY</th>\r\n");
			out.write("<th class=\"th_info\" style=\"width:25%;\">VALUE</th>\r\n");
			out.write("<th class=\"th_info\">TYPE</th>\r\n");
			out.write("</tr>\r\n");

			try {
				// A missing key parameter makes split throw here. The outer catch logs it, and the
				// table is closed with only its header row.
				String[] splitKeys = userDefineSessionName.split("\\.");
				PropertyDescriptor propertyDescriptors[];
				String keyTemp = "";

				// "attr.prop.sub" resolves the nested property of a session attribute
				if(1 < splitKeys.length) {
					attr = session.getAttribute(splitKeys[0]);
					for(int i=1; i<splitKeys.length; i++) {
						keyTemp += "." + splitKeys[i];
					}
					// Worked example: key user.address.city splits into three parts and reads
					// session attribute user. It then builds .address.city, and substring(1) drops
					// the leading dot before address.city is passed as the property path.
					value = SimplePropertyUtil.getProperty(attr, keyTemp.substring(1, keyTemp.length()));

				} else {
					// A key with no dot names the attribute itself, whose properties are then
					// listed.
					attr = session.getAttribute(userDefineSessionName);
					value = attr;
				}
				propertyDescriptors = SimplePropertyUtil.getPropertyDescriptors(value);

				for (PropertyDescriptor pd : propertyDescriptors) {
					String name = pd.getName();

					// Getter failures are caught per property, so one failing getter only blanks
					// its own VALUE cell and the remaining rows are still written.
					try {
						resultValue = SimplePropertyUtil.getProperty(value, name);
					} catch(IllegalAccessException exe) {
						resultValue = "";
						Logger.warn("Session vo class info IllegalAccessException");
					} catch(InvocationTargetException exe) {
						resultValue = "";
						Logger.warn("Session vo class Info InvocationTargetException");
					} catch(NoSuchMethodException exe) {
						resultValue = "";
						Logger.warn("Session vo class Info NoSuchMethodException");
					} catch(Exception exe) {
						resultValue = "";
						Logger.warn("Session vo class Info Exception");
					}

					String type = pd.getPropertyType().getName();

					// Sets 1 for properties whose type name is String, a boxed number or
					// Character, or a primitive numeric or char type. Every other type, boolean
					// included, gets -1, and the code is passed to the client-side setProp call.
					if("java.lang.String".equals(type)||"String".equals(type)||
					"java.lang.Character".equals(type)||"Character".equals(type)||"char".equals(type)||
					"java.lang.Byte".equals(type)||"Byte".equals(type)||"byte".equals(type)||
					"java.lang.Short".equals(type)||"Short".equals(type)||"short".equals(type)||
					"java.lang.Integer".equals(type)||"Integer".equals(type)||"int".equals(type)||
					"java.lang.Long".equals(type)||"Long".equals(type)||"long".equals(type)||
					"java.lang.Float".equals(type)||"Float".equals(type)||"float".equals(type)||
					"java.lang.Double".equals(type)||"Double".equals(type)||"double".equals(type)) {
						attrDataType = 1;
					} else {
						attrDataType = -1;
					}

					out.write("\t\t\t<tr class=\"" + ("ut-grid-" + (1 == viewCount%2?"even":"odd")) + "\">\r\n");
					out.write("\t\t\t\t<td><a href=\"javascript:setProp('"+ attrDataType + "', '" + escapeHtml(escapeJs(userDefineSessionName + "." + name)) + "');\">" + escapeHtml(name) + "</a></td>\r\n");
					out.write("\t\t\t\t<td>");if(null != resultValue){out.print(escapeHtml(resultValue.toString()));}out.write("</td>\r\n");
					// The new key extends the current path by this property name, e.g.
					// user.address, so following the link lists that property's own properties.
					out.write("\t\t\t\t<td><a href='session?vo=" + escapeHtml(type) + "&key=");out.print(escapeHtml(userDefineSessionName + "." + name));out.write("'>" + escapeHtml(type) + "</a></td>\r\n");
					out.write("\t\t\t</tr>\r\n");
					viewCount++;
				}
			} catch(Exception e) {
				Logger.error("Session vo class Info Exception : " + e.getMessage());
				e.printStackTrace();
			}
			out.write("</table>\r\n");
			out.write("<br>\r\n");
			out.write("</div>\r\n");
		} else {
			out.write("<div style=\"width:100%;\">\r\n");
			out.write("<div class=\"c_title\" style=\"padding:10px 0 5px 5px;\">Session Attribute List</div>\r\n");
			out.write("<table cellspacing=\"0\" cellpadding=\"0\" class=\"ut-grid\" style=\"width:98%; table-layout:fixed; word-break:break-all;\">\r\n");
			out.write("<tr class=\"ut-grid-head\">\r\n");
			out.write("<th class=\"th_info\" style=\"width:25%;\">KEY</th>\r\n");
			out.write("<th class=\"th_info\" style=\"width:25%;\">VALUE</th>\r\n");
			out.write("<th class=\"th_info\">TYPE</th>\r\n");
			out.write("</tr>\r\n");

			Object attrValue = null;

			Enumeration enu = session.getAttributeNames();

			while(enu.hasMoreElements()) {
				attrKeyTemp = (String) enu.nextElement();
				attrValue = session.getAttribute(attrKeyTemp);
				String attrType = attrValue.getClass().getName();

				// Here scalar attributes get 0 and HashMap, Hashtable or TreeMap get 3, unlike the
				// 1 used for scalar properties above; anything else is -1. The match is on the
				// exact runtime class name, so a LinkedHashMap, for instance, gets -1.
				if("java.lang.String".equals(attrType)||"String".equals(attrType)||
					"java.lang.Character".equals(attrType)||"Character".equals(attrType)||
					"java.lang.Byte".equals(attrType)||"Byte".equals(attrType)||
					"java.lang.Short".equals(attrType)||"Short".equals(attrType)||
					"java.lang.Integer".equals(attrType)||"Integer".equals(attrType)||
					"java.lang.Long".equals(attrType)||"Long".equals(attrType)||
					"java.lang.Float".equals(attrType)||"Float".equals(attrType)||
					"java.lang.Double".equals(attrType)||"Double".equals(attrType)) {
					attrDataType = 0;
				} else if("java.util.HashMap".equals(attrType)||"HashMap".equals(attrType)||
					"java.util.Hashtable".equals(attrType)||"Hashtable".equals(attrType)||
					"java.util.TreeMap".equals(attrType)||"TreeMap".equals(attrType)) {
					attrDataType = 3;
				} else {
					attrDataType = -1;
				}

				out.write("\t\t\t<tr class=\"" + ("ut-grid-" + (1 == viewCount%2?"even":"odd")) + "\">\r\n");
				// Map attributes pass their key with a trailing dot, so a map stored as prefs is
				// sent to setProp as prefs. Other attributes pass the key alone.
				out.write("\t\t\t\t<td><a href=\"javascript:setProp('" + attrDataType + "', '");if(3 == attrDataType){out.print(escapeHtml(escapeJs(attrKeyTemp+".")));}else{out.print(escapeHtml(escapeJs(attrKeyTemp)));}out.write("');\">"+escapeHtml(attrKeyTemp)+"</a></td>\r\n");
				out.write("\t\t\t\t<td>");if(null != attrValue){out.print(escapeHtml(attrValue.toString()));}out.write("</td>\r\n");
				out.write("\t\t\t\t<td><a href='session?vo=");out.print(escapeHtml(attrType));out.write("&key=");out.print(escapeHtml(attrKeyTemp));out.write("'>"+escapeHtml(attrType)+"</a></td>\r\n");
				out.write("\t\t\t</tr>\r\n");
				viewCount++;
			}
			out.write("\t\t</table>\r\n");
		}

		// Shown below both the attribute list and the property table, but not on the no-session
		// error page. The textarea is always rendered empty.
		if(null != session) {
					out.write("\t\t\t\t\t<br>\r\n");
					out.write("\t\t\t\t\t<div class=\"c_title\" style=\"padding:0 0 5px 5px;\">Generate Properties</div>\r\n");
					out.write("\t\t\t\t\t<textarea id=\"codearea\" name=\"codearea\" rows=\"8\" style=\"width:97%; font-size:15px; border:1px solid #DADADB;\"></textarea>\r\n");
		}

		this.getFooter();
	}

	private static String escapeJs(String text) {
		StringBuffer buffer = new StringBuffer();
		for(int i=0; i<text.length(); i++) {
			char c = text.charAt(i);
			if((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '.' || c == '_') {
				buffer.append(c);
			} else {
				buffer.append(String.format("\\u%04x", (int) c));
			}
		}
		return buffer.toString();
	}

	/**
	 * Replaces the five characters that are special in HTML text and quoted attributes with
	 * entities, so a<b becomes a&lt;b. All other characters pass through unchanged.
	 */
	private static String escapeHtml(String text) {
		StringBuffer buffer = new StringBuffer();
		for(int i=0; i<text.length(); i++) {
			char c = text.charAt(i);
			switch(c) {
				case '<': buffer.append("&lt;"); break;
				case '>': buffer.append("&gt;"); break;
				case '&': buffer.append("&amp;"); break;
				case '"': buffer.append("&quot;"); break;
				case '\'': buffer.append("&#39;"); break;
				default: buffer.append(c);
			}
		}
		return buffer.toString();
	}
}
