/*
 * Builds the engineer main page, which compares the properties file as it is now with the snapshot
 * the running worker loaded. getPage looks up the worker's config through AuditLogManager; without
 * a ConfigBaseProp snapshot it shows only a reload button. Otherwise it rereads the file through
 * getCurrentProperties and lists each property that EnumPropInfo describes, then every other key
 * from either set, sorted. Values that differ or are empty are marked and counted. A warning
 * follows when any line was marked, and an update button appears when the two sets differ; both
 * buttons open the updateProp popup.
 */
package com.valrabex.sugarloaf.engineer;

import com.valrabex.sugarloaf.AuditLogManager;
import com.valrabex.sugarloaf.ConfigBase;
import com.valrabex.sugarloaf.ConfigBaseProp;
import com.valrabex.sugarloaf.Logger;
import com.valrabex.sugarloaf.SugarloafProperties;
import com.valrabex.sugarloaf.util.CommonUtil;

import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

//↓↓↓↓↓↓↓ START:EngineerPageMain ↓↓↓↓↓↓↓
public class EngineerPageMain extends EngineerPage {

    /**
     * Rereads the file from the config's path on every call; on failure it returns an empty
     * Properties, so every listed value then counts as changed or empty and is marked.
     */
    public static Properties getCurrentProperties(ConfigBaseProp configBaseProp) {
        Properties currentProp = null;
        try {
            String myPropFilePath = configBaseProp.getPropertiesName();
            currentProp = new SugarloafProperties(myPropFilePath, EngineerPageMain.class.getClassLoader());

            return currentProp;
        } catch (Exception e) {
            Logger.error("Fail to read properties file.", e);
            currentProp = new Properties();
            return currentProp;
        }
    }

