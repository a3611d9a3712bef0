/*
 * Carries one customer's audit and archive settings between JSON and the rest of the code, and
 * flattens them into a map for callers that want key-value data. Jackson fills the nullable fields
 * through the setters. fetchAsMap then reads them and swaps each null for a fallback value.
 */
package com.me.smp.dlp.api.v1.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.me.smp.common.constants.AuditSettingConstants;

import java.util.HashMap;

/**
 * Jackson reads and writes this bean inside an outer object keyed "auditsetting", as in
 * {"auditsetting": {"customerID": 7}}. It ignores properties it does not know instead of failing.
 */
@JsonTypeName("auditsetting")
@JsonTypeInfo(include = JsonTypeInfo.As.WRAPPER_OBJECT, use = JsonTypeInfo.Id.NAME)
@JsonIgnoreProperties(ignoreUnknown=true)
public class AuditSettingBean
{
	private Long customerID;
	private Boolean isAuditReportEnabled;
	private Integer daysToRetailAuditData;
	private Boolean isArchiveEnabled;
	private Integer daysToRetainArchivedFiles;
	private String archivePath;
	private Integer eventDataTimePeriod;
	private Integer delayInterval;

	public Long getCustomerID() {
		return customerID;
	}
	public void setCustomerID(Long customerID) {
		this.customerID = customerID;
	}
	public Integer getDaysToRetailAuditData() {
		return daysToRetailAuditData;
	}
	public void setDaysToRetailAuditData(Integer daysToRetailAuditData) {
		this.daysToRetailAuditData = daysToRetailAuditData;
	}
	public Integer getDaysToRetainArchivedFiles() {
		return daysToRetainArchivedFiles;
	}
	public void setDaysToRetainArchivedFiles(Integer daysToRetainArchivedFiles) {
		this.daysToRetainArchivedFiles = daysToRetainArchivedFiles;
	}
	public Boolean getIsAuditReportEnabled() {
		return isAuditReportEnabled;
	}
	public void setIsAuditReportEnabled(Boolean auditReportEnabled) {
		isAuditReportEnabled = auditReportEnabled;
	}
	public Boolean getIsArchiveEnabled() {
		return isArchiveEnabled;
	}
	public void setIsArchiveEnabled(Boolean archiveEnabled) {
		isArchiveEnabled = archiveEnabled;
	}
	public String getArchivePath() {
		return archivePath;
	}
	public void setArchivePath(String archivePath) {
		this.archivePath = archivePath;
	}
	public Integer getEventDataTimePeriod() {
		return eventDataTimePeriod;
	}
	public void setEventDataTimePeriod(Integer eventDataTimePeriod) {
		this.eventDataTimePeriod = eventDataTimePeriod;
	}
	public Integer getDelayInterval() {
		return delayInterval;
	}
	public void setDelayInterval(Integer delayInterval) {
		this.delayInterval = delayInterval;
	}
	
	/**
	 * Builds a fresh map on each call, so changes to the map do not reach the bean. Nulls fall
	 * back to 0, false or the AuditSettingConstants defaults. The archive flag and path are stored
	 * under the keys "isArchieveEnabled" and "archievePath", which differ from the JSON property
	 * names. delayInterval is not written at all.
	 */
	public HashMap<String, Object> fetchAsMap() {
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		// The int 0 and the Long give the conditional the type long, so a null ID yields 0L and a
		// set ID is unboxed and boxed again.
		Long customerId = this.customerID != null ? this.customerID : 0;
		hashMap.put("customerID", customerId);
		hashMap.put("isAuditReportEnabled", (this.isAuditReportEnabled != null ? this.isAuditReportEnabled : false));
		hashMap.put("daysToRetailAuditData", (this.daysToRetailAuditData != null ? this.daysToRetailAuditData : AuditSettingConstants.DEFAULT_DAYS_TO_RETAIN));
		hashMap.put("isArchieveEnabled", (this.isArchiveEnabled != null ? this.isArchiveEnabled : false));
		hashMap.put("daysToRetainArchivedFiles", (this.daysToRetainArchivedFiles != null ? this.daysToRetainArchivedFiles : AuditSettingConstants.DEFAULT_FILE_DAYS_TO_RETAIN));
		hashMap.put("archievePath", (this.archivePath != null ? this.archivePath : AuditSettingConstants.DLP_ARCHIVE_DEFAULT_BASE_PATH));
		// A set period is stored as an Integer, but the fallback is the String "5400". Callers
		// reading this key must accept both types.
		hashMap.put("eventDataTimePeriod", (this.eventDataTimePeriod != null ? this.eventDataTimePeriod : (5400+"")));
		return hashMap;
	}
}
