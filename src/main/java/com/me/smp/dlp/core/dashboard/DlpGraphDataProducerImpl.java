/*
 * Supplies dashboard graph data for data loss prevention. getGraphColumnsWithValues starts from
 * the superclass's entries and, for three graph names, appends one GraphEntry per item. The items
 * are override counts from FalsePositiveService, sensitive content counts from
 * DlpDashboardDataUtil, and event counts from DlpDashBoardService. Each entry uses the item's
 * display name for both name and label and takes a colour by its position. Override and event
 * entries also get a drill-down link ending in the item's filter value.
 */
package com.me.smp.dlp.core.dashboard;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.webclient.graphs.GraphEntry;
import com.me.devicemanagement.framework.webclient.graphs.data.GraphDataProducer;
import com.me.smp.common.dashboard.SMPGraphUtil;
import com.me.smp.dlp.api.v1.model.OverrideAduitBean;
import com.me.smp.dlp.api.v1.model.SensitiveEventBean;
import com.me.smp.dlp.api.v1.service.FalsePositiveService;
import com.me.smp.dlp.core.util.DlpDashboardDataUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DlpGraphDataProducerImpl extends GraphDataProducer {

	/**
	 * Returns null for every graph name.
	 */
	public HashMap<String, Long> getGraphValues(String graphName, HashMap parameterMap) throws Exception {
		return null;
	}

	@Override
	public LinkedList<GraphEntry> getGraphColumnsWithValues(String graphName, HashMap parameterMap) throws Exception {
		LinkedList<GraphEntry> graphEntries = super.getGraphColumnsWithValues(graphName, parameterMap);
		SMPGraphUtil smpGraphUtil = new SMPGraphUtil();
		
		// The superclass may return null, so an empty list is used to allow appending.
		if(graphEntries == null) {
			graphEntries = new LinkedList<>();
		}

		// Names are compared without regard to case. The checks are separate if statements, but no
		// name passes two of them, so at most one block appends.
		if (graphName.equalsIgnoreCase("sensitive_file_override")) {
			String link = "/webclient#/uems/dataleak-prevention/policies/insights/overrideaudit/overrideaudit-view?justificationFilter="; //NO I18N
			Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
			
			// Overrides are fetched with a null first argument for the current customer. Each bean
			// becomes an entry whose link ends with its justification filter.
			List<OverrideAduitBean> overrideData = new FalsePositiveService().getOverrides(null, customerID);
			int colourIndex = 0;
			for(OverrideAduitBean i: overrideData) {
				GraphEntry graphEntry = new GraphEntry();
				graphEntry.setName(i.getDisplayName());
				graphEntry.setLabel(i.getDisplayName());
				graphEntry.setColor(smpGraphUtil.getColorFromColorMap(colourIndex++));
				graphEntry.setValue((long) i.getCount());
				graphEntry.setActionLink(link + i.getJustificationFilter());
				
				graphEntries.add(graphEntry);
			}
		}

		if (graphName.equalsIgnoreCase("sensitive_content_distribution") || graphName.equalsIgnoreCase("sensitive_content_distribution_sec_dash") ) {
			HashMap<String, Long> data = new DlpDashboardDataUtil().getSensitiveContentDistributionData();

			int colourIndex = 0;
			// Entry order follows HashMap iteration order, so it is not tied to the counts or
			// insertion order.
			for (Map.Entry<String, Long> element : data.entrySet()) {
				GraphEntry graphEntry = new GraphEntry();
				graphEntry.setName(element.getKey());
				graphEntry.setLabel(element.getKey());
				// The colour index wraps at 19, so the twentieth entry reuses colour 0. The other
				// two graphs do not wrap their index.
				graphEntry.setColor(smpGraphUtil.getColorFromColorMap(colourIndex++ % 19));
				graphEntry.setValue(element.getValue());

				graphEntries.add(graphEntry);
			}
		}

		if (graphName.equalsIgnoreCase("dlp_sensitive_events_count")) {
			String link = "/webclient#/uems/reports/dataleak-prevention/reports/activity-report?eventTypeFilter="; //NO I18N
			
			// getSensitiveEventsCount returns whatever it built before a failure, so a query error
			// gives fewer or no entries rather than an exception.
			List<SensitiveEventBean> sensitiveEvents = new DlpDashBoardService().getSensitiveEventsCount();
			int colourIndex = 0;
			for(SensitiveEventBean i: sensitiveEvents) {
				GraphEntry graphEntry = new GraphEntry();
				graphEntry.setName(i.getDisplayName());
				graphEntry.setLabel(i.getDisplayName());
				graphEntry.setColor(smpGraphUtil.getColorFromColorMap(colourIndex++));
				graphEntry.setValue((long) i.getCount());
				graphEntry.setActionLink(link + i.getActionFilter());
				
				graphEntries.add(graphEntry);
			}
		}

		return graphEntries;
	}
}
