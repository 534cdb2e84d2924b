/*
 * Base for the HTML pages behind the engineer console. A subclass's getPage calls init first to
 * set the content type and obtain the response writer into out. It then calls getHeader to write
 * the head, styles, a setProp script and the navigation links, writes its own body through out,
 * and ends with getFooter. out is per-instance state that init must set before any of the write
 * methods run.
 */
package com.valrabex.sugarloaf.engineer;

import com.valrabex.sugarloaf.Logger;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Base of the engineer pages served under &lt;context&gt;/sugarEng/.
 */
public abstract class EngineerPage {

    /**
     * Null until init succeeds; if getWriter fails, the failure is only logged and out keeps its
     * previous value.
     */
    protected PrintWriter out;

    /**
     * workerType is passed through to pages that look up a worker's configuration.
     */
    public abstract void getPage(ServletRequest req, ServletResponse resp, String workerType);

    protected void init(ServletResponse resp) {
        // Must precede getWriter, since a charset set after the writer is obtained no longer
        // applies to it.
        resp.setContentType("text/html; charset=UTF-8");
        try {
            out = resp.getWriter();
        } catch (IOException e) {
            Logger.error("Fail to open the engineer page writer.", e);
        }
    }

    protected void getHeader(String title) {
        String legend = "";
        // Takes the comment of the sessionMethod property for the script's first line. The last
        // match wins, and an empty legend remains when none matches.
        for (int i = 0; i < EnumPropInfo.getValues().length; i++) {
            if ("sessionMethod".equals(EnumPropInfo.getValues()[i].getPropName())) {
                legend = EnumPropInfo.getValues()[i].getPropComment();
            }
        }
        out.write("<!DOCTYPE html>\r\n<html>\r\n<head>\r\n<meta charset=\"UTF-8\">\r\n");
        out.write("<title>USER TRACER - " + title + "</title>\r\n");
        out.write("<style type=\"text/css\">\r\n");
        out.write("body { font-family:Arial, sans-serif; font-size:13px; }\r\n");
        out.write(".c_title { font-weight:bold; font-size:15px; color:#2F4F7F; }\r\n");
        out.write(".error { color:#D00000; font-weight:bold; }\r\n");
        out.write(".ut-grid { border:1px solid #DADADB; border-collapse:collapse; }\r\n");
        out.write(".ut-grid td { border:1px solid #DADADB; padding:3px 5px; }\r\n");
        out.write(".ut-grid-head { background:#E4E9F0; }\r\n");
        out.write(".ut-grid-even { background:#FFFFFF; }\r\n");
        out.write(".ut-grid-odd { background:#F4F6F9; }\r\n");
        out.write(".th_info { border:1px solid #DADADB; padding:4px; text-align:left; }\r\n");
        out.write("</style>\r\n");
        out.write("<script type=\"text/javascript\">\r\n");
        // Fills the element with id codearea with properties text, so a page that calls setProp
        // must contain that element. For type 1, key "member.loginId" gives userObject=member and
        // userSessionId=loginId; type 3 keeps only the part before the first dot.
        out.write("function setProp(type, key) {\r\n");
        out.write("var text = '# " + legend + "\\n';\r\n");
        out.write("if (type == 0) {\r\n");
        out.write("text += 'sessionMethod=0\\nuserSessionId=' + key + '\\n';\r\n");
        out.write("} else if (type == 3) {\r\n");
        out.write("text += 'sessionMethod=3\\nuserObject=' + key.substring(0, key.indexOf('.')) + '\\n';\r\n");
        out.write("} else if (type == 1) {\r\n");
        out.write("var dot = key.indexOf('.');\r\n");
        out.write("text += 'sessionMethod=1\\nuserObject=' + key.substring(0, dot) + '\\nuserSessionId=' + key.substring(dot + 1) + '\\n';\r\n");
        out.write("} else {\r\n");
        out.write("text += '# This type can not be used as the user id.\\n';\r\n");
        out.write("}\r\n");
        out.write("document.getElementById('codearea').value = text;\r\n");
        out.write("}\r\n");
        out.write("</script>\r\n");
        out.write("</head>\r\n<body>\r\n");
        out.write("<div style=\"padding:5px 0 10px 5px;\">");
        // Relative links resolve next to the current page, so every page must be served from the
        // same directory level.
        out.write("<a href=\"main\">MAIN</a> | <a href=\"jdbc\">JDBC</a> | <a href=\"session\">SESSION</a> | ");
        out.write("<a href=\"header\">HEADER</a> | <a href=\"classloader\">CLASSLOADER</a>");
        out.write("</div>\r\n");
    }

    protected void getFooter() {
        out.write("</body>\r\n</html>\r\n");
        // Flushing sends the page even when the container would otherwise buffer it.
        out.flush();
    }
}
