/*
 * Handles queue entries whose payload is a JSON string by handing the work to EventReportUtil or
 * DlpResourcePolicyUtil. The event, content and tracking handlers cast the payload to String, pass
 * it on unchanged, and log any exception instead of throwing it. The two resource-policy handlers
 * parse the JSON themselves. One rewrites a resource's policy association, settings,
 * leak-prevention rules, corporate boundary and classification-rule relations; the other removes
 * them. Each call creates its own util objects, so only the static logger is shared between calls.
 */
package com.me.smp.dlp.core.agent;

import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.eventlog.EventConstant;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.resource.ResourceDataProvider;
import com.me.smp.dlp.core.service.listernerDataProcessor.DlpFPListenerDataProcessor;
import com.me.smp.dlp.core.util.DlpResourcePolicyUtil;
import com.me.smp.dlp.core.util.EventReportUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DlpAgentDataHandler {
	private static final Logger LOGGER = Logger.getLogger("DlpQueueLogger");
	private String sourceClass;

	{
		sourceClass = DlpAgentDataHandler.class.getName();
	}

	/**
	 * The raw string goes to addNewEvents. Any failure, including a ClassCastException when the
	 * payload is not a String, is logged at SEVERE and swallowed, so the caller never sees an
	 * exception.
	 */
	public void processDlpEventData(DCQueueData qData) {
		try {
			String strqData = (String) qData.queueData;
			new EventReportUtil().addNewEvents(strqData);
			LOGGER.log(Level.INFO, "Old event data processing END");
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception: DlpAgentDataHandler :: processDlpEventData", ex);
		}
	}

	/**
	 * Follows the same pattern as processDlpEventData but routes to addDLPEventData and logs the
	 * payload at FINE first.
	 */
	public void processDLPEventData(DCQueueData qData){

		try {
			String queueData = (String) qData.queueData;
			LOGGER.log(Level.FINE, "Event data: {0}", queueData);
			new EventReportUtil().addDLPEventData(queueData);
			LOGGER.log(Level.INFO, "Event data processing END");
		}catch (Exception e){
			LOGGER.log(Level.SEVERE, "Exception: DlpAgentDataHandler :: processDLPEventData ", e);
		}
	}

	public void processContentDistribution(DCQueueData qData) {
		try {
			String strqData = (String) qData.queueData;
			LOGGER.log(Level.FINE, "Content Dist data: {0}", strqData);
			new EventReportUtil().addContentDistribution(strqData);
			LOGGER.log(Level.INFO, "Content Dist data processing END");
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception: DlpAgentDataHandler :: processContentDistribution ", ex);
		}
	}

	public void processDlpEventMetrack(DCQueueData qData) {
		try {
			String strqData = (String) qData.queueData;
			LOGGER.log(Level.FINE, "DLP ME Track data: {0}", strqData);
			new EventReportUtil().addOrUpdateDlpMetrackEventData(strqData);
			LOGGER.log(Level.INFO, "DLP ME Track data processing END");
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception: DlpAgentDataHandler :: processDlpEventMetrack ", ex);
		}
	}

	/**
	 * JSONException from parsing the payload or reading resourceID or policyLoadedInfo reaches the
	 * caller. Failures after the policy list is built are caught and logged.
	 */
	public void processDLPResourcePolicyData(DCQueueData qData) throws JSONException {
		String resourceName = null;
		String strqData = (String) qData.queueData;
		List<Long> policyIDs = new ArrayList<>();
		JSONObject policyDetailJO = new JSONObject(strqData);
		Long resourceID = policyDetailJO.getLong("resourceID");
		JSONArray policyLoadedInfo = (JSONArray) policyDetailJO.get("policyLoadedInfo");

		if (policyLoadedInfo != null) {
			// Collects policyID from each entry in payload order. For example,
			// [{"policyID":3},{"policyID":7}] gives [3,7]. If the list ends up empty, nothing
			// below runs, so no association, detail or event-log change is made.
			for (int i = 0; i < policyLoadedInfo.length(); i++) {
				JSONObject policyObject = (JSONObject) policyLoadedInfo.get(i);
				policyIDs.add(policyObject.getLong("policyID"));
			}
		}
		LOGGER.log(Level.INFO, "resource ID - {0}; policy IDs - {1}", new Object[]{resourceID, policyIDs});
		if (!policyIDs.isEmpty()) {
			try {
				resourceName = ResourceDataProvider.getResourceName(resourceID);
				DlpResourcePolicyUtil dlpResourcePolicyUtil = new DlpResourcePolicyUtil();
				DCEventLogUtil dcEventLogUtil =  DCEventLogUtil.getInstance();
				// On failure this inner try records the fail event and logs the error, then still
				// continues to the detail rewrite below. Detail rows are therefore rewritten even
				// when the association update failed.
				try {
					// Existing policy rows for this resource are cleared (this call receives the
					// new IDs and 9) before the loaded policies are written with 6, the current
					// time and the localized success text.
					dlpResourcePolicyUtil.deleteExistingResourcePolicies(Collections.singletonList(resourceID), policyIDs, 9);
					dlpResourcePolicyUtil.addOrUpdateResourceAssociatedToPolicy(resourceID, policyIDs, 6, System.currentTimeMillis(), I18N.getMsg("smp.dlp.policystatus.success"));
					dcEventLogUtil.addEvent(40100, EventConstant.DC_SYSTEM_USER, null, "smp.dlp.eventlog.policy_deploy_success", resourceName, true);
				}catch (Exception e){
					dcEventLogUtil.addEvent(40101, EventConstant.DC_SYSTEM_USER, null, "smp.dlp.eventlog.policy_deploy_fail", resourceName, true);
					LOGGER.log(Level.SEVERE, "Exception: DlpAgentDataHandler :: processDLPResourcePolicyData 1 ", e);
				}
				// After deleteDetailResPolicy, each section is added back from the payload in
				// turn. getJSONObject throws if policySettings, dlpLeakPreventRules or dataGroups
				// is missing. The outer catch then logs it, leaving only the sections written
				// before the failing step.
				dlpResourcePolicyUtil.deleteDetailResPolicy(resourceID);
				JSONObject policySettingJO = policyDetailJO.getJSONObject("policySettings");
				dlpResourcePolicyUtil.addOrUpdatePolicySetting(resourceID, policySettingJO);
				JSONObject dlpLeakPreventionJSON = policyDetailJO.getJSONObject("dlpLeakPreventRules");
				dlpResourcePolicyUtil.addOrUpdateLeakPreventionOfResource(resourceID, dlpLeakPreventionJSON);
				dlpResourcePolicyUtil.addOrUpdateResCorporateBoundary(resourceID, policyDetailJO);
				ArrayList<Long> ruleIdList = new ArrayList<>();
				JSONObject dataGroupJO = policyDetailJO.getJSONObject("dataGroups");
				JSONArray classificationGroups = dataGroupJO.getJSONArray("classificationGroups");
				// Flattens classificationGroups[].category[].categoryRules[].ruleID into one list
				// in payload order, keeping duplicates. For example, two groups holding rules 11
				// and then 12, 12 give [11,12,12].
				for (int i = 0; i < classificationGroups.length(); i++) {
					JSONArray categoryArray = classificationGroups.getJSONObject(i).getJSONArray("category");
					for (int j = 0; j < categoryArray.length(); j++) {
						JSONArray categoryRulesArray = categoryArray.getJSONObject(j).getJSONArray("categoryRules");
						for (int k = 0; k < categoryRulesArray.length(); k++) {
							JSONObject dataRuleJO = categoryRulesArray.getJSONObject(k);
							ruleIdList.add(dataRuleJO.getLong("ruleID"));
						}
					}
				}
				dlpResourcePolicyUtil.addOrUpdateResourceToClassificationRel(resourceID, ruleIdList);
				LOGGER.log(Level.INFO, "Resource policy data processing END");
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, "Exception: DlpAgentDataHandler :: processDLPResourcePolicyData 2 ", ex);
			}
		}
	}

	/**
	 * Parsing errors reach the caller. The removal steps run in order (policy rows with a null
	 * policy list, FP data for the resource, then detail rows), and the first failure stops the
	 * rest and is logged.
	 */
	public void deleteDLPResourcePolicyData(DCQueueData qData) throws JSONException {
		String strqData = (String) qData.queueData;
		JSONObject policyDetailJO = new JSONObject(strqData);
		Long resourceID = policyDetailJO.getLong("resourceID");
		LOGGER.log(Level.INFO, "resource ID - {0}", resourceID);
		try {
			DlpResourcePolicyUtil dlpResourcePolicyUtil = new DlpResourcePolicyUtil();
			dlpResourcePolicyUtil.deleteExistingResourcePolicies(Collections.singletonList(resourceID), null);
			new DlpFPListenerDataProcessor().updateFPonPolicyOrResourceDelete(null, new Long[]{resourceID}, null);
			dlpResourcePolicyUtil.deleteDetailResPolicy(resourceID);
			LOGGER.log(Level.INFO, "Resource policy delete processing END");
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception: DlpAgentDataHandler :: deleteDLPResourcePolicyData ", ex);
		}
	}

}
