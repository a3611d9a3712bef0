/*
 * Localizes override types in the corporate-boundary false-positive view and shows a combined
 * false-positive total in the deployed-policies view. Both rewrites change the rendered attribute
 * map after the parent transformer runs. The two view checks are independent, and an exception
 * anywhere is logged with the column alias and swallowed.
 */
package com.me.smp.dlp.core.webclient.transformer;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.webclient.authorization.NewViewRolecheckerTransformer;
import com.me.smp.dlp.core.constants.DlpFalsePositiveConstants;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DlpFalsePositiveTransformer extends NewViewRolecheckerTransformer {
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
			
            if(viewName.equals("CorpBoundaryFalsePositiveDetails") && (columnAlias.equals("ResFPCorporateBoundary.OVERRIDE_TYPE"))){
            	// Null values and values matching neither constant keep the parent's rendering.
            	if((presentValue != null) && (presentValue.equals(DlpFalsePositiveConstants.SELF_OVERRIDDEN))) {
            		columnProperties.put("VALUE", I18N.getMsg("smp.dlp.self.override"));
                }
            	else if((presentValue != null) && (presentValue.equals(DlpFalsePositiveConstants.APPROVAL_PENDING))) {
            		columnProperties.put("VALUE", I18N.getMsg("smp.dlp.report.fp"));
                }
            }
            
            if(viewName.equals("DLPDeployedPolicies") && (columnAlias.equals("FPCOUNT"))){
            	
            	// A missing count is treated as zero, so FPDCCOUNT 3 with FPCBCOUNT null gives 3,
            	// and both null gives 0.
            	Integer fpDCCount = tableContext.getAssociatedPropertyValue("FPDCCOUNT") != null ? (Integer) tableContext.getAssociatedPropertyValue("FPDCCOUNT") :0;
            	Integer fpCBCount = tableContext.getAssociatedPropertyValue("FPCBCOUNT") != null ? (Integer) tableContext.getAssociatedPropertyValue("FPCBCOUNT") :0;
            	// The sum replaces the FPCOUNT column's own value, so the cell shows the total of
            	// the two associated counts from the same row.
            	columnProperties.put("VALUE", (fpDCCount + fpCBCount));
            }
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "DlpFalsePositiveTransformer : renderCell : Exception occurred while rendering cell : {0} \n {1} ", new Object[]{columnAlias, e.toString()});
		}
  }
}
