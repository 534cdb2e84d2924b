/*
 * Lists the class loader chain, starting at the loader of this class and walking getParent up to
 * the bootstrap loader. Each loader gets one table row, with level 0 for the starting loader and
 * alternating row shading.
 */
package com.valrabex.sugarloaf.engineer;

import java.net.URL;
import java.net.URLClassLoader;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class EngineerPageClassLoader extends EngineerPage {

    @Override
    public void getPage(ServletRequest req, ServletResponse resp, String workerType) {
        init(resp);
        getHeader("ClassLoader Info Page");

        out.write("<div class=\"c_title\" style=\"padding:10px 0 5px 5px;\">ClassLoader Info</div>\r\n");
        out.write("<table cellspacing=\"0\" cellpadding=\"0\" class=\"ut-grid\" style=\"width:98%; table-layout:fixed; word-break:break-all;\">\r\n");
        out.write("<tr class=\"ut-grid-head\"><th class=\"th_info\" style=\"width:5%;\">LEVEL</th>"
                + "<th class=\"th_info\" style=\"width:35%;\">CLASSLOADER</th><th class=\"th_info\">URLS</th></tr>\r\n");
        int level = 0;
        // The loop has no exit test of its own; the check at the bottom breaks only after writing
        // the null, bootstrap row. The chain therefore always ends with that row, even when it is
        // the only one.
        for (ClassLoader cl = EngineerPageClassLoader.class.getClassLoader(); ; cl = cl.getParent()) {
            out.write("<tr class=\"ut-grid-" + (0 == level % 2 ? "even" : "odd") + "\"><td>" + level + "</td><td>");
            out.print(null == cl ? "(bootstrap)" : cl.getClass().getName());
            out.write("</td><td>");
            // Only URLClassLoader exposes its URLs; any other loader gets an empty cell.
            if (cl instanceof URLClassLoader) {
                URL[] urls = ((URLClassLoader) cl).getURLs();
                for (int i = 0; i < urls.length; i++) {
                    out.print(urls[i].toString());
                    out.write("<br>");
                }
            }
            out.write("</td></tr>\r\n");
            if (null == cl) {
                break;
            }
            level++;
        }
        out.write("</table>\r\n");

        getFooter();
    }
}
