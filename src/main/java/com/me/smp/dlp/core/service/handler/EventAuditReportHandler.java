/*
 * Applies per-customer retention to DLP audit rows. For customers with archiving enabled, it
 * writes old allowed and overridden file events and email events to CSV files in batches of 5000,
 * deleting each batch's rows once its file is written, then prunes expired CSV files and deletes
 * whatever old rows remain. For other customers it only deletes old rows. cleanUpEventReport
 * drives the whole pass per customer, and the public archive and cleanup methods derive a cut-off
 * from one shared current time and a retention in days. The query helpers each open and close
 * their own connection, so batches share no state besides the database. The same run also records,
 * per customer, how many days passed between the first policy and reaching the event limit.
 */
package com.me.smp.dlp.core.service.handler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.me.dc.server.factory.DLPApiFactoryProvider;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.common.constants.AuditSettingConstants;
import com.me.smp.dlp.core.constants.DlpConstants;
import com.me.smp.dlp.core.constants.DlpCorpBoundaryConstants;
import com.me.smp.dlp.core.constants.DlpFalsePositiveConstants;
import com.me.smp.dlp.core.dataprovider.dlp.EventAuditDataProvider;
import com.me.smp.dlp.core.util.DlpParamUtil;

import java.io.File;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Stateless apart from the shared logger, so one instance can run cleanUpEventReport repeatedly;
 * every call reads settings afresh and keeps its results only in locals.
 */
public class EventAuditReportHandler {
	private static final Logger LOGGER = Logger.getLogger("DlpAddonLogger");

