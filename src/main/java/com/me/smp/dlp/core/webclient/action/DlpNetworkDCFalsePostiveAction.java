/*
 * Supplies the query for the DlpDCfalsepositiveReport view by passing the ruleClassFilter request
 * parameter, which may be null, to DlpWebClientUtil.getDGFP and returning whatever query it
 * builds. Any other view gets null.
 */
package com.me.smp.dlp.core.webclient.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.smp.dlp.core.util.DlpWebClientUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DlpNetworkDCFalsePostiveAction extends DCViewRetrieverAction {
    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");

    @Override
    protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewContext) throws Exception {
        SelectQuery selectQuery = null;
        String viewName = viewContext.getUniqueId();
        HttpServletRequest request = viewContext.getRequest();
        try {
            if (viewName.equals("DlpDCfalsepositiveReport")) {
                String ruleClassFilterVal=request.getParameter("ruleClassFilter");
                selectQuery = new DlpWebClientUtil().getDGFP(ruleClassFilterVal);
            }
        }
        catch (final Exception ex) {
            // A failure in getDGFP is logged and swallowed, so selectQuery stays null and null is
            // returned instead of an exception.
            LOGGER.log(Level.WARNING, "DlpNetworkDCFalsePostiveAction : fetchAndCacheSelectQuery : Exception :", ex);
        }
        return selectQuery;
    }

}
