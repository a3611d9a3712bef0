/*
 * Renders the POLICY_ASSOCIATION cell of the DlpScanSystems view as a colored status label with an
 * icon in place of raw data. The choice rests only on whether the value is null, and both branches
 * set the same four attributes. Errors are logged at WARNING and swallowed.
 */
package com.me.smp.dlp.core.webclient.transformer;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.me.devicemanagement.framework.webclient.authorization.NewViewRolecheckerTransformer;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DlpStyleTransformer extends NewViewRolecheckerTransformer {
	private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
	
	@Override
	public void renderCell(TransformerContext tableContext) {
		String columnAlias = null;
		try {
			super.renderCell(tableContext);
			columnAlias = tableContext.getPropertyName();
			HashMap columnProperties = tableContext.getRenderedAttributes();
			Object presentValue = tableContext.getPropertyValue();
			ViewContext viewCtx = tableContext.getViewContext();
			String viewName = viewCtx.getUniqueId();
 
            if(viewName.equals("DlpScanSystems") && (columnAlias.equals("POLICY_ASSOCIATION"))){
            	if(presentValue != null){	
            		// Any non-null value counts as associated; VALUE is blanked so only the green
            		// prefix text and success icon appear.
            		columnProperties.put("VALUE", "");
            		columnProperties.put("PREFIX_TEXT", "Associated");
            		columnProperties.put("PREFIX_TEXT_CSS", "color--green");
                	tableContext.getRenderedAttributes().put("ICON", "/images/common/sucess-new.png");
                }
            	else{
            		// A null value shows a yellow Unassociated prefix with an alert icon, again
            		// with VALUE blanked.
            		columnProperties.put("VALUE", "");
                	columnProperties.put("PREFIX_TEXT", "Unassociated");
                	columnProperties.put("PREFIX_TEXT_CSS", "color--yellow");
                	tableContext.getRenderedAttributes().put("ICON", "/images/common/alerts_small.png");
            	}
             }
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "DlpStyleTransformer : renderCell : Exception occurred while rendering cell : {0} :\n {1}", new Object[]{columnAlias, e.toString()});
		}
    }
}