    @Override
    public void getPage(ServletRequest req,
                        ServletResponse resp,
                        String workerType) {
        init(resp);
        AuditLogManager alManager = AuditLogManager.getInstance();
        // workerType selects which worker's config is displayed.
        ConfigBase configBase = alManager.getWorkerConfig(workerType);
        SugarloafProperties sp = null;
        String configFilePath = "";
        if (configBase instanceof ConfigBaseProp) {
            ConfigBaseProp configBaseProp = (ConfigBaseProp)configBase;
            sp = configBaseProp.getSp();
            String myPropFilePath = configBaseProp.getPropertiesName();
            // The label shows the configured path in parentheses; without one it falls back to the
            // classpath location of userTracer.properties, and it stays empty if that resource is
            // not found.
            if (myPropFilePath != null) {
                configFilePath = "(" + myPropFilePath + ")";
            } else {
                configFilePath = "";
                Class clazz = ServletEngMain.class;
                URL url = clazz.getClassLoader().getResource("userTracer.properties");
                if (url != null) {
                    String fileFath = url.getFile();
                    if (fileFath == null) {
                        configFilePath = "";
                    } else {
                        configFilePath = "(" + fileFath + ")";
                    }
                }
            }
        }

        // sp stays null for configs that are not ConfigBaseProp or that carry no snapshot, so the
        // cast in the comparison branch only ever sees a ConfigBaseProp.
        if (null == sp ) {
            getHeader("Main Page");
            out.write("<script type=\"text/javascript\">\r\n");
            out.write("function updateProperties() {\r\n");
            out.write("var w = 400;\r\n");
            out.write("var h = 180;\r\n");
            // Centres the 400x180 popup: an available width of 1920 gives a left position of (1920
            // - 400) / 2 = 760.
            out.write("var l = (screen.availWidth - w) / 2;\r\n");
            out.write("var t = (screen.availHeight - h) / 2;\r\n");
            // The popup opens updateProp with isUpdate=true, a path resolved relative to the
            // current page.
            out.write("window.open('updateProp?isUpdate=true', '', 'left='+l+', top='+t+', width='+w+', height='+h+', location=no, resizable=no, scrollbars=no toolbar=no');\r\n");
            out.write("}\r\n");
            out.write("</script>\r\n");
            out.write("<div class=\"c_title\" style=\"padding:30px 0 0 5px;\">RELOAD PROPERTIES</div>\r\n");
            out.write("<div style=\"padding:15px 0 20px 10px;\">");
            out.write("<input type=\"button\" value=\"RELOAD\" onclick=\"updateProperties();\"/>");
            out.write("</div>");

            getFooter();
        } else {
            Properties currentProp = getCurrentProperties((ConfigBaseProp)configBase);

            int errCount = 0;
            getHeader("Main Page");

            out.write("\t\t\t\t\t<div class=\"c_title\" style=\"padding:10px 0 0 5px;\">");
            out.print("USER TRACER v1.3.52(" + workerType + ")");
            out.write("</div>\r\n");
            out.write("\t\t\t\t\t<div class=\"c_title\" style=\"padding:15px 0 10px 5px;\">Properties Info " + configFilePath + "</div>\r\n");
            out.write("\t\t\t\t\t<div style=\"padding:5px 0 0 5px;\">");
            // Names listed from EnumPropInfo go into alreadyEntered, so the later loops list only
            // keys that EnumPropInfo does not describe.
            TreeSet alreadyEntered = new TreeSet();
            String tmpStr = null;
            for (int i = 0; i < EnumPropInfo.getValues().length; i++) {
                EnumPropInfo.EnumPropInfoItem enumPropInfoItem = EnumPropInfo.getValues()[i];
                alreadyEntered.add(enumPropInfoItem.getPropName());

                // Missing keys become "", so a key absent from both sets still counts as an error
                // through the empty test below.
                String propNow = CommonUtil.null2str(currentProp.getProperty(enumPropInfoItem.getPropName()), "");
                String propOld = CommonUtil.null2str(sp.getProperty(enumPropInfoItem.getPropName()), "");

                // An isFirst value of 1 starts a new group, with a blank line before it.
                if (1 == enumPropInfoItem.getIsFirst()) {
                    out.write("<br>\r\n");
                }

                out.write("\t\t\t\t\t\t<div># " + enumPropInfoItem.getPropComment() + "</div>");

                out.write("\t\t\t\t\t\t<div class=\"");
                // A value is marked when the file and the snapshot differ or when the file value
                // is empty, for example "a" against "b", or "" against "".
                if (!propNow.equals(propOld) || "".equals(propNow)) {
                    out.print("error");
                    errCount++;
                }
                out.write("\">" + enumPropInfoItem.getPropName() + "=");

                out.print(propNow);

                out.write("</div>");
            }

            // 파일에만 있고 소스에는 없는 값 처리
            TreeSet propSet = new TreeSet();
            // Keys from the current file and then from the snapshot are merged; alreadyEntered
            // keeps a key present in both from being added twice, and the TreeSet orders them by
            // name.
            for (Enumeration enumI = currentProp.propertyNames(); enumI.hasMoreElements();) {
                tmpStr = (String)enumI.nextElement();
                if (alreadyEntered.contains(tmpStr)) {
                    continue;
                }
                alreadyEntered.add(tmpStr);
                propSet.add(tmpStr);

            }
            for (Enumeration enumO = sp.propertyNames(); enumO.hasMoreElements();) {
                tmpStr = (String)enumO.nextElement();
                if (alreadyEntered.contains(tmpStr)) {
                    continue;
                }
                alreadyEntered.add(tmpStr);
                propSet.add(tmpStr);
            }

            for (Iterator iter = propSet.iterator(); iter.hasNext();) {
                String key = (String)iter.next();

                String propNow = CommonUtil.null2str(currentProp.getProperty(key), "");
                String propOld = CommonUtil.null2str(sp.getProperty(key), "");

                // These keys have no EnumPropInfo comment, so the key name itself is used as the
                // heading line.
                out.write("\t\t\t\t\t\t<div># " + key + "</div>");

                out.write("\t\t\t\t\t\t<div class=\"");
                if (!propNow.equals(propOld) || "".equals(propNow)) {
                    out.print("error");
                    errCount++;
                }
                out.write("\">" + key + "=");

                out.print(propNow);

                out.write("</div>");
            }

            out.write("\t\t\t\t\t</div>");

            // A single message covers all marked lines, however many there are.
            if (0 < errCount) {
                out.write("\t\t\t\t\t<div class=\"error\" style=\"padding-top:10px; font-size:18px;\">");
                out.print("The properties file has been changed or not entered.");
                out.write("\t\t\t\t\t</div>");
            }

            // This is the same popup script as in the reload branch, so the update button can call
            // it.
            out.write("<script type=\"text/javascript\">\r\n");
            out.write("function updateProperties() {\r\n");
            out.write("var w = 400;\r\n");
            out.write("var h = 180;\r\n");
            out.write("var l = (screen.availWidth - w) / 2;\r\n");
            out.write("var t = (screen.availHeight - h) / 2;\r\n");
            out.write("window.open('updateProp?isUpdate=true', '', 'left='+l+', top='+t+', width='+w+', height='+h+', location=no, resizable=no, scrollbars=no toolbar=no');\r\n");
            out.write("}\r\n");
            out.write("</script>\r\n");

            // Properties.equals compares every entry, so any added, removed or changed key shows
            // the update button; values that are empty in both sets mark lines but do not bring up
            // the button.
            if (!sp.equals(currentProp)) {
                out.write("<div class=\"c_title\" style=\"padding:30px 0 0 5px;\">UPDATE PROPERTIES</div>\r\n");
                out.write("<div style=\"padding:15px 0 20px 10px;\">");
                out.write("<input type=\"button\" value=\"UPDATE\" onclick=\"updateProperties();\"/>");
                out.write("</div>");
            }

            out.write("<div style=\"padding-top:20px;\"></div>\r\n");

            getFooter();
        }
    }
}


//↑↑↑↑↑↑↑ END:EngineerPageMain ↑↑↑↑↑↑↑
