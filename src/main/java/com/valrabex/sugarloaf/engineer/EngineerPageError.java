/*
 * Renders a fixed page reporting that sugarloaf.properties could not be read, placed between the
 * inherited page header and footer; init(resp) runs before anything is written to out.
 */
package com.valrabex.sugarloaf.engineer;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

//↓↓↓↓↓↓↓ START:EngineerPageError ↓↓↓↓↓↓↓
public class EngineerPageError extends EngineerPage {

    @Override
    public void getPage(ServletRequest req,
                        ServletResponse resp,
                        String workerType) {
        init(resp);

        getHeader("Error Page");

        out.write("<div class=\"c_title\" style=\"padding:10px 0 5px 5px;\">ERROR - Fail to read sugarloaf.properties</div>\r\n");

        getFooter();
    }

}



//↑↑↑↑↑↑↑ END:EngineerPageError ↑↑↑↑↑↑↑
