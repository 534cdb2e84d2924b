/*
 * Renders every HTTP request header as a two-column key/value table, placed inside the inherited
 * page header and footer. getPage walks the header names, fetches each value and writes both
 * through escapeHtml, so client-sent header text appears as literal characters rather than as
 * markup. Rows alternate between the ut-grid-even and ut-grid-odd classes.
 */
package com.valrabex.sugarloaf.engineer;

import java.util.Enumeration;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

//↓↓↓↓↓↓↓ START:EngineerPageHeader ↓↓↓↓↓↓↓
public class EngineerPageHeader extends EngineerPage {

    @Override
    public void getPage(ServletRequest req,
                        ServletResponse resp,
                        String workerType) {
        init(resp);

        getHeader("Request Header Info Page");

        HttpServletRequest request = (HttpServletRequest)req;

        String key = null;
        String val = null;
        Enumeration myenum = request.getHeaderNames();

        // to toggle the row color
        int count = 1;
        String trClassName = null;

        // Table 시작
        out.write("<div style=\"width:100%;\">\r\n");

        out.write("<div class=\"c_title\" style=\"padding:10px 0 5px 5px;\">");
        out.print("Header Info");
        out.write("</div>\r\n");

        // A fixed table layout with break-all makes long header values wrap within the 98% width
        // instead of widening the table.
        out.write("<table cellspacing=\"0\" cellpadding=\"0\" class=\"ut-grid\" style=\"width:98%; table-layout:fixed; word-break:break-all;\">\r\n");

        out.write("<tr class=\"ut-grid-head\">\r\n");
        out.write("<th class=\"th_info\" style=\"width:25%;\">KEY</th>\r\n");
        out.write("<th class=\"th_info\" style=\"width:25%;\">VALUE</th>\r\n");
        out.write("</tr>\r\n");

        while (myenum.hasMoreElements()) {
            key = (String)myenum.nextElement();
            // getHeader returns the first value, so for a header sent several times only that
            // first value is shown.
            val = request.getHeader(key);
            // 짝수/홀수 변환
            trClassName = (1 == (count % 2)? "even" : "odd");

            // count starts at 1, so the first row is "even" and the second "odd"; count 3 gives 3
            // % 2 == 1, which is "even" again.
            out.write("\t\t\t<tr class=\"");
            out.print("ut-grid-" + trClassName);
            out.write("\">\r\n");

            out.write("<td>" + escapeHtml(key));
            out.write("</td>\r\n");
            out.write("<td>" + escapeHtml(val));
            out.write("</td>\r\n");


            out.write("</tr>\r\n");
            count ++;
        }
        // Table 끝
        out.write("</table>\r\n");

        out.write("<br>\r\n");

        out.write("</div>\r\n");


        getFooter();

    }

    // escape request data before writing it into the page
    private static String escapeHtml(String str) {
        // A missing value is shown as the text "null" rather than as an empty cell.
        if (str == null) {
            return "null";
        }
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            // Only these five characters change; for example a<b becomes a&lt;b and the rest is
            // copied as is.
            switch (ch) {
                case '<': buf.append("&lt;"); break;
                case '>': buf.append("&gt;"); break;
                case '&': buf.append("&amp;"); break;
                case '"': buf.append("&quot;"); break;
                case '\'': buf.append("&#39;"); break;
                default: buf.append(ch);
            }
        }
        return buf.toString();
    }

}



//↑↑↑↑↑↑↑ END:EngineerPageHeader ↑↑↑↑↑↑↑
