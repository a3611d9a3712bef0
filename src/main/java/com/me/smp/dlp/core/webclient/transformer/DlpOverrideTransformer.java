/*
 * Turns raw codes in DLP event and audit report cells into localized labels for five listed views
 * and leaves every other view untouched. After the parent renders a cell, a series of independent
 * column checks may each overwrite the VALUE entry of the rendered attribute map. These checks
 * cover justification text, event type, boundary type, email placeholders in file names and paths,
 * and match source. Some rewrites read sibling columns of the same row through associated property
 * values. Any exception stops the remaining checks for that cell and is logged with the column
 * alias.
 */
package com.me.smp.dlp.core.webclient.transformer;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.webclient.authorization.NewViewRolecheckerTransformer;
import com.me.smp.dlp.core.constants.DlpEventReportConstants;
import com.me.smp.dlp.core.constants.DlpFalsePositiveConstants;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FilenameUtils;

public class DlpOverrideTransformer extends NewViewRolecheckerTransformer {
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
			// Gatekeeper list: the view-specific checks below repeat their own subsets, while the
			// boundary, file and source checks apply to all five views.
			List viewNames = Arrays.asList("OverrideAuditTemplate", "EndpointActivityReport", "SensitiveEventsView", "CorpBoundaryFalsePositiveDetails", "SensitiveFileAudit");
            if(viewNames.contains(viewName)) {
                // When the justification is the literal "Others", the cell shows the row's
                // OVERRIDE_COMMENT value instead.
                if((viewName.equals("EndpointActivityReport") || viewName.equals("OverrideAuditTemplate") || viewName.equals("SensitiveEventsView")) && (columnAlias.equals("JUSTICATION_VALUE")) && (presentValue != null) && presentValue.equals("Others")) {
                	columnProperties.put("VALUE", tableContext.getAssociatedPropertyValue("OVERRIDE_COMMENT"));
                }
                
                if((viewName.equals("EndpointActivityReport") || viewName.equals("SensitiveEventsView") || viewName.equals("SensitiveFileAudit")) && (columnAlias.equals("ResFileAudit.EVENT_TYPE")) && (presentValue != null)){
                	
                	// A self override is labelled a business override when the row has a
                	// JUSTICATION_VALUE and a false-positive override when it has none, so the
                	// same event type can render two ways.
                	if(presentValue.equals(DlpFalsePositiveConstants.OVERRIDE_SELF)) {
                		if(tableContext.getAssociatedPropertyValue("JUSTICATION_VALUE") != null) {
                			columnProperties.put("VALUE", I18N.getMsg("smp.dlp.business.override"));
                		}
                		else {
                			columnProperties.put("VALUE", I18N.getMsg("smp.dlp.fp.override"));
                		}
                	}
                	else if(presentValue.equals(DlpFalsePositiveConstants.REPORT_FP)) {
                		columnProperties.put("VALUE", I18N.getMsg("smp.dlp.report.fp"));
                	}
                	else if(presentValue.equals(DlpFalsePositiveConstants.ALLOWED)) {
                		columnProperties.put("VALUE", I18N.getMsg("smp.dlp.allowed"));
                	}
                	else if(presentValue.equals(DlpFalsePositiveConstants.BLOCKED)) {
                		columnProperties.put("VALUE", I18N.getMsg("smp.dlp.blocked"));
                	}
                }
                // Both printer boundary constants map to the one print label; unmatched boundary
                // codes keep the parent's rendering.
                if(columnAlias.equals("ResFileAudit.BOUNDARY_TYPE") && (presentValue != null)){
                	if(presentValue.equals(DlpFalsePositiveConstants.CB_WEB_DOMAIN_ID)) {
                		columnProperties.put("VALUE", I18N.getMsg("smp.dlp.file.upload"));
                	}
                	else if(presentValue.equals(DlpFalsePositiveConstants.CB_DEVICE_ID)) {
                		columnProperties.put("VALUE", I18N.getMsg("smp.dlp.file.transfer"));
                	}
                	else if(presentValue.equals(DlpFalsePositiveConstants.CB_NET_PRINTER_ID) || presentValue.equals(DlpFalsePositiveConstants.CB_USB_PRINTER_ID)) {
                		columnProperties.put("VALUE", I18N.getMsg("smp.dlp.file.print"));
                	}
                	else if(presentValue.equals(DlpFalsePositiveConstants.CB_EMAIL_ID)) {
                		columnProperties.put("VALUE", I18N.getMsg("smp.dlp.email.upload"));
                	}
                	else if(presentValue.equals(DlpFalsePositiveConstants.CB_ENTERPRISE_APP_ID)) {
                		columnProperties.put("VALUE", I18N.getMsg("smp.dlp.file.access"));
                	}
                }
                // These placeholder strings mark email content and not a real file, so they are
                // swapped for localized body and subject labels; ordinary names and paths keep
                // their value.
                if((columnAlias.equals("EventFiles.FILE_NAME") || columnAlias.equals("FILE_PATH")) && (presentValue != null)) {
                	if(presentValue.equals("<email_body>")) {
                		columnProperties.put("VALUE", I18N.getMsg("smp.dlp.transformer.email.body"));
                	}
                	else if(presentValue.equals("<email_subject>")) {
                		columnProperties.put("VALUE", I18N.getMsg("smp.dlp.transformer.email.subject"));
                	}
                }
                if(columnAlias.equals("FILE_NAME")) {
                	// FILE_NAME is derived from the row's FILE_PATH and not from the cell's own
                	// value; a null path throws on the equals call below, which the catch logs.
                	String filePath =  (String) tableContext.getAssociatedPropertyValue("FILE_PATH");
                	if(filePath.equals("<email_body>")) {
                		columnProperties.put("VALUE", I18N.getMsg("smp.dlp.transformer.email.body"));
                	}
                	else if(filePath.equals("<email_subject>")) {
                		columnProperties.put("VALUE", I18N.getMsg("smp.dlp.transformer.email.subject"));
                	}
                	else {
                		// Keeps only the last path segment and accepts either slash style, so
                		// C:\reports\q1.xlsx becomes q1.xlsx.
                		columnProperties.put("VALUE", FilenameUtils.getName(filePath));
                	}
                }
                if(columnAlias.equals("SOURCE_TYPE") && (presentValue != null)) {
                	if(presentValue.equals(DlpEventReportConstants.EXTENSION_MATCH)) {
                		// An extension match shows a plain double dash and no localized label;
                		// each of the other four sources maps to its own message key.
                		columnProperties.put("VALUE", "--");
                	}
                	else if(presentValue.equals(DlpEventReportConstants.WORK_APPLICATION_SOURCE)) {
                		columnProperties.put("VALUE", I18N.getMsg("smp.dlp.transformer.trusted_application"));
                	}
                	else if(presentValue.equals(DlpEventReportConstants.OUTLOOK_APPLICATION_SOURCE)) {
                		columnProperties.put("VALUE", I18N.getMsg("smp.dlp.transformer.trusted_email_domain"));
                	}
                	else if(presentValue.equals(DlpEventReportConstants.WORK_DOMAIN_SOURCE)) {
                		columnProperties.put("VALUE", I18N.getMsg("smp.dlp.transformer.trusted_web_domain"));
                	}
                	else if(presentValue.equals(DlpEventReportConstants.PASSWORD_FILE_SOURCE)) {
                		columnProperties.put("VALUE", I18N.getMsg("smp.dlp.transformer.password_protected_source"));
                	}
                }
            }
		} catch (Exception e) {
			// Logs e.toString() and not the exception object, so no stack trace is recorded.
			LOGGER.log(Level.WARNING, "DlpOverrideTransformer : renderCell : Exception occurred while rendering cell : {0} :\n {1}", new Object[]{columnAlias, e.toString()});
		}
  }
}