	/** Cleaning up the Event Audit Report for all the customers based on their event audit settings */
	public void cleanUpEventReport() throws Exception {
			// One timestamp is taken per run and passed to every archive, file-pruning and cleanup
			// call, so all customers in a run share the same cut-off base even when the run takes
			// long.
			long currentTime = System.currentTimeMillis();
			EventAuditDataProvider eventAuditDataProvider = new EventAuditDataProvider();
			// The properties map customer ID to a retention in days; a null or empty result skips
			// the whole run, including the event-limit tracking below.
			Properties eventAuditSettingProps = eventAuditDataProvider.getEventAuditSettings();
			
			if (eventAuditSettingProps != null && !eventAuditSettingProps.isEmpty()) {
				// Keys are cast straight to Long, and the values are parsed with Long.parseLong
				// further down, so a key or value of another form throws out of this method and
				// stops the remaining customers.
				List<Long> customerIds = eventAuditSettingProps.keySet().stream().map(cxId -> (Long) cxId).collect(Collectors.toList());
				// Holds only customers that crossed the event limit in this run; it is written
				// back once, after the loop.
				HashMap<Long,String> auditMetrackMap = new HashMap<Long,String>();
				// Both params are read in one bulk call for all customers; a customer with no
				// stored value reads as null in the lookups below.
				HashMap<Long,String> firstPolicyMap = DlpParamUtil.getDlpCustomerParamFromDB("_dlp_fistPolicyCreationTime", customerIds, false);
				HashMap<Long,String> limitReachedMap = DlpParamUtil.getDlpCustomerParamFromDB("_dlp_limitReachedDayCount", customerIds, false);

				// Archive settings keyed by customer ID; each enabled customer's map must hold
				// "path", since it is read with toString() below, and may hold "daysToRetain" for
				// file pruning.
				HashMap<Long, HashMap<String, Object>> archiveCustomerMap = DLPApiFactoryProvider.getDLPMetaDataApi().getArchiveSettings(AuditSettingConstants.DLP_EVENT_DATA_ARCHIVE_MODULE_ID);
				for (Long customerID : customerIds) {
					// Archiving runs only when the settings map is non-empty and this customer is
					// enabled in it.
					if(!archiveCustomerMap.isEmpty() && DLPApiFactoryProvider.getDLPMetaDataApi().isArchiveEnabled(archiveCustomerMap,customerID)){
						HashMap<String, Object> archiveMap = archiveCustomerMap.get(customerID);
						// Returns false if any batch throws; the email pass below still runs
						// either way, and only the final DB cleanup depends on both results.
						boolean eventArchived = archiveEventAuditReportAndDBCleanup(customerID, Long.parseLong(eventAuditSettingProps.get(customerID).toString()), currentTime, archiveMap.get("path").toString());
						// Removes expired event CSVs under the archive path; its own failures are
						// logged inside and do not affect the flags used below.
						deleteArchivedEventFiles(customerID, currentTime, archiveMap, false);
						// Same retention days and cut-off as the event pass, but reading EmailDLP
						// rows by EMAIL_SENT_TIME and writing under EmailAuditData.
						boolean emailArchived = archiveEmailAuditReportAndDBCleanup(customerID, Long.parseLong(eventAuditSettingProps.get(customerID).toString()), currentTime, archiveMap.get("path").toString());
						deleteArchivedEventFiles(customerID, currentTime, archiveMap, true);
						// Archiving only covers allowed and overridden events. This pass then
						// deletes every remaining row older than the cut-off, whatever its event
						// type, so it has to run after both archive passes and only when both succeed.
						if (eventArchived && emailArchived) {
							eventAuditReportDBCleanup(customerID, Long.parseLong(eventAuditSettingProps.get(customerID).toString()), currentTime);
						}
					}
					// This is the opposite of the branch above, so each customer gets at most one
					// DB cleanup pass per run.
					if(!DLPApiFactoryProvider.getDLPMetaDataApi().isArchiveEnabled(archiveCustomerMap, customerID)){
						// Without archiving, rows older than the cut-off are deleted outright with
						// nothing written to disk.
						eventAuditReportDBCleanup(customerID, Long.parseLong(eventAuditSettingProps.get(customerID).toString()), currentTime);
					}
					// Counting happens only once a first-policy time is on record and no day count
					// has been stored yet; the count is not limited to old rows and covers every
					// ResFileAudit row of the customer.
					if (firstPolicyMap.get(customerID) != null && limitReachedMap.get(customerID) == null) {
							SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ResFileAudit"));
							query.addJoin(new Join("ResFileAudit", "Resource", new String[] {"RESOURCE_ID"},new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
							Criteria criteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
							query.setCriteria(criteria);
							// Reaching exactly MAX_EVENT_LIMIT rows already counts as hitting the
							// limit.
							if(DBUtil.getRecordCount(query, "ResFileAudit", "FILE_AUDIT_ID") >= DlpConstants.MAX_EVENT_LIMIT) {
									// Whole days between the first policy creation and now. For
									// example, a gap of 259200000 ms is stored as 3.
									Long noOfDays = (SyMUtil.getCurrentTimeInMillis()- Long.parseLong(firstPolicyMap.get(customerID))) / DlpConstants.ONE_DAY_MILLI_SECONDS;
									auditMetrackMap.put(customerID,Long.toString(noOfDays));
							}
					}
				}
				// Called even when the map is empty; customers stored here carry a value under the
				// same param name, which limitReachedMap reads at the top of later runs, so they
				// skip the count above.
				DlpParamUtil.updateDlpCustomerParam("_dlp_limitReachedDayCount",auditMetrackMap);
			}
	}
	
	/**
	 * Prunes archived CSV files for one customer and one kind of data. It targets the
	 * EventAuditData or EmailAuditData folder under the configured path, asks the file API for csv
	 * files older than currentTime minus daysToRetain days, and deletes those whose name contains
	 * the customer prefix. Missing settings, a non-positive retention or a missing folder make it
	 * return without deleting; every exception is logged and swallowed, so the caller never sees a
	 * failure.
	 */
	public void deleteArchivedEventFiles(Long customerId, Long currentTime, HashMap<String, Object>archiveMap, Boolean isEmail) {
		try {
			// The prefix matches the start of names written by generateEventAuditArchiveFile or
			// generateEmailAuditArchiveFile, for example "EventAudit_42" for customer 42.
			String filePrefix = isEmail ? "EmailAudit_" + customerId : "EventAudit_" + customerId;
			if (archiveMap == null || !archiveMap.containsKey("path") || !archiveMap.containsKey("daysToRetain")) {
                    return;
            }
            String path = archiveMap.get("path") != null ? archiveMap.get("path").toString(): "";
            path = path + File.separator + (isEmail ? "EmailAuditData" : "EventAuditData");
            // daysToRetain is parsed from its string form, so a value like "7" works and a
            // non-numeric one throws into the catch below; a null value becomes 0 and stops the
            // prune.
            Integer daysToRetain = archiveMap.get("daysToRetain") != null ? Integer.parseInt(archiveMap.get("daysToRetain").toString()) : 0;
            if (path.isEmpty() || daysToRetain <= 0) {
                    return;
            }
            // To delete the archive file based on days to retain given in settings from customer.
            long beforeNDays = currentTime -(daysToRetain * 24 * 60 * 60 * 1000L);
            // Checking the folder first lets a customer that has never archived this kind of data
            // be skipped quietly.
            if(ApiFactoryProvider.getFileAccessAPI().isFileExists(path)){
            	ArrayList<String> fileNames = ApiFactoryProvider.getFileAccessAPI().getAllOldFilesList(path, null, beforeNDays, "csv");
            	for (String fileName : fileNames) {
                    if (fileName.contains(filePrefix)) {
                            ApiFactoryProvider.getFileAccessAPI().deleteFile(fileName);
                    }
                }
            }
		}
        catch (Exception ex) {
           LOGGER.log(Level.SEVERE, "Exception while deleting archive file : ", ex);
        }
}
	/**
	 * Archives one customer's allowed and overridden file events older than the cut-off. It counts
	 * the matching rows, derives a batch count, and has each batch write a CSV and then delete the
	 * rows it wrote. A batch that throws stops the loop, so earlier batches stay archived and
	 * deleted while later rows remain in the database, and the method returns false.
	 */
	public boolean archiveEventAuditReportAndDBCleanup(long customerID, long days, long currentTime, String filePath) {
		boolean status = true;
		try {
			Integer batchCount = 5000;
			Integer start = 0;

			// The cut-off is currentTime minus (days - 1) whole days, and only strictly older rows
			// are taken. For example, days 30 gives currentTime - 2505600000 ms (29 days), and
			// days 1 gives currentTime itself.
			long beforeNDays = currentTime - ((days - 1) * 24 * 60 * 60 * 1000L);
			Integer datavolume = eventDataVolumeToBeArchived(beforeNDays, customerID);
			// Integer division plus one always yields at least one batch: 0 rows gives 1, 5000
			// gives 2, and 12000 gives 3. A batch that finds no rows writes nothing.
			Integer batches = (datavolume / batchCount) + 1;

			// start is passed as 0 every time; each batch deletes the rows it just wrote, so the
			// next read from offset 0 returns the following rows in FILE_AUDIT_ID order.
			for (int i = 0; i < batches; i++) {
				generateEventAuditArchiveFile(i, start, batchCount, beforeNDays, customerID, filePath);
			}
		}
		catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception while archiving up EventAuditReport : ", ex);
			status = false;
		}
		return status;
	}
	/**
	 * Email counterpart of archiveEventAuditReportAndDBCleanup, with the same cut-off formula and
	 * batching, working on EmailDLP rows selected by EMAIL_SENT_TIME.
	 */
	public boolean archiveEmailAuditReportAndDBCleanup(long customerID, long days, long currentTime, String filePath) {
		boolean status = true;
		try {
			Integer batchCount = 5000;
			Integer start = 0;

			long beforeNDays = currentTime - ((days - 1) * 24 * 60 * 60 * 1000L);
			Integer datavolume = emailDataVolumeToBeArchived(beforeNDays, customerID);
			Integer batches = (datavolume / batchCount) + 1;

			for (int i = 0; i < batches; i++) {
				generateEmailAuditArchiveFile(i, start, batchCount, beforeNDays, customerID, filePath);
			}
		}
		catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception while archiving up EmailAuditReport : ", ex);
			status = false;
		}
		return status;
	}
		/**
		 * Deletes every event row and then every email row of the customer older than the cut-off,
		 * with no filter on event type. It works in batches of 5000, found by fresh ID lookups
		 * from offset 0. The cut-off uses the same (days - 1) formula as the archive passes, so
		 * after archiving it covers the same time window those passes used.
		 */
		public boolean eventAuditReportDBCleanup(long customerID, long days, long currentTime) {
			boolean status = true;
			try {
				Integer batchCount = 5000;
				Integer start = 0;
	
				long beforeNDays = currentTime - ((days - 1) * 24 * 60 * 60 * 1000L);
				Integer dataVolume = eventDataVolumeToBeCleaned(beforeNDays, customerID);
				Integer batches = (dataVolume / batchCount) + 1;
	
				for (int i = 0; i < batches; i++) {
					// Per-batch errors are logged inside deleteEventAudit and not rethrown, so a
					// failing batch does not stop the later ones.
					deleteEventAudit(i, start, batchCount, beforeNDays, customerID);
				}
				
				// Email rows are counted only after the event deletion loop finishes; the same
				// batch formula then applies to the email count.
				dataVolume = emailDataVolumeToBeCleaned(beforeNDays, customerID);
				batches = (dataVolume / batchCount) + 1;
	
				for (int i = 0; i < batches; i++) {
					deleteEmailAudit(i, start, batchCount, beforeNDays, customerID);
				}
			}
			catch (Exception ex) {
				LOGGER.log(Level.SEVERE, "Exception while cleaning up AuditReport : ", ex);
				status = false;
			}
			return status;
		}
		
