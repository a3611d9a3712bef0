/*
 * Serves data loss prevention security feeds to the dashboard by turning the graph's filterValue
 * into an optional action ID and passing it to DlpDashBoardService.getHTMLFeeds.
 */
package com.me.smp.dlp.core.dashboard;

import com.me.uems.dashboard.core.handler.SecurityFeedDataProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DlpHTMLFeedProducerImpl extends SecurityFeedDataProvider {

	private static Logger logger=Logger.getLogger("DataLossPreventionLogger");

	/**
	 * Returns null, not an empty list, when building feeds fails, including when filterValue is
	 * not a number.
	 */
	public java.util.List<HashMap> getSecurityFeeds(Properties graphProperties) {
		List<HashMap> feeds = null;

		try 
		{	
			Long actionID = null;
			String filterValue = (String) graphProperties.get("filterValue");
			
			// A missing or empty filter, or "all" in any case, leaves actionID null so that no
			// action filter is applied.
			if(filterValue != null && !filterValue.isEmpty() && !filterValue.equalsIgnoreCase("all")) {
				actionID = Long.parseLong(filterValue);
			}
			feeds = new DlpDashBoardService().getHTMLFeeds(actionID);
		} catch (Exception exception) {
			logger.log(Level.SEVERE, "class : DlpHTMLFeedProducerImpl , method : getDlpFeeds ::", exception); //NO I18N
		}
		return feeds;
	}
}
