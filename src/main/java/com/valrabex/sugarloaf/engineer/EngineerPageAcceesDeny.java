/*
 * Renders a 403 page that shows the requester's address as ServletEngMain.getUserIp reports it.
 * The status is set before init obtains the writer, so it is in place before any body output can
 * commit the response.
 */
package com.valrabex.sugarloaf.engineer;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

public class EngineerPageAcceesDeny extends EngineerPage {

    @Override
    public void getPage(ServletRequest req, ServletResponse resp, String workerType) {
        ((HttpServletResponse) resp).setStatus(HttpServletResponse.SC_FORBIDDEN);
        init(resp);
        getHeader("Access Denied");
        out.write("<div class=\"error\" style=\"padding:10px 0 5px 5px;\">ACCESS DENIED - ");
        out.print(ServletEngMain.getUserIp(req));
        out.write("</div>\r\n");
        getFooter();
    }
}