	/**
	 * Writes one batch of archived file events. It fetches up to limit rows, builds the file name
	 * from the latest EVENT_TIME in the batch, writes the CSV and only then deletes the rows whose
	 * IDs went into it. Any exception, including one caused by a fetch that returned an empty map,
	 * is rethrown as RuntimeException, so the archive loop stops and reports false.
	 */
	private void generateEventAuditArchiveFile(final int batch, final int start, final int limit, final Long beforeNDays, final Long customerID, final String path) {
		try {
			// A blank or null path falls back to the default archive folder constant; a given path
			// gets the EventAuditData subfolder, which deleteArchivedEventFiles also prunes.
			final String filePath = path != null && !(path.trim().isEmpty()) ? path + File.separator + "EventAuditData" : AuditSettingConstants.DLP_EVENT_ARCHIVE_DEFAULT_PATH; 
			final Map dataMap = getArchiveEventAuditData(start, limit, beforeNDays, customerID);
			String fileContent = dataMap.get("content") != null ? dataMap.get("content").toString() : null;
			// Names follow EventAudit_<customer>_<dd_MM_yyyy>_<batch>.csv, for example
			// EventAudit_42_dd_MM_yyyy_0.csv for the first batch; the batch index keeps names
			// apart within one run when batches share the same latest day. If the fetch failed,
			// maximumEventTime is absent and toString throws here.
			final String fileName = "EventAudit_" + customerID + "_" + getMaxEventDate(Long.valueOf(Long.parseLong(dataMap.get("maximumEventTime").toString()))) + "_" + batch + ".csv";
			// An empty batch writes no file and deletes nothing, which is how a final batch with
			// no rows left ends quietly.
			if (fileContent != null && !fileContent.isEmpty()) {
				ApiFactoryProvider.getFileAccessAPI().writeFile(filePath + File.separator + fileName,fileContent.getBytes());
			
				Set<Long> processedAuditIds = dataMap.get("processedAuditIds") != null ? (HashSet) dataMap.get("processedAuditIds") : new HashSet<Long>();
				// Because the delete follows the write, rows are removed from the database only
				// once their CSV exists; a write failure throws before this line and leaves them
				// in place.
				deleteArchievedAuditData(processedAuditIds,false);
			}
		}
		catch (final Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception while generating archive file for EventAuditReport : ", ex);
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Email counterpart of generateEventAuditArchiveFile, writing
	 * EmailAudit_<customer>_<dd_MM_yyyy>_<batch>.csv under EmailAuditData and deleting the
	 * EmailDLP rows by EMAIL_DETAIL_ID.
	 */
	private void generateEmailAuditArchiveFile(final int batch, final int start, final int limit, final Long beforeNDays, final Long customerID, final String path) {
		try {
			final String filePath = path != null && !(path.trim().isEmpty()) ? path + File.separator + "EmailAuditData" : AuditSettingConstants.DLP_EMAIL_ARCHIVE_DEFAULT_PATH; 
			final Map dataMap = getArchiveEmailAuditData(start, limit, beforeNDays, customerID);
			String fileContent = dataMap.get("content") != null ? dataMap.get("content").toString() : null;
			final String fileName = "EmailAudit_" + customerID + "_" + getMaxEventDate(Long.valueOf(Long.parseLong(dataMap.get("maximumEventTime").toString()))) + "_" + batch + ".csv";
			if (fileContent != null && !fileContent.isEmpty()) {
				ApiFactoryProvider.getFileAccessAPI().writeFile(filePath + File.separator + fileName,fileContent.getBytes());
				Set<Long> processedAuditIds = dataMap.get("processedAuditIds") != null ? (HashSet) dataMap.get("processedAuditIds") : new HashSet<Long>();
				deleteArchievedAuditData(processedAuditIds,true);
			}
		}
		catch (final Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception while generating archive file for EmailAuditReport : ", ex);
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * One delete batch: it looks up to limit old event IDs from startIndex and deletes them. The
	 * lookup returns an empty set on error, and any exception here is only logged.
	 */
	private void deleteEventAudit(final int batch, final int start, final int limit, final Long beforeNDays, final Long customerID) {
		try {
			Set<Long> processedAuditIds = getEventAuditData(start, limit, beforeNDays, customerID);
			deleteArchievedAuditData(processedAuditIds,false);
		}
		catch (final Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception while generating archive file for EventAuditReport : ", ex);
		}
	}
	
	/**
	 * Email counterpart of deleteEventAudit, looking up EMAIL_DETAIL_IDs and deleting them with
	 * isEmail true.
	 */
	private void deleteEmailAudit(final int batch, final int start, final int limit, final Long beforeNDays, final Long customerID) {
		try {
			Set<Long> processedAuditIds = getEmailAuditData(start, limit, beforeNDays, customerID);
			deleteArchievedAuditData(processedAuditIds,true);
		}
		catch (final Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception while generating archive file for EmailAuditReport : ", ex);
		}
	}

	/**
	 * Deletes by ID with an IN criterion on EmailDLP.EMAIL_DETAIL_ID or
	 * ResFileAudit.FILE_AUDIT_ID, chosen by isEmail, which must be non-null because it is unboxed
	 * in the ternary. Failures are logged and not rethrown, so callers cannot tell whether rows
	 * were removed.
	 */
	private void deleteArchievedAuditData(final Set<Long> auditIds,Boolean isEmail) {
		try {
				Criteria criteria=isEmail ? new Criteria(Column.getColumn("EmailDLP", "EMAIL_DETAIL_ID"), auditIds.toArray(), QueryConstants.IN) : new Criteria(Column.getColumn("ResFileAudit", "FILE_AUDIT_ID"), auditIds.toArray(), QueryConstants.IN);
				SyMUtil.getPersistence().delete(criteria);
			}
		catch (final Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception while deleting the AuditReport data (deleteArchievedAuditData) : ", ex);
		}
	}
	
	/**
	 * Returns the IDs of up to limit ResFileAudit rows of the customer with EVENT_TIME before the
	 * cut-off, of any event type, after skipping startIndex rows. No sort column is set, so the
	 * database decides which matching rows come back; callers delete whatever set they get. On
	 * error the set holds what was read so far, possibly nothing.
	 */
	private Set<Long> getEventAuditData(final int startIndex, final int limit, final Long beforeNDays, final Long customerID) {
		Connection con = null;
		DataSet ds = null;
		Set<Long> auditIds = new HashSet<>();
		try {
			final RelationalAPI relAPI = RelationalAPI.getInstance();
			con = relAPI.getConnection();
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ResFileAudit"));
				selectQuery.addJoin(new Join("ResFileAudit", "Resource", new String[] {"RESOURCE_ID"},new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
				selectQuery.addSelectColumn(Column.getColumn("ResFileAudit", "FILE_AUDIT_ID"));
				Criteria criteria = new Criteria(Column.getColumn("ResFileAudit", "EVENT_TIME"), beforeNDays, QueryConstants.LESS_THAN);
				criteria = criteria.and(new Criteria(new Column("Resource", "CUSTOMER_ID"), customerID,
						QueryConstants.EQUAL));
				selectQuery.setCriteria(criteria);
				selectQuery.setRange(new Range(startIndex, limit));
				ds = relAPI.executeQuery(selectQuery, con);
				if (ds != null) {
					while (ds.next()) {
						auditIds.add((Long) ds.getValue("FILE_AUDIT_ID"));
					}
				}
				ds.close();
		}
		catch (final Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception while getting  EventAuditReport DO : ", ex);
		}
		finally {
			try {
				if (con != null) {
					con.close();
				}
				if (ds != null) {
					ds.close();
				}
			}
			catch (final Exception ex) {}
		}
		return auditIds;
	}
	
	/**
	 * Email counterpart of getEventAuditData, filtering EmailDLP by EMAIL_SENT_TIME and returning
	 * EMAIL_DETAIL_IDs.
	 */
	private Set<Long> getEmailAuditData(final int startIndex, final int limit, final Long beforeNDays, final Long customerID) {
		Connection con = null;
		DataSet ds = null;
		Set<Long> auditIds = new HashSet<>();
		try {
			final RelationalAPI relAPI = RelationalAPI.getInstance();
			con = relAPI.getConnection();
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EmailDLP"));
				selectQuery.addJoin(new Join("EmailDLP", "Resource", new String[] {"RESOURCE_ID"},new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
				selectQuery.addSelectColumn(Column.getColumn("EmailDLP", "EMAIL_DETAIL_ID"));
				Criteria criteria = new Criteria(Column.getColumn("EmailDLP", "EMAIL_SENT_TIME"), beforeNDays,
						QueryConstants.LESS_THAN);
				criteria = criteria.and(new Criteria(new Column("Resource", "CUSTOMER_ID"), customerID,
						QueryConstants.EQUAL));
				selectQuery.setCriteria(criteria);
				selectQuery.setRange(new Range(startIndex, limit));
				ds = relAPI.executeQuery(selectQuery, con);
				if (ds != null) {
					while (ds.next()) {
						auditIds.add((Long) ds.getValue("EMAIL_DETAIL_ID"));
					}
				}
				ds.close();
		}
		catch (final Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception while getting  EmailAuditReport DO : ", ex);
		}
		finally {
			try {
				if (con != null) {
					con.close();
				}
				if (ds != null) {
					ds.close();
				}
			}
			catch (final Exception ex) {}
		}
		return auditIds;
	}

	/**
	 * Fetches one page of archivable file events and hands the result set to the formatting
	 * overload; an error before formatting returns an empty map, which makes the caller's
	 * file-name step throw.
	 */
	private Map getArchiveEventAuditData(final int startIndex, final int limit, final Long beforeNDays, final Long customerID) {
		Map archiveDataMap = new HashMap<>();
		Connection con = null;
		DataSet ds = null;
		
		try {
			final RelationalAPI relAPI = RelationalAPI.getInstance();
			con = relAPI.getConnection();
			SelectQuery selectQuery = getEventAuditReportQuery();
			Criteria criteria = new Criteria(Column.getColumn("ResFileAudit", "EVENT_TIME"), beforeNDays, QueryConstants.LESS_THAN);
			criteria = criteria.and(new Criteria(new Column("Resource", "CUSTOMER_ID"), customerID,
					QueryConstants.EQUAL));
			// Only ALLOWED and OVERRIDE_SELF events are archived; other event types stay in the
			// table until the cleanup pass deletes them.
			criteria = criteria.and(new Criteria( new Column("ResFileAudit", "EVENT_TYPE"), 
					new Long[] {DlpFalsePositiveConstants.ALLOWED,DlpFalsePositiveConstants.OVERRIDE_SELF}, QueryConstants.IN));
			// EventFiles rows tied to an email are excluded, which leaves them to the email
			// archive and its join on EMAIL_DETAIL_ID.
			criteria = criteria.and(new Criteria( new Column("EventFiles", "EMAIL_DETAIL_ID"),(null), QueryConstants.EQUAL));
			selectQuery.setCriteria(criteria);
			selectQuery.setRange(new Range(startIndex, limit));
			ds = relAPI.executeQuery(selectQuery, con);
			archiveDataMap = getArchiveEventAuditData(ds);
			ds.close();
		}
		catch (final Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception while getting  EventAuditReport DO : ", ex);
		}
		finally {
			try {
				if (con != null) {
					con.close();
				}
				if (ds != null) {
					ds.close();
				}
			}
			catch (Exception ex) {}
		}
		return archiveDataMap;
	}
	
	/**
	 * Email counterpart of the paged fetch above; it has no null-email filter because its
	 * EventFiles join already goes through EMAIL_DETAIL_ID.
	 */
	private Map getArchiveEmailAuditData(final int startIndex, final int limit, final Long beforeNDays, final Long customerID) {
		Map archiveDataMap = new HashMap<>();
		Connection con = null;
		DataSet ds = null;
		
		try {
			final RelationalAPI relAPI = RelationalAPI.getInstance();
			con = relAPI.getConnection();
			SelectQuery selectQuery = getEmailAuditReportQuery();
			Criteria criteria = new Criteria(Column.getColumn("EmailDLP", "EMAIL_SENT_TIME"), beforeNDays, QueryConstants.LESS_THAN);
			criteria = criteria.and(new Criteria(new Column("Resource", "CUSTOMER_ID"), customerID,
					QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria( new Column("EmailDLP", "EVENT_TYPE"), 
					new Long[] {DlpFalsePositiveConstants.ALLOWED,DlpFalsePositiveConstants.OVERRIDE_SELF}, QueryConstants.IN));
			selectQuery.setCriteria(criteria);
			selectQuery.setRange(new Range(startIndex, limit));
			ds = relAPI.executeQuery(selectQuery, con);
			archiveDataMap = getArchiveEmailAuditData(ds);
			ds.close();
		}
		catch (final Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception while getting  EmailAuditReport DO : ", ex);
		}
		finally {
			try {
				if (con != null) {
					con.close();
				}
				if (ds != null) {
					ds.close();
				}
			}
			catch (Exception ex) {}
		}
		return archiveDataMap;
	}

	/**
	 * Turns each result row into one CSV line of nine fields ending in a newline, and collects the
	 * FILE_AUDIT_IDs and the largest EVENT_TIME. These go into the map under content,
	 * processedAuditIds and maximumEventTime. A row that fails to parse ends the loop and leaves
	 * the map empty, since the entries are put only after the loop.
	 */
	private Map getArchiveEventAuditData(DataSet ds) {
		HashMap archiveDataMap = new HashMap<>();
		String data = null;
		Long maximumEventTime = 0L;
		Set<Long> auditIds = new HashSet<>();
		try {
			StringBuilder stringBuilder = new StringBuilder();
			if (ds != null) {
				while (ds.next()) {
					stringBuilder = appendValueTrailingComma(stringBuilder, ds.getValue("FILE_AUDIT_ID"), false);
					stringBuilder = appendValueTrailingComma(stringBuilder, ds.getValue("NAME"), false);
					stringBuilder = appendValueTrailingComma(stringBuilder, ds.getValue("USER"), false);
					// BOUNDARY_TYPE is parsed as a number and looked up in
					// DlpCorpBoundaryConstants.BOUNDARY_TYPE, so the CSV holds the label rather
					// than the code.
					stringBuilder = appendValueTrailingComma(stringBuilder, DlpCorpBoundaryConstants.BOUNDARY_TYPE.get(Long.parseLong(ds.getValue("BOUNDARY_TYPE").toString())), false);
					stringBuilder = appendValueTrailingComma(stringBuilder, ds.getValue("BOUNDARY_VALUE"), false);
					stringBuilder = appendValueTrailingComma(stringBuilder, ds.getValue("EVENT_TIME"), false);
					// The query returns only ALLOWED or OVERRIDE_SELF rows, so exactly one label
					// is written per line. An override with a justification is labelled a business
					// override, and one without is labelled a false-positive override.
					if (Long.parseLong(ds.getValue("EVENT_TYPE").toString()) == DlpFalsePositiveConstants.ALLOWED
							.longValue()) {
						stringBuilder = appendValueTrailingComma(stringBuilder, "Allowed", false);
					}
					else if (Long.parseLong(ds.getValue("EVENT_TYPE").toString()) == DlpFalsePositiveConstants.OVERRIDE_SELF
							.longValue()) {
								if (ds.getValue("JUSTICATION_VALUE") != null) {
									stringBuilder = appendValueTrailingComma(stringBuilder, "Business Override", false);
								}
								else {
									stringBuilder = appendValueTrailingComma(stringBuilder, "False Positive Override", false);
								}
						
					}
					stringBuilder = appendValueTrailingComma(stringBuilder, ds.getValue("FILE_NAME"), false);
					// For the last field, justification "Others" writes the free-text
					// OVERRIDE_COMMENT, any other justification writes itself, and a missing one
					// writes "--"; passing true ends the line.
					if (ds.getValue("JUSTICATION_VALUE") != null) {
						if (ds.getValue("JUSTICATION_VALUE").toString().equals("Others")) {
							stringBuilder = appendValueTrailingComma(stringBuilder, ds.getValue("OVERRIDE_COMMENT"), true);
						}
						else {
							stringBuilder = appendValueTrailingComma(stringBuilder, ds.getValue("JUSTICATION_VALUE"),true);
						}
					}
					else {
						stringBuilder = appendValueTrailingComma(stringBuilder, "--", true);
					}
					// Because the query inner-joins EventFiles, an event with several files yields
					// several lines, but its ID enters the set once.
					auditIds.add((Long) ds.getValue("FILE_AUDIT_ID"));
					// The maximum starts at 0, so with no rows it stays 0; the file name built
					// from it then goes unused because no file is written.
					if (Long.parseLong(ds.getValue("EVENT_TIME").toString()) > maximumEventTime) {
						maximumEventTime = Long.parseLong(ds.getValue("EVENT_TIME").toString());
					}
				}
			}
			data = stringBuilder.toString();
			archiveDataMap.put("content", data);
			archiveDataMap.put("processedAuditIds", auditIds);
			archiveDataMap.put("maximumEventTime", maximumEventTime);
		}
		catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception while converting  EventAuditReport DS to String : ", ex);
		}
		return archiveDataMap;
	}
	
	/**
	 * Email version of the formatter, with thirteen fields per line: ID, resource name, subject,
	 * user, attachments, sent time, body, from, to, event label, BCC, CC and justification.
	 * EMAIL_SENT_TIME feeds maximumEventTime.
	 */
	private Map getArchiveEmailAuditData(DataSet ds) {
		HashMap archiveDataMap = new HashMap<>();
		String data = null;
		Long maximumEventTime = 0L;
		Set<Long> auditIds = new HashSet<>();
		try {
			StringBuilder stringBuilder = new StringBuilder();
			if (ds != null) {
				while (ds.next()) {
					stringBuilder = appendValueTrailingComma(stringBuilder, ds.getValue("EMAIL_DETAIL_ID"), false);
					stringBuilder = appendValueTrailingComma(stringBuilder, ds.getValue("NAME"), false);
					stringBuilder = appendValueTrailingComma(stringBuilder, ds.getValue("EMAIL_SUBJECT"), false);
					stringBuilder = appendValueTrailingComma(stringBuilder, ds.getValue("USER"), false);
					stringBuilder = appendValueTrailingComma(stringBuilder, ds.getValue("ATTACHMENTS"), false);
					stringBuilder = appendValueTrailingComma(stringBuilder, ds.getValue("EMAIL_SENT_TIME"), false);
					stringBuilder = appendValueTrailingComma(stringBuilder, ds.getValue("EMAIL_BODY"), false);
					stringBuilder = appendValueTrailingComma(stringBuilder, ds.getValue("EMAIL_FROM"), false);
					stringBuilder = appendValueTrailingComma(stringBuilder, ds.getValue("EMAIL_TO"), false);
					if (Long.parseLong(ds.getValue("EVENT_TYPE").toString()) == DlpFalsePositiveConstants.ALLOWED
							.longValue()) {
						stringBuilder = appendValueTrailingComma(stringBuilder, "Allowed", false);
					}
					else if (Long.parseLong(ds.getValue("EVENT_TYPE").toString()) == DlpFalsePositiveConstants.OVERRIDE_SELF
							.longValue()) {
								if (ds.getValue("JUSTICATION_VALUE") != null) {
									stringBuilder = appendValueTrailingComma(stringBuilder, "Business Override", false);
								}
								else {
									stringBuilder = appendValueTrailingComma(stringBuilder, "False Positive Override", false);
								}
						
					}
					stringBuilder = appendValueTrailingComma(stringBuilder, ds.getValue("EMAIL_BCC"), false);
					stringBuilder = appendValueTrailingComma(stringBuilder, ds.getValue("EMAIL_CC"), false);
					if (ds.getValue("JUSTICATION_VALUE") != null) {
						if (ds.getValue("JUSTICATION_VALUE").toString().equals("Others")) {
							stringBuilder = appendValueTrailingComma(stringBuilder, ds.getValue("OVERRIDE_COMMENT"), true);
						}
						else {
							stringBuilder = appendValueTrailingComma(stringBuilder, ds.getValue("JUSTICATION_VALUE"),true);
						}
					}
					else {
						stringBuilder = appendValueTrailingComma(stringBuilder, "--", true);
					}
					auditIds.add((Long) ds.getValue("EMAIL_DETAIL_ID"));
					if (Long.parseLong(ds.getValue("EMAIL_SENT_TIME").toString()) > maximumEventTime) {
						maximumEventTime = Long.parseLong(ds.getValue("EMAIL_SENT_TIME").toString());
					}
				}
			}
			data = stringBuilder.toString();
			archiveDataMap.put("content", data);
			archiveDataMap.put("processedAuditIds", auditIds);
			archiveDataMap.put("maximumEventTime", maximumEventTime);
		}
		catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception while converting  EmailAuditReport DS to String : ", ex);
		}
		return archiveDataMap;
	}

	/**
	 * Base query for the event archive fetch. The inner joins keep only events with a Resource and
	 * at least one EventFiles row, the left joins add the override comment and justification when
	 * present, and ascending FILE_AUDIT_ID gives each batch a fixed order.
	 */
	private SelectQuery getEventAuditReportQuery() {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ResFileAudit"));
		selectQuery.addJoin(new Join("ResFileAudit", "Resource", new String[] {"RESOURCE_ID"},new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
		selectQuery.addJoin(new Join("ResFileAudit","EventFiles", new String[] {"FILE_AUDIT_ID"}, new String[] {"FILE_AUDIT_ID"}, Join.INNER_JOIN));
		selectQuery.addJoin(new Join("EventFiles","ResBusinessOverride", new String[] {"FILE_ID"}, new String[] {"FILE_ID"}, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("ResBusinessOverride","DLPJustification", new String[] {"JUSTICATION_ID"}, new String[] {"JUSTICATION_ID"}, Join.LEFT_JOIN));
		selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("Resource", "NAME"));
		selectQuery.addSelectColumn(Column.getColumn("ResFileAudit", "FILE_AUDIT_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ResFileAudit", "USER"));
		selectQuery.addSelectColumn(Column.getColumn("ResFileAudit", "BOUNDARY_TYPE"));
		selectQuery.addSelectColumn(Column.getColumn("ResFileAudit", "BOUNDARY_VALUE"));
		selectQuery.addSelectColumn(Column.getColumn("ResFileAudit", "EVENT_TIME"));
		selectQuery.addSelectColumn(Column.getColumn("ResFileAudit", "EVENT_TYPE"));
		selectQuery.addSelectColumn(Column.getColumn("EventFiles", "FILE_NAME"));
		selectQuery.addSelectColumn(Column.getColumn("ResBusinessOverride", "OVERRIDE_COMMENT"));
		selectQuery.addSelectColumn(Column.getColumn("DLPJustification", "JUSTICATION_VALUE"));
		selectQuery.addSortColumn(new SortColumn(Column.getColumn("ResFileAudit", "FILE_AUDIT_ID"), true));
		return selectQuery;
	}
	
	/**
	 * Same shape as getEventAuditReportQuery, but rooted at EmailDLP, joining EventFiles through
	 * EMAIL_DETAIL_ID and sorted by that ID.
	 */
	private SelectQuery getEmailAuditReportQuery() {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EmailDLP"));
		selectQuery.addJoin(new Join("EmailDLP", "Resource", new String[] {"RESOURCE_ID"},new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
		selectQuery.addJoin(new Join("EmailDLP","EventFiles", new String[] {"EMAIL_DETAIL_ID"}, new String[] {"EMAIL_DETAIL_ID"}, Join.INNER_JOIN));
		selectQuery.addJoin(new Join("EventFiles","ResBusinessOverride", new String[] {"FILE_ID"}, new String[] {"FILE_ID"}, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("ResBusinessOverride","DLPJustification", new String[] {"JUSTICATION_ID"}, new String[] {"JUSTICATION_ID"}, Join.LEFT_JOIN));
		selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("Resource", "NAME"));
		selectQuery.addSelectColumn(Column.getColumn("EmailDLP", "EMAIL_DETAIL_ID"));
		selectQuery.addSelectColumn(Column.getColumn("EmailDLP", "EMAIL_SUBJECT"));
		selectQuery.addSelectColumn(Column.getColumn("EmailDLP", "USER"));
		selectQuery.addSelectColumn(Column.getColumn("EmailDLP", "ATTACHMENTS"));
		selectQuery.addSelectColumn(Column.getColumn("EmailDLP", "EMAIL_SENT_TIME"));
		selectQuery.addSelectColumn(Column.getColumn("EmailDLP", "EMAIL_BODY"));
		selectQuery.addSelectColumn(Column.getColumn("EmailDLP", "EMAIL_FROM"));
		selectQuery.addSelectColumn(Column.getColumn("EmailDLP", "EMAIL_TO"));
		selectQuery.addSelectColumn(Column.getColumn("EmailDLP", "EVENT_TYPE"));
		selectQuery.addSelectColumn(Column.getColumn("EmailDLP", "EMAIL_BCC"));
		selectQuery.addSelectColumn(Column.getColumn("EmailDLP", "EMAIL_CC"));
		selectQuery.addSelectColumn(Column.getColumn("ResBusinessOverride", "OVERRIDE_COMMENT"));
		selectQuery.addSelectColumn(Column.getColumn("DLPJustification", "JUSTICATION_VALUE"));
		selectQuery.addSortColumn(new SortColumn(Column.getColumn("EmailDLP", "EMAIL_DETAIL_ID"), true));
		return selectQuery;
	}
	
	/**
	 * Counts the rows the event archive will read, using the same filters as
	 * getArchiveEventAuditData placed in the EventFiles join condition, so the batch count follows
	 * the pages it fetches. The count is over joined rows, and any error leaves it at 0, which
	 * still yields one batch.
	 */
	private Integer eventDataVolumeToBeArchived(final Long beforeNDays, final Long customerID) {
		Connection con = null;
		DataSet ds = null;
		Integer dataVolume = 0;
		try {
			final RelationalAPI relAPI = RelationalAPI.getInstance();
			con = relAPI.getConnection();
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ResFileAudit"));
			selectQuery.addJoin(new Join("ResFileAudit", "Resource", new String[] {"RESOURCE_ID"},new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
			Criteria eventFileJoinCriteria = new Criteria(new Column("ResFileAudit", "FILE_AUDIT_ID"),
					new Column("EventFiles", "FILE_AUDIT_ID"), QueryConstants.EQUAL);
					eventFileJoinCriteria = eventFileJoinCriteria.and(new Criteria(new Column("EventFiles","EMAIL_DETAIL_ID"), null, QueryConstants.EQUAL));
					eventFileJoinCriteria = eventFileJoinCriteria.and(new Criteria( new Column("ResFileAudit", "EVENT_TYPE"), new Long[] {DlpFalsePositiveConstants.ALLOWED,DlpFalsePositiveConstants.OVERRIDE_SELF}, QueryConstants.IN));

			selectQuery.addJoin(new Join("ResFileAudit", "EventFiles", eventFileJoinCriteria, Join.INNER_JOIN));
			Criteria criteria = new Criteria(Column.getColumn("ResFileAudit", "EVENT_TIME"), beforeNDays, QueryConstants.LESS_THAN);
			criteria = criteria.and(new Criteria(new Column("Resource", "CUSTOMER_ID"), customerID,
					QueryConstants.EQUAL));
			selectQuery.setCriteria(criteria);
				Column countColumn =Column.getColumn("ResFileAudit", "FILE_AUDIT_ID").count();
				selectQuery.addSelectColumn(countColumn);
				ds = relAPI.executeQuery(selectQuery, con);
				// The aggregate query selects only the count column, so column 1 is read as the
				// count.
				while (ds.next()) {
					dataVolume = Integer.parseInt(ds.getValue(1).toString());
				}
				ds.close();
		}
		catch (final Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception while fetching amount of event audit data to be archived : ", ex);
		}
		finally {
			try {
				if (con != null) {
					con.close();
				}
				if (ds != null) {
					ds.close();
				}
			}
			catch (final Exception ex) {}
		}
		return dataVolume;
	}
	
	/**
	 * Email counterpart of the archive count; it filters only by event type in the join, matching
	 * getArchiveEmailAuditData.
	 */
	private Integer emailDataVolumeToBeArchived(final Long beforeNDays, final Long customerID) {
		Connection con = null;
		DataSet ds = null;
		Integer dataVolume = 0;
		try {
			final RelationalAPI relAPI = RelationalAPI.getInstance();
			con = relAPI.getConnection();
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EmailDLP"));
			selectQuery.addJoin(new Join("EmailDLP", "Resource", new String[] {"RESOURCE_ID"},new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
			Criteria eventFileJoinCriteria = new Criteria(new Column("EmailDLP", "EMAIL_DETAIL_ID"),
					new Column("EventFiles", "EMAIL_DETAIL_ID"), QueryConstants.EQUAL);
			eventFileJoinCriteria = eventFileJoinCriteria.and(new Criteria( new Column("EmailDLP", "EVENT_TYPE"), new Long[] {DlpFalsePositiveConstants.ALLOWED,DlpFalsePositiveConstants.OVERRIDE_SELF}, QueryConstants.IN));
			selectQuery.addJoin(new Join("EmailDLP", "EventFiles", eventFileJoinCriteria, Join.INNER_JOIN));
			Criteria criteria = new Criteria(Column.getColumn("EmailDLP", "EMAIL_SENT_TIME"), beforeNDays, QueryConstants.LESS_THAN);
			criteria = criteria.and(new Criteria(new Column("Resource", "CUSTOMER_ID"), customerID,
					QueryConstants.EQUAL));
			selectQuery.setCriteria(criteria);
				Column countColumn =Column.getColumn("EmailDLP", "EMAIL_DETAIL_ID").count();
				selectQuery.addSelectColumn(countColumn);
				ds = relAPI.executeQuery(selectQuery, con);
				while (ds.next()) {
					dataVolume = Integer.parseInt(ds.getValue(1).toString());
				}
				ds.close();
		}
		catch (final Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception while fetching amount of email audit data to be archived : ", ex);
		}
		finally {
			try {
				if (con != null) {
					con.close();
				}
				if (ds != null) {
					ds.close();
				}
			}
			catch (final Exception ex) {}
		}
		return dataVolume;
	}
	
	/**
	 * Counts every event row of the customer before the cut-off, of any event type, to size the
	 * delete batches in eventAuditReportDBCleanup; errors leave it at 0.
	 */
	private Integer eventDataVolumeToBeCleaned(final Long beforeNDays, final Long customerID) {
		Connection con = null;
		DataSet ds = null;
		Integer dataVolume = 0;
		try {
			final RelationalAPI relAPI = RelationalAPI.getInstance();
			con = relAPI.getConnection();
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ResFileAudit"));
			selectQuery.addJoin(new Join("ResFileAudit", "Resource", new String[] {"RESOURCE_ID"},new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
			Criteria criteria = new Criteria(Column.getColumn("ResFileAudit", "EVENT_TIME"), beforeNDays, QueryConstants.LESS_THAN);
			criteria = criteria.and(new Criteria(new Column("Resource", "CUSTOMER_ID"), customerID,
					QueryConstants.EQUAL));
			selectQuery.setCriteria(criteria);
				Column countColumn =Column.getColumn("ResFileAudit", "FILE_AUDIT_ID").count();
				selectQuery.addSelectColumn(countColumn);
				ds = relAPI.executeQuery(selectQuery, con);
				while (ds.next()) {
					dataVolume = Integer.parseInt(ds.getValue(1).toString());
				}
				ds.close();
		}
		catch (final Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception while fetching amount of event audit data to be deleted : ", ex);
		}
		finally {
			try {
				if (con != null) {
					con.close();
				}
				if (ds != null) {
					ds.close();
				}
			}
			catch (final Exception ex) {}
		}
		return dataVolume;
	}
	
	/**
	 * Counts every email row of the customer sent before the cut-off, of any event type, for the
	 * email delete batches.
	 */
	private Integer emailDataVolumeToBeCleaned(final Long beforeNDays, final Long customerID) {
		Connection con = null;
		DataSet ds = null;
		Integer dataVolume = 0;
		try {
			final RelationalAPI relAPI = RelationalAPI.getInstance();
			con = relAPI.getConnection();
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EmailDLP"));
			selectQuery.addJoin(new Join("EmailDLP", "Resource", new String[] {"RESOURCE_ID"},new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
			Criteria criteria = new Criteria(Column.getColumn("EmailDLP", "EMAIL_SENT_TIME"), beforeNDays, QueryConstants.LESS_THAN);
			criteria = criteria.and(new Criteria(new Column("Resource", "CUSTOMER_ID"), customerID,
					QueryConstants.EQUAL));
			selectQuery.setCriteria(criteria);
				Column countColumn =Column.getColumn("EmailDLP", "EMAIL_DETAIL_ID").count();
				selectQuery.addSelectColumn(countColumn);
				ds = relAPI.executeQuery(selectQuery, con);
				while (ds.next()) {
					dataVolume = Integer.parseInt(ds.getValue(1).toString());
				}
				ds.close();
		}
		catch (final Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception while fetching amount of email audit data to be deleted : ", ex);
		}
		finally {
			try {
				if (con != null) {
					con.close();
				}
				if (ds != null) {
					ds.close();
				}
			}
			catch (final Exception ex) {}
		}
		return dataVolume;
	}

	/**
	 * Formats in the JVM's default time zone, so the day in the file name follows the server's
	 * clock; the underscores keep the value usable inside a file name.
	 */
	private String getMaxEventDate(Long maxEventTime) {
		SimpleDateFormat formatter = new SimpleDateFormat("dd_MM_yyyy");
		String strDate = formatter.format(new Date(maxEventTime));
		return strDate;
	}
	
	/**
	 * Appends the trimmed text of value followed by a comma, or by a newline when isNewLine is
	 * true; a null value is appended as the text "null" by StringBuilder. It returns the same
	 * builder, so the callers' reassignments keep pointing at one buffer.
	 */
	private StringBuilder appendValueTrailingComma(final StringBuilder stringBuilder, Object value, Boolean isNewLine) {
		value = value != null ? value.toString().trim() : value;
		stringBuilder.append(value);
		stringBuilder.append(isNewLine ? "\n" : ",");
		return stringBuilder;
	}
	
}
