/*
 * Replaces the numeric STATUS cell of the DlpCGComputerSummary view with a localized status label,
 * after the parent role-checking transformer has rendered the cell. Other views and columns keep
 * only the parent's rendering, and any exception is logged at WARNING instead of propagating, so
 * one bad cell does not break the table.
 */
package com.me.smp.dlp.core.webclient.transformer;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.webclient.authorization.NewViewRolecheckerTransformer;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DlpCGResourceTransformer extends NewViewRolecheckerTransformer {
	private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
	
	@Override
	public void renderCell(TransformerContext tableContext) {
		int status;
		String columnAlias = null;
		try {
			// Runs first, so the VALUE written below is put after, and replaces, anything the
			// parent stored under that key.
			super.renderCell(tableContext);
			columnAlias = tableContext.getPropertyName();
			HashMap columnProperties = tableContext.getRenderedAttributes();
			Object presentValue = tableContext.getPropertyValue();
			ViewContext viewCtx = tableContext.getViewContext();
			String viewName = viewCtx.getUniqueId();
			
            if(viewName.equals("DlpCGComputerSummary") && (columnAlias.equals("STATUS")) && (presentValue != null)){
            	// A non-numeric value throws NumberFormatException here, which the catch logs; an
            	// unlisted code such as 5 leaves the raw number in the cell.
            	status = Integer.parseInt(presentValue.toString());
            	// 12 = yet to apply, 6 = succeeded, 7 = failed
            	if((presentValue != null) && (status == 12)) {
            		columnProperties.put("VALUE", I18N.getMsg("dc.db.config.status.yet_to_apply"));
                }
            	else if((presentValue != null) && (status == 6)) {
            		columnProperties.put("VALUE", I18N.getMsg("dc.db.config.status.succeeded"));
                }
            	else if((presentValue != null) && (status == 7)) {
            		columnProperties.put("VALUE", I18N.getMsg("dc.db.config.status.failed"));
                }
            }
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "DlpCGResourceTransformer : renderCell : Exception occurred while rendering cell : \n {0}", new Object[]{e});
		}
  }
}
