/*
 * Rereads a worker's properties file when the request carries isUpdate=true, then shows a one-line
 * result. An unknown worker type, which gives a null config, or a request without the flag leaves
 * the message "Nothing to update.".
 */
package com.valrabex.sugarloaf.engineer;

import com.valrabex.sugarloaf.AuditLogManager;
import com.valrabex.sugarloaf.ConfigBase;
import com.valrabex.sugarloaf.Logger;
import com.valrabex.sugarloaf.SugarloafProperties;
import com.valrabex.sugarloaf.util.CommonUtil;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class EngineerPageUpdateProp extends EngineerPage {

    @Override
    public void getPage(ServletRequest req, ServletResponse resp, String workerType) {
        ConfigBase conf = AuditLogManager.getInstance().getWorkerConfig(workerType);
        String message = "Nothing to update.";
        if ("true".equals(req.getParameter("isUpdate")) && null != conf) {
            // the same file as the worker's own reload
            String propertiesPath = conf.getPropertiesName();
            // Without a configured name, the worker's default path is used.
            if (CommonUtil.isNullString(propertiesPath)) propertiesPath = conf.getDefaultPropertiesPath();
            try {
                // Constructed only for its side effects and then discarded. An exception here or
                // in the reload sends the error page, and the return keeps this page from also
                // writing to the response.
                new SugarloafProperties(propertiesPath, null);
                AuditLogManager.getInstance().reloadWorkerConfig(workerType);
            } catch (Exception e) {
                Logger.error("Fail to read properties file.", e);
                new EngineerPageError().getPage(req, resp, workerType);
                return;
            }
            message = "The properties have been updated.";
        }
        init(resp);
        getHeader("Update Properties Page");
        out.write("<div class=\"c_title\" style=\"padding:10px 0 5px 5px;\">" + message + "</div>\r\n");
        getFooter();
    }
}
