/*
 * Writes one table row per EnumJdbcClass entry with its name, its class name, and the patch flag
 * and jar name that ConfigBaseProp reports for that class name.
 */
package com.valrabex.sugarloaf.engineer;

import com.valrabex.sugarloaf.ConfigBaseProp;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class EngineerPageJdbc extends EngineerPage {

    @Override
    public void getPage(ServletRequest req, ServletResponse resp, String workerType) {
        init(resp);
        getHeader("JDBC Info Page");

        out.write("<div class=\"c_title\" style=\"padding:10px 0 5px 5px;\">JDBC Info</div>\r\n");
        out.write("<table cellspacing=\"0\" cellpadding=\"0\" class=\"ut-grid\" style=\"width:98%; table-layout:fixed; word-break:break-all;\">\r\n");
        out.write("<tr class=\"ut-grid-head\"><th class=\"th_info\">NAME</th><th class=\"th_info\">CLASS</th>"
                + "<th class=\"th_info\">PATCHED</th><th class=\"th_info\">JAR</th></tr>\r\n");
        // Starts at 1, so 1 % 2 == 1 marks the first row "even" and shading alternates from there.
        int count = 1;
        for (EnumJdbcClass.EnumJdbcClassItem item : EnumJdbcClass.getValues()) {
            out.write("<tr class=\"ut-grid-" + (1 == count % 2 ? "even" : "odd") + "\">");
            out.write("<td>" + item.getName() + "</td><td>" + item.getClassName() + "</td>");
            // Y or N from ConfigBaseProp.isPatched for this class name.
            out.write("<td>" + (ConfigBaseProp.isPatched(item.getClassName()) ? "Y" : "N") + "</td>");
            out.write("<td>" + ConfigBaseProp.getFileName(item.getClassName()) + "</td></tr>\r\n");
            count++;
        }
        out.write("</table>\r\n");

        getFooter();
    }
}
