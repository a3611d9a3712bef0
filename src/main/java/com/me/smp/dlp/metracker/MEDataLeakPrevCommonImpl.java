/*
 * Collects usage statistics about the data-loss-prevention module and hands them back as one
 * Properties object through the MEDMTracker interface. getTrackerProperties resets the shared
 * dlpTrackerProperties field and then runs a fixed sequence of private collectors, each of which
 * queries the database and stores one or more JSONObject values under fixed keys. Collectors turn
 * SelectQuery objects into numbers through getCountColumn (a single COUNT value), getRecordCount
 * (rows of a grouped query) or by reading a DataSet directly, and share the parameterised helpers
 * getActionCount, getCorpBoundaryFPCount, getAuditCountDetails and getDataClassificationJSON. Most
 * collectors store their entry after their catch block, so a failed query leaves an empty or
 * partly filled object rather than a missing key, and failed counts fall back to 0.
 */
package com.me.smp.dlp.metracker;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.csv.CustomerParamsHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.server.metrack.MEDMTracker;
import com.me.smp.dlp.api.v1.model.AuditSettingBean;
import com.me.smp.dlp.api.v1.service.DlpSettingService;
import com.me.smp.dlp.core.constants.DataClassificationConstants;
import com.me.smp.dlp.core.constants.DlpBrowserConstants;
import com.me.smp.dlp.core.constants.DlpConstants;
import com.me.smp.dlp.core.constants.DlpFalsePositiveConstants;
import com.me.smp.dlp.core.constants.DlpLeakPreventionConstants;
import com.me.smp.dlp.core.util.DataClassificationUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Keeps the collected values in an instance field, so the collectors below communicate only by
 * writing into that field, and getTrackerProperties is the single public entry point that triggers
 * them.
 */
public class MEDataLeakPrevCommonImpl implements MEDMTracker {

  private static final Logger LOGGER = Logger.getLogger("MEDlpLogger");
  /**
   * Filled by every collector during one getTrackerProperties run and returned as is; it is
   * replaced with a fresh object at the start of any later run that finds it already filled.
   */
  private Properties dlpTrackerProperties = new Properties();

  /**
   * Runs every collector in a fixed order and returns the shared Properties. The collectors write
   * different keys and none reads another's output, so the order only decides the order of
   * database work and of log lines. The method does not catch anything itself; each collector
   * handles its own failures.
   */
  @Override
  public Properties getTrackerProperties() {
    // A fresh Properties is created rather than cleared, so an object handed to an earlier caller
    // keeps its old contents and keys from a previous run cannot leak into this one.
    if (!dlpTrackerProperties.isEmpty()) {
      dlpTrackerProperties = new Properties();
    }
    getDataClassificationDetails();
    getLeakPreventionActionCount();
    getPolicyDeploymentSettingCount();
    getFPWithBusinessOverrideCount();
    getDataClassificationFPDetail();
    getCorpBoundaryFPDetail();
    getFalsePositiveRemediationDetail();
    getCorpBoundDetails();
    getPolicyAndDataGroupCount();
    getAuditSettingDetail();
    getDlpEventReportDetail();
    LOGGER.log(Level.INFO, "METracking Data: {0}", new Object[] {dlpTrackerProperties});
    return dlpTrackerProperties;
  }

  /**
   * Stores three entries: custom rule counts by rule type, the file extensions used by custom
   * extension rules tied to a policy, and the predefined categories tied to a policy. The
   * extension and category entries only record which values exist, not how often.
   */
  private void getDataClassificationDetails() {
    JSONObject subRuleTypeCountJO = new JSONObject();
    JSONObject preDefinedCategories = new JSONObject();
    JSONObject customRuleExtensions = new JSONObject();
    try {
      DataClassificationUtil dataClassificationUtil = new DataClassificationUtil();
      HashMap<Integer, Integer> countMap = dataClassificationUtil.getCustomRulesCount();
      // The total sums every value in the map, so it counts all rule types, including keys beyond
      // the four read below. Example: a map of {1=4, 2=2, 5=1} gives CustomRuleCount 7, regex 4,
      // keyword 2, dictionary 1 and fingerprint 0.
      subRuleTypeCountJO.put("CustomRuleCount",
          (countMap.values().stream().reduce(0, Integer::sum)));
      // rule type keys: 1 regex, 5 dictionary, 2 keyword, 3 fingerprint
      subRuleTypeCountJO.put("CustomRulesRegexCount",
          countMap.getOrDefault(1, 0));
      subRuleTypeCountJO.put("CustomRulesDictionaryWordCount",
          countMap.getOrDefault(5, 0));
      subRuleTypeCountJO.put("CustomRulesKeywordCount",
          countMap.getOrDefault(2, 0));
      subRuleTypeCountJO.put("CustomRulesFingerprintCount",
          countMap.getOrDefault(3, 0));
      // Both joins are inner joins, so only extension rules that belong to a data group which is
      // itself linked to a policy are returned.
      SelectQuery selectQuery =
          new SelectQueryImpl(Table.getTable("CustomFileExtensionRules"));
      selectQuery.addJoin(new Join("CustomFileExtensionRules",
          "DataGroupToRuleRel",
          new String[] {"DATARULE_ID"}, new String[] {"DATARULE_ID"},
          Join.INNER_JOIN));
      selectQuery.addJoin(new Join("DataGroupToRuleRel",
          "DLPPolicyToClassificationRel",
          new String[] {"DATAGROUP_ID"}, new String[] {"DATAGROUP_ID"},
          Join.INNER_JOIN));
      selectQuery.addSelectColumn(new Column("CustomFileExtensionRules", "*"));
      DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
      // getDummyJSON turns the list of extension values into JSON keys, so an extension used by
      // several rules appears once.
      customRuleExtensions = getDummyJSON(customRuleExtensions,
          DBUtil.getColumnValuesAsList(dataObject.getRows(
              "CustomFileExtensionRules"), "FILE_EXTENSION_VALUE"));
      // The category ids come from the DataCategory rows of a DataObject supplied by
      // DataClassificationUtil, and are stored as keys in the same way as the extensions.
      preDefinedCategories = getDummyJSON(preDefinedCategories,
          DBUtil.getColumnValuesAsList(dataClassificationUtil
              .getPreDefinedCategoriesAssociatedToPolicyDO().getRows("DataCategory"),
              "DATACATEGORY_ID"));
    } catch (Exception exception) {
      LOGGER.log(Level.SEVERE,
          "getDataClassificationDetails :: Exception while Adding DataClassification Details To "
              + "METracking", exception);
    }
    // These puts sit outside the try, so after a failure the keys still exist; counts computed
    // before the failure are kept and the later objects stay empty.
    dlpTrackerProperties.put("DataClassificationDetails", subRuleTypeCountJO);
    dlpTrackerProperties.put("PreDefinedCategoryDetails", preDefinedCategories);
    dlpTrackerProperties.put("CustomRuleFileExtensions", customRuleExtensions);
  }

  /**
   * Builds one JSON object of LeakPrevention row counts, one entry per pair of action column and
   * action id. Each call to getActionCount runs its own query and returns 0 on failure, so one
   * failing pair does not stop the others.
   */
  private void getLeakPreventionActionCount() {
    JSONObject leakPreventionActionCountJO = new JSONObject();
    try {
      // The first argument is a LeakPrevention column name and the second the action id that
      // column must equal.
      Long fileAccessAllowedWithinBoundaryCount =
          getActionCount("FILE_ACCESS_ACTION",
              DlpLeakPreventionConstants.ALLOW_WITHIN_BOUNDARY_ID);
      leakPreventionActionCountJO.put("FileAccessAllowedWithinBoundCount",
          fileAccessAllowedWithinBoundaryCount);

      Long fileAccessAuditOnlyCount = getActionCount("FILE_ACCESS_ACTION",
          DlpLeakPreventionConstants.AUDIT_ONLY);
      leakPreventionActionCountJO.put("FileAccessAuditOnlyCount", fileAccessAuditOnlyCount);

      Long fileUploadAllowedWithinBoundaryCount =
          getActionCount("FILE_UPLOAD_ACTION",
              DlpLeakPreventionConstants.ALLOW_WITHIN_BOUNDARY_ID);
      leakPreventionActionCountJO.put("FileUploadAllowedWithinBoundCount",
          fileUploadAllowedWithinBoundaryCount);

      Long fileUploadBlockWithOverrideCount =
          getActionCount("FILE_UPLOAD_ACTION",
              DlpLeakPreventionConstants.BLOCK_WITH_OVERRIDE_ID);
      leakPreventionActionCountJO.put("FileUploadBlockedWithOverride",
          fileUploadBlockWithOverrideCount);

      Long fileUploadBlockedCount = getActionCount("FILE_UPLOAD_ACTION",
          DlpLeakPreventionConstants.BLOCK_ID);
      leakPreventionActionCountJO.put("FileUploadBlockedCount", fileUploadBlockedCount);

      Long fileUploadAuditOnlyCount = getActionCount("FILE_UPLOAD_ACTION",
          DlpLeakPreventionConstants.AUDIT_ONLY);
      leakPreventionActionCountJO.put("FileUploadAuditOnlyCount", fileUploadAuditOnlyCount);

      Long usbFTAllowedWithinBoundaryCount =
          getActionCount("USB_ACTION",
              DlpLeakPreventionConstants.ALLOW_WITHIN_BOUNDARY_ID);
      leakPreventionActionCountJO.put("UsbFTAllowedWithinBoundCount",
          usbFTAllowedWithinBoundaryCount);

      Long usbFTBlockedWithOverrideCount = getActionCount("USB_ACTION",
          DlpLeakPreventionConstants.BLOCK_WITH_OVERRIDE_ID);
      leakPreventionActionCountJO.put("UsbFTBlockedWithOverrideCount", usbFTBlockedWithOverrideCount);

      Long usbFTBlockedCount = getActionCount("USB_ACTION",
          DlpLeakPreventionConstants.BLOCK_ID);
      leakPreventionActionCountJO.put("UsbFTBlockedCount", usbFTBlockedCount);

      Long usbFTAuditOnly = getActionCount("USB_ACTION",
          DlpLeakPreventionConstants.AUDIT_ONLY);
      leakPreventionActionCountJO.put("UsbFTAuditOnlyCount", usbFTAuditOnly);

      Long printerAllowedWithinBoundaryCount =
          getActionCount("PRINT_ACTION",
              DlpLeakPreventionConstants.ALLOW_WITHIN_BOUNDARY_ID);
      leakPreventionActionCountJO.put("PrintingAllowedWithinBoundCount",
          printerAllowedWithinBoundaryCount);

      Long printerBlockedWithOverrideCount = getActionCount("PRINT_ACTION",
          DlpLeakPreventionConstants.BLOCK_WITH_OVERRIDE_ID);
      leakPreventionActionCountJO.put("PrintingBlockedWithOverride", printerBlockedWithOverrideCount);

      Long printerBlockedCount = getActionCount("PRINT_ACTION",
          DlpLeakPreventionConstants.BLOCK_ID);
      leakPreventionActionCountJO.put("PrintingBlockedCount", printerBlockedCount);

      Long printerAuditOnlyCount = getActionCount("PRINT_ACTION",
          DlpLeakPreventionConstants.AUDIT_ONLY);
      leakPreventionActionCountJO.put("PrintingAuditOnlyCount", printerAuditOnlyCount);

      // Screen capture is counted with ALLOW and BLOCK_WITHIN_BOUNDARY_ID, a different pair of ids
      // from the file, USB and print actions above.
      Long screenCaptureAllowedCount =
          getActionCount("SCREEN_CAPTURE_ACTION",
          DlpLeakPreventionConstants.ALLOW);
      leakPreventionActionCountJO.put("ScreenCaptureAllowedCount", screenCaptureAllowedCount);

      Long screenCaptureBlockedWithinBoundCount =
          getActionCount("SCREEN_CAPTURE_ACTION",
              DlpLeakPreventionConstants.BLOCK_WITHIN_BOUNDARY_ID);
      leakPreventionActionCountJO.put("ScreenCaptureBlockedWithinBoundCount",
          screenCaptureBlockedWithinBoundCount);

      Long emailAllowedWithinBoundaryCount = getActionCount("EMAIL_ACTION",
          DlpLeakPreventionConstants.ALLOW_WITHIN_BOUNDARY_ID);
      leakPreventionActionCountJO.put("EmailAllowedWithinBoundCount",
          emailAllowedWithinBoundaryCount);

      Long emailBlockedWithOverrideCount = getActionCount("EMAIL_ACTION",
          DlpLeakPreventionConstants.BLOCK_WITH_OVERRIDE_ID);
      leakPreventionActionCountJO.put("EmailBlockedWithOverride", emailBlockedWithOverrideCount);

      Long emailBlockedCount = getActionCount("EMAIL_ACTION",
          DlpLeakPreventionConstants.BLOCK_ID);
      leakPreventionActionCountJO.put("EmailBlockedCount", emailBlockedCount);

      Long emailAuditOnlyCount = getActionCount("EMAIL_ACTION",
          DlpLeakPreventionConstants.AUDIT_ONLY);
      leakPreventionActionCountJO.put("EmailAuditOnlyCount", emailAuditOnlyCount);

      // Only the email action also gets a NO_ACTION_ID count.
      Long emailNoActionCount = getActionCount("EMAIL_ACTION",
          DlpLeakPreventionConstants.NO_ACTION_ID);
      leakPreventionActionCountJO.put("EmailNoActionCount", emailNoActionCount);
    } catch (Exception exception) {
      LOGGER.log(Level.SEVERE,
          "getLeakPreventionActionCount :: Exception while Adding LeakPrevention action count "
              + "Details To METracking", exception);
    }
    dlpTrackerProperties.put("LeakPreventionActionDetails", leakPreventionActionCountJO);
  }

  /**
   * Counts policies by individual setting flags, then counts distinct machines that have a DLP
   * policy and distinct managed machines on the supported platform. One SelectQuery object is
   * reused for the flag counts, and each setCriteria call replaces the previous filter while the
   * COUNT column stays.
   */
  private void getPolicyDeploymentSettingCount() {
    JSONObject policyDeploymentSettingJO = new JSONObject();
    try {
      // The count column is added once, and every flag filter below runs against this same query
      // in turn.
      SelectQuery selectQuery = new SelectQueryImpl(new Table("DLPPolicyDetails"));
      Column countColumn =
          new Column("DLPPolicyDetails", "DLP_POLICY_ID").count();
      countColumn.setColumnAlias("COUNT");
      selectQuery.addSelectColumn(countColumn);

      selectQuery.setCriteria(
          new Criteria(new Column("DLPPolicyDetails", "AUTO_OVERRIDE"),
              DlpConstants.ENABLE, 0));
      Long count = getCountColumn(selectQuery);
      policyDeploymentSettingJO.put("FPOverrideEnabledCount", count);

      selectQuery.setCriteria(
          new Criteria(new Column("DLPPolicyDetails", "AUTO_CLASSIFY"),
              DlpConstants.ENABLE, 0));
      count = getCountColumn(selectQuery);
      policyDeploymentSettingJO.put("SourceBasedAutoClassify", count);

      selectQuery.setCriteria(
          new Criteria(new Column("DLPPolicyDetails", "MAIL_NOTIFY"),
              DlpConstants.ENABLE, 0));
      count = getCountColumn(selectQuery);
      policyDeploymentSettingJO.put("EmailNotificationEnabledCount", count);

      // The four restriction counts from here on match their column against DlpConstants.DISABLE,
      // while the three counts above match DlpConstants.ENABLE.
      selectQuery.setCriteria(
          new Criteria(new Column("DLPPolicyDetails", "PREVIEW_PANE_RESTRICTION"),
              DlpConstants.DISABLE, 0));
      count = getCountColumn(selectQuery);
      policyDeploymentSettingJO.put("PreviewPaneRestrictionCount", count);

      selectQuery.setCriteria(
          new Criteria(new Column("DLPPolicyDetails", "GUEST_BROWSER_RESTRICTION"),
              DlpConstants.DISABLE, 0));
      count = getCountColumn(selectQuery);
      policyDeploymentSettingJO.put("GuestBrowserRestrictionCount", count);

      selectQuery.setCriteria(
          new Criteria(new Column("DLPPolicyDetails", "INCOGNITO_BROWSER_RESTRICTION"),
              DlpConstants.DISABLE, 0));
      count = getCountColumn(selectQuery);
      policyDeploymentSettingJO.put("IncognitoBrowserRestrictionCount", count);

      selectQuery.setCriteria(
          new Criteria(new Column("DLPPolicyDetails", "CLIPBOARD_RESTRICTION"),
              DlpConstants.DISABLE, 0));
      count = getCountColumn(selectQuery);
      policyDeploymentSettingJO.put("ClipboardRestrictionCount", count);

      selectQuery.setCriteria(
          new Criteria(new Column("DLPPolicyDetails", "PASSWORD_FILE_RESTRICTION"),
              DlpConstants.DISABLE, 0));
      count = getCountColumn(selectQuery);
      policyDeploymentSettingJO.put("PasswordFileRestrictionCount", count);

      // A new query is needed because the table, join and grouping all change. The inner join
      // keeps only ResourcePolicy rows whose POLICY_ID is a DLP policy id.
      selectQuery = new SelectQueryImpl(new Table("ResourcePolicy"));
      selectQuery.addJoin(new Join("ResourcePolicy",
          "DLPPolicyDetails",
          new String[] {"POLICY_ID"},
          new String[] {"DLP_POLICY_ID"},
          Join.INNER_JOIN));
      // The resource id itself is selected under the alias COUNT, so that getRecordCount can count
      // the outer rows by that alias; grouping by the same column leaves one row per resource.
      // Example: resource 7 with three DLP policies and resource 9 with one gives two groups and a
      // count of 2.
      countColumn = new Column("ResourcePolicy", "RESOURCE_ID");
      countColumn.setColumnAlias("COUNT");
      selectQuery.addSelectColumn(countColumn);
      List<Column> list = new ArrayList<>();
      list.add(new Column("ResourcePolicy", "RESOURCE_ID"));
      selectQuery.setGroupByClause(new GroupByClause(list));
      count = getRecordCount(selectQuery);
      policyDeploymentSettingJO.put("DeployedDLPPolicyMachineCount", count);

      selectQuery = new SelectQueryImpl(Table.getTable("SecurityManagedResource"));
      selectQuery.addJoin(
          new Join("SecurityManagedResource",
              "ManagedComputer",
              new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"},
              Join.INNER_JOIN));
      selectQuery.addJoin(
          new Join("SecurityManagedResource",
              "Computer",
              new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"},
              Join.INNER_JOIN));
      // Both conditions must hold: one on ManagedComputer.MANAGED_STATUS and one matching
      // Computer.OS_PLATFORM against DlpConstants.DLP_SUPPORTED_PLATFORM, with different
      // comparison codes.
      Criteria criteria =
          new Criteria(
              Column.getColumn("ManagedComputer", "MANAGED_STATUS"),
              Integer.valueOf(61), 0)
              .and(
                  new Criteria(
                      Column.getColumn("Computer", "OS_PLATFORM"),
                      DlpConstants.DLP_SUPPORTED_PLATFORM, 8));
      selectQuery.setCriteria(criteria);
      countColumn =
          new Column("SecurityManagedResource", "RESOURCE_ID");
      countColumn.setColumnAlias("COUNT");
      selectQuery.addSelectColumn(countColumn);
      list = new ArrayList<>();
      list.add(new Column("SecurityManagedResource", "RESOURCE_ID"));
      selectQuery.setGroupByClause(new GroupByClause(list));
      // Grouping by resource id and then counting rows gives one per distinct resource, even if
      // the joins produce several rows for the same id.
      count = getRecordCount(selectQuery);
      policyDeploymentSettingJO.put("MachinesManagedByDLPCount", count);
    } catch (Exception exception) {
      LOGGER.log(Level.SEVERE,
          "getPolicyDeploymentSettingCount :: Exception fetching policy deployment setting : ",
          exception);
    }
    dlpTrackerProperties.put("PolicyDeploymentSettingDetails", policyDeploymentSettingJO);
  }

  /**
   * Builds a map from each justification text to the number of business-override file entries that
   * used it, taken from a grouped query read by column position.
   */
  private void getFPWithBusinessOverrideCount() {
    JSONObject businessOverride = new JSONObject();
    RelationalAPI relationalAPI = null;
    Connection conn = null;
    DataSet ds = null;
    try {
      SelectQuery selectQuery =
          new SelectQueryImpl(Table.getTable("ResBusinessOverride"));
      selectQuery.addJoin(
          new Join("ResBusinessOverride",
              "DLPJustification",
              new String[] {"JUSTICATION_ID"},
              new String[] {"JUSTICATION_ID"},
              Join.INNER_JOIN));
      selectQuery.addSelectColumn(
          new Column(
              "DLPJustification",
              "JUSTICATION_VALUE"));
      // Counting FILE_ID per justification gives, for example, 3 for text "A" and 1 for text "B",
      // stored as {"A":"3","B":"1"} with the counts as strings.
      Column overrideCountColumn =
          new Column("ResBusinessOverride", "FILE_ID").count();
      overrideCountColumn.setColumnAlias("COUNT");
      selectQuery.addSelectColumn(overrideCountColumn);

      // The grouping column must be the same one selected first, so every row holds one
      // justification value and its count.
      List list = new ArrayList();
      list.add(
          new Column(
              "DLPJustification",
              "JUSTICATION_VALUE"));
      GroupByClause groupBy = new GroupByClause(list);
      selectQuery.setGroupByClause(groupBy);
      relationalAPI = RelationalAPI.getInstance();
      conn = relationalAPI.getConnection();
      // Positions 1 and 2 follow the order of addSelectColumn calls: justification text first,
      // count second.
      ds = relationalAPI.executeQuery(selectQuery, conn);
      while (ds.next()) {
        // Rows with a null justification or count are skipped rather than stored under a "null"
        // key.
        if (ds.getValue(1) != null && ds.getValue(2) != null) {
          businessOverride.put(ds.getValue(1).toString(), ds.getValue(2).toString());
        }
      }
    } catch (SQLException e) {
      LOGGER.log(Level.SEVERE, "getFPWithBusinessOverrideCount :: SQLException : ", e);
    } catch (QueryConstructionException e) {
      LOGGER.log(Level.SEVERE, "getFPWithBusinessOverrideCount :: QueryConstructionException : ", e);
    } finally {
      // The DataSet is closed before its connection; closing errors are logged and swallowed so
      // the entry below is still stored.
      try {
        if (ds != null) {
          ds.close();
        }
        if (!conn.isClosed()) {
          conn.close();
        }
      } catch (Exception e) {
        LOGGER.log(Level.SEVERE,
            "getFPWithBusinessOverrideCount :: Exception when closing streams : ", e);
      }
    }
    // Only SQLException and QueryConstructionException are caught above; any other exception type
    // leaves this method before this put and reaches getTrackerProperties.
    dlpTrackerProperties.put("FPWithBusinessOverrideCount", businessOverride);
  }

  /**
   * Stores two maps from data rule id to false-positive count: one over all overrides and one over
   * ignored overrides only.
   */
  private void getDataClassificationFPDetail() {
    try {
      // Unlike most collectors, the puts are inside the try: if the first call fails neither key
      // is stored, and if the second fails only the first key exists.
      dlpTrackerProperties.put("DataClassificationFPCount", getDataClassificationJSON(false));
      dlpTrackerProperties.put("FalsePositiveIgnoreRepeatCount", getDataClassificationJSON(true));
    } catch (Exception exception) {
      LOGGER.log(Level.SEVERE, "getDataClassificationFPDetail :: "
          + "Exception while Adding Data classification False positive details To METracking",
          exception);
    }
  }

  /**
   * Stores one false-positive count per corporate boundary type, each from its own
   * getCorpBoundaryFPCount query, which returns 0 on failure.
   */
  private void getCorpBoundaryFPDetail() {
    JSONObject corpBoundaryFPJO = new JSONObject();
    try {
      corpBoundaryFPJO.put("UsbDeviceFpCount",
          getCorpBoundaryFPCount(DlpFalsePositiveConstants.CB_DEVICE_ID));
      corpBoundaryFPJO.put("NetworkPrinterFpCount",
          getCorpBoundaryFPCount(DlpFalsePositiveConstants.CB_NET_PRINTER_ID));
      corpBoundaryFPJO.put("UsbPrinterFpCount",
          getCorpBoundaryFPCount(DlpFalsePositiveConstants.CB_USB_PRINTER_ID));
      corpBoundaryFPJO.put("WebDomainsFpCount",
          getCorpBoundaryFPCount(DlpFalsePositiveConstants.CB_WEB_DOMAIN_ID));
    } catch (Exception exception) {
      LOGGER.log(Level.SEVERE,
          "getCorpBoundaryFPDetail :: Exception while Adding Corp Boundary False positive "
              + "details To METracking", exception);
    }
    dlpTrackerProperties.put("CorpBoundaryFP", corpBoundaryFPJO);
  }

  /**
   * Counts false-positive records by override type for data classification and for corporate
   * boundary, reusing one query per table and swapping only the criteria between counts.
   */
  private void getFalsePositiveRemediationDetail() {
    JSONObject falsePositiveRemediationJO = new JSONObject();
    // Initialised so the variable holds a value before the first query, though every use assigns
    // it from getCountColumn first.
    Long count = 0L;
    try {
      SelectQuery selectQuery =
          new SelectQueryImpl(new Table("ResFPDataClassification"));
      Column countColumn =
          new Column("ResFPDataClassification", "EVENT_RULE_ID").count();
      countColumn.setColumnAlias("COUNT");
      selectQuery.addSelectColumn(countColumn);

      selectQuery.setCriteria(new Criteria(
          new Column("ResFPDataClassification", "OVERRIDE_TYPE"),
          DlpFalsePositiveConstants.IGNORED_ACTION, 0));
      count = getCountColumn(selectQuery);
      falsePositiveRemediationJO.put("DataClassFpIgnore", count);

      selectQuery.setCriteria(new Criteria(
          new Column("ResFPDataClassification", "OVERRIDE_TYPE"),
          DlpFalsePositiveConstants.RULE_TUNED, 0));
      count = getCountColumn(selectQuery);
      falsePositiveRemediationJO.put("DataClassFpResolve", count);

      selectQuery.setCriteria(new Criteria(
          new Column("ResFPDataClassification", "OVERRIDE_TYPE"),
          DlpFalsePositiveConstants.REPORT_DCME, 0));
      count = getCountColumn(selectQuery);
      falsePositiveRemediationJO.put("DataClassFpTicketRaise", count);

      // The pending count matches OVERRIDE_TYPE against FALSE_POSITIVE_CRITERIA with comparison
      // code 8, whereas the counts above use code 0 with a single constant.
      selectQuery.setCriteria(new Criteria(
          new Column("ResFPDataClassification", "OVERRIDE_TYPE"),
          DlpFalsePositiveConstants.FALSE_POSITIVE_CRITERIA, 8));
      count = getCountColumn(selectQuery);
      falsePositiveRemediationJO.put("DataClassPendingApproval", count);

      // Corporate boundary false positives are counted by FILE_ID instead of EVENT_RULE_ID, and
      // there is no counterpart to the ticket count here.
      selectQuery = new SelectQueryImpl(new Table("ResFPCorporateBoundary"));
      countColumn =
          new Column("ResFPCorporateBoundary", "FILE_ID").count();
      countColumn.setColumnAlias("COUNT");
      selectQuery.addSelectColumn(countColumn);

      selectQuery.setCriteria(new Criteria(
          new Column("ResFPCorporateBoundary", "OVERRIDE_TYPE"),
          DlpFalsePositiveConstants.IGNORED_ACTION, 0));
      count = getCountColumn(selectQuery);
      falsePositiveRemediationJO.put("CorpBoundFpIgnore", count);

      selectQuery.setCriteria(new Criteria(
          new Column("ResFPCorporateBoundary", "OVERRIDE_TYPE"),
          DlpFalsePositiveConstants.APPROVED_ACTION, 0));
      count = getCountColumn(selectQuery);
      falsePositiveRemediationJO.put("CorpBoundFpResolve", count);

      selectQuery.setCriteria(new Criteria(
          new Column("ResFPCorporateBoundary", "OVERRIDE_TYPE"),
          DlpFalsePositiveConstants.FALSE_POSITIVE_CRITERIA, 8));
      count = getCountColumn(selectQuery);
      falsePositiveRemediationJO.put("CorpBoundFpPendingApproval", count);
    } catch (Exception exception) {
      LOGGER.log(Level.SEVERE,
          "getFalsePositiveRemediationDetail :: Exception while Adding false positive remediation "
              + "details To METracking", exception);
    }
    dlpTrackerProperties.put("FalsePositiveRemediation", falsePositiveRemediationJO);
  }

  /**
   * Reports which non-browser applications are approved in boundaries tied to a policy, how many
   * of those boundaries pick Outlook as the email client, and how many boundary rows select each
   * tracked browser.
   */
  private void getCorpBoundDetails() {
    DataObject dataObject = null;
    JSONObject approvedAppsJO = new JSONObject();
    JSONObject emailClientJO = new JSONObject();
    JSONObject browserSelectedJO = new JSONObject();
    // Built before the try because construction needs no database access; the joins are added
    // inside so their failures are logged.
    SelectQuery selectQuery =
        new SelectQueryImpl(Table.getTable("DLPPolicyDetails"));
    try {
      // The inner join keeps only boundaries referenced by a policy; the following left joins keep
      // a boundary even when it has no product, vendor or product detail rows.
      selectQuery.addJoin(
          new Join("DLPPolicyDetails", "CorporateBoundary",
              new String[] {"BOUNDARY_ID"}, new String[] {"BOUNDARY_ID"},
              Join.INNER_JOIN));
      selectQuery.addJoin(
          new Join("CorporateBoundary",
              "ProductsToBoundaryRel",
              new String[] {"BOUNDARY_ID"}, new String[] {"BOUNDARY_ID"},
              Join.LEFT_JOIN));
      selectQuery.addJoin(
          new Join("ProductsToBoundaryRel",
              "ACPProductVendorRel",
              new String[] {"PRODUCT_VENDOR_ID"},
              new String[] {"PRODUCT_VENDOR_ID"},
              Join.LEFT_JOIN));
      Join boundaryToProductJoin =
          new Join(
              "ACPProductVendorRel",
              "ACPProductDetails",
              new String[] {"PRODUCT_ID"}, new String[] {"PRODUCT_ID"},
              Join.LEFT_JOIN);
      selectQuery.addJoin(boundaryToProductJoin);
      selectQuery.addSelectColumn(Column.getColumn("DLPPolicyDetails", "*"));
      selectQuery.addSelectColumn(Column.getColumn("CorporateBoundary", "*"));
      selectQuery.addSelectColumn(Column.getColumn("ACPProductDetails", "*"));

      // All rows of the three selected tables are loaded into one DataObject, which the criteria
      // below filter in memory instead of querying again.
      dataObject = SyMUtil.getPersistence().get(selectQuery);
      // approved apps other than browsers
      Criteria appCriteria =
          new Criteria(
              new Column(
                  "ACPProductDetails",
                  "PRODUCT_NAME"),
              DlpBrowserConstants.BROWSERS_NAME_LIST.toArray(),
              9);
      // Product names pass through getDummyJSON, so an app approved in several boundaries is
      // listed once.
      approvedAppsJO = getDummyJSON(approvedAppsJO,
          DBUtil.getColumnValuesAsList(
              dataObject.getRows("ACPProductDetails", appCriteria),
              "PRODUCT_NAME"));
      Criteria emailClientCriteria =
          new Criteria(
              new Column(
                  "CorporateBoundary",
                  "CORPORATE_EMAIL"),
              "Microsoft Outlook",
              0);
      // Counts matching CorporateBoundary rows already in the DataObject, which are limited to
      // boundaries joined to a policy.
      emailClientJO.put("OutlookSelectedCount",
          DBUtil.getIteratorSize(
              dataObject.getRows("CorporateBoundary", emailClientCriteria)));

      // This count query is not joined to policies, so the browser counts cover every
      // BrowserToBoundaryRel row with the given id.
      SelectQuery boundaryToBrowserSQ =
          getRecordCountQuery("BrowserToBoundaryRel", "BROWSER_ID");
      // The three query variables all refer to the same object, so each setCriteria replaces the
      // last filter; each count must therefore run before the next filter is set, as done here.
      SelectQuery chromeSelectQuery = boundaryToBrowserSQ;
      chromeSelectQuery.setCriteria(
          new Criteria(
              new Column(
                  "BrowserToBoundaryRel",
                  "BROWSER_ID"),
              DlpBrowserConstants.GOOGLE_CHROME_ID,
              0));
      browserSelectedJO.put("GoogleChromeSelectedCount", getCountColumn(chromeSelectQuery));
      SelectQuery msEdgeSelectQuery = boundaryToBrowserSQ;
      msEdgeSelectQuery.setCriteria(
          new Criteria(
              new Column(
                  "BrowserToBoundaryRel",
                  "BROWSER_ID"),
              DlpBrowserConstants.MICROSOFT_EDGE_ID,
              0));
      browserSelectedJO.put("MicrosoftEdgeSelectedCount", getCountColumn(msEdgeSelectQuery));
      SelectQuery fireFoxSelectQuery = boundaryToBrowserSQ;
      fireFoxSelectQuery.setCriteria(
          new Criteria(
              new Column(
                  "BrowserToBoundaryRel",
                  "BROWSER_ID"),
              DlpBrowserConstants.FIREFOX_ID,
              0));
      browserSelectedJO.put("FireFoxSelectedCount", getCountColumn(fireFoxSelectQuery));
    } catch (Exception exception) {
      LOGGER.log(Level.SEVERE,
          "getCorpBoundDetails :: Exception while getting Dlp Corp Bound details in METracking",
          exception);
    }
    dlpTrackerProperties.put("EnterpriseApprovedAppDetails", approvedAppsJO);
    dlpTrackerProperties.put("EmailClientSelectedDetails", emailClientJO);
    dlpTrackerProperties.put("BrowserTypeSelectedDetails", browserSelectedJO);
  }

  /**
   * Stores the number of policies, how many data groups are or are not linked to a policy, and the
   * earliest and latest creation times, with 0 used when a time is missing.
   */
  private void getPolicyAndDataGroupCount() {
    JSONObject deployedPolicyCountJO = new JSONObject();
    try {
      // Counts every DLPPolicyDetails row, with no filter.
      SelectQuery selectQuery = new SelectQueryImpl(new Table("DLPPolicyDetails"));
      Column countColumn =
          new Column("DLPPolicyDetails", "DLP_POLICY_ID").count();
      countColumn.setColumnAlias("COUNT");
      selectQuery.addSelectColumn(countColumn);
      Long policyCount = getCountColumn(selectQuery);

      // Counts every data group, linked or not, for the subtraction below.
      selectQuery = new SelectQueryImpl(new Table("DataGroup"));
      countColumn =
          new Column("DataGroup", "DATAGROUP_ID").count();
      countColumn.setColumnAlias("COUNT");
      selectQuery.addSelectColumn(countColumn);
      Long totalDataGroupCount = getCountColumn(selectQuery);

      // Counting per DATAGROUP_ID makes each linked group one row regardless of how many policies
      // use it.
      selectQuery =
          new SelectQueryImpl(new Table("DLPPolicyToClassificationRel"));
      countColumn =
          new Column("DLPPolicyToClassificationRel", "DATAGROUP_ID")
              .count();
      countColumn.setColumnAlias("COUNT");
      selectQuery.addSelectColumn(countColumn);
      List<Column> list = new ArrayList<>();
      list.add(
          new Column(
              "DLPPolicyToClassificationRel", "DATAGROUP_ID"));
      selectQuery.setGroupByClause(new GroupByClause(list));
      // This query groups by DATAGROUP_ID, so getRecordCount gives the number of distinct data
      // groups linked to a policy.
      Long usedDataGroupCount = getRecordCount(selectQuery);

      deployedPolicyCountJO.put("deployedPolicyCount", policyCount);
      deployedPolicyCountJO.put("associatedDataGroupCount", usedDataGroupCount);
      // The unassociated figure depends on usedDataGroupCount above. Example: 10 groups in total
      // with 3 of them linked gives 7. If either count failed and fell back to 0, the result can
      // be wrong or even negative.
      deployedPolicyCountJO.put("unAssociatedDataGroupCount",
          totalDataGroupCount - usedDataGroupCount);

      // Takes the latest CREATED_TIME among Policy rows whose POLICY_TYPE equals
      // "DataLossPrevention".
      Object lastPolicyCreationTime = (DBUtil.getMaxOfValues(
          "Policy",
          new String[] {"CREATED_TIME"},
          new Criteria(
              Column.getColumn(
                  "Policy",
                  "POLICY_TYPE"),
              "DataLossPrevention", 0)))
              .get("CREATED_TIME");
      // The time is parsed from its string form into a Long; a null value gives 0, so an install
      // with no DLP policy reports 0.
      deployedPolicyCountJO
          .put("LatestPolicyCreationTime", lastPolicyCreationTime == null ? 0L
              : new Long(lastPolicyCreationTime.toString()));
      Object firstPolicyCreationTime = DBUtil.getMinOfValue(
          "Policy", "CREATED_TIME",
          new Criteria(
              Column.getColumn(
                  "Policy",
                  "POLICY_TYPE"),
              "DataLossPrevention", 0));
      deployedPolicyCountJO.put("FirstPolicyCreationTime",
          (firstPolicyCreationTime == null ? 0L : new Long(firstPolicyCreationTime.toString())));

      // No criteria is passed here, so the latest creation time is taken over all data groups.
      Object lastDataGroupCreationTime = DBUtil
          .getMaxOfValues(
              "DataGroup",
              new String[] {"CREATION_TIME"}, null).get(
                  "CREATION_TIME");
      deployedPolicyCountJO.put("LatestDataGroupCreationTime",
          (lastDataGroupCreationTime == null ? 0L
              : new Long(lastDataGroupCreationTime.toString())));
    } catch (Exception exception) {
      LOGGER.log(Level.SEVERE,
          "getPolicyAndDataGroupCount :: Exception while Adding Policy And Data Group Count "
              + "Details To METracking", exception);
    }
    dlpTrackerProperties.put("PolicyDeploymentTrendDetails", deployedPolicyCountJO);
  }

  /**
   * Copies the audit and archive settings from DlpSettingService and, when set for the current
   * customer, the stored limit-reached day count.
   */
  private void getAuditSettingDetail() {
    JSONObject auditSettingDetailsJO = new JSONObject();
    try {
      Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
      // The setting bean is read through the service rather than by query, so its values are
      // whatever that service returns for the current context.
      AuditSettingBean auditSettingBean = new DlpSettingService().getAuditSetting();
      auditSettingDetailsJO.put("IsAuditEnabled", auditSettingBean.getIsAuditReportEnabled());
      auditSettingDetailsJO.put("DaysToRetainAuditData",
          auditSettingBean.getDaysToRetailAuditData());
      auditSettingDetailsJO.put("IsArchiveEnabled", auditSettingBean.getIsArchiveEnabled());
      auditSettingDetailsJO.put("DaysToRetainArchivedFiles",
          auditSettingBean.getDaysToRetainArchivedFiles());
      // The key is written only when the customer parameter exists, so LimitReachedDayCount is
      // absent rather than null when the parameter was never stored.
      if (CustomerParamsHandler.getInstance().getParameterValue(
          "_dlp_limitReachedDayCount", customerID) != null) {
        auditSettingDetailsJO.put("LimitReachedDayCount",
            CustomerParamsHandler.getInstance().getParameterValue(
                "_dlp_limitReachedDayCount", customerID.longValue()));
      }
    } catch (Exception exception) {
      LOGGER.log(Level.SEVERE,
          "getAuditSettingDetail :: Exception while getting audit setting details in METracking",
          exception);
    }
    dlpTrackerProperties.put("AuditSettingDetails", auditSettingDetailsJO);
  }

  /**
   * Sums eight event columns of DLPEventMetrackData into one JSON object, then adds file counts
   * per boundary type for blocked and allowed audit events.
   */
  private void getDlpEventReportDetail() {
    JSONObject dlpEventReportDetailsJO = new JSONObject();
    RelationalAPI relationalAPI = null;
    Connection conn = null;
    DataSet ds = null;
    try {
      SelectQuery eventDataSQ =
          new SelectQueryImpl(new Table("DLPEventMetrackData"));
      // Each column is a SUM over all table rows; aliases repeat the column names, while the
      // reading loop below uses positions 1 to 8 in the order the columns are added.
      Column immediateCountColumn =
          new Column("DLPEventMetrackData", "IMMEDIATE_POST_COUNT")
              .summation();
      immediateCountColumn.setColumnAlias("IMMEDIATE_POST_COUNT");
      eventDataSQ.addSelectColumn(immediateCountColumn);

      Column fileAccessIBECountColumn =
          new Column(
              "DLPEventMetrackData",
              "FILE_ACCESS_INSIDE_BOUNDARY_EVENT")
              .summation();
      fileAccessIBECountColumn.setColumnAlias("FILE_ACCESS_INSIDE_BOUNDARY_EVENT");
      eventDataSQ.addSelectColumn(fileAccessIBECountColumn);

      Column fileUploadIBECountColumn =
          new Column(
              "DLPEventMetrackData",
              "FILE_UPLOAD_INSIDE_BOUNDARY_EVENT")
              .summation();
      fileUploadIBECountColumn.setColumnAlias("FILE_UPLOAD_INSIDE_BOUNDARY_EVENT");
      eventDataSQ.addSelectColumn(fileUploadIBECountColumn);

      Column emailUploadIBECountColumn =
          new Column("DLPEventMetrackData", "EMAIL_INSIDE_BOUNDARY_EVENT")
              .summation();
      emailUploadIBECountColumn.setColumnAlias("EMAIL_INSIDE_BOUNDARY_EVENT");
      eventDataSQ.addSelectColumn(emailUploadIBECountColumn);

      Column printingUploadIBECountColumn =
          new Column("DLPEventMetrackData", "PRINTING_INSIDE_BOUNDARY_EVENT")
              .summation();
      printingUploadIBECountColumn.setColumnAlias("PRINTING_INSIDE_BOUNDARY_EVENT");
      eventDataSQ.addSelectColumn(printingUploadIBECountColumn);

      Column externalStorageDeviceIBECountColumn =
          new Column(
              "DLPEventMetrackData",
              "EXTERNAL_STORAGE_INSIDE_BOUNDARY_EVENT")
              .summation();
      externalStorageDeviceIBECountColumn
          .setColumnAlias("EXTERNAL_STORAGE_INSIDE_BOUNDARY_EVENT");
      eventDataSQ.addSelectColumn(externalStorageDeviceIBECountColumn);

      Column fileAccessArchiveFileCountColumn =
          new Column(
              "DLPEventMetrackData",
              "FILE_ACCESS_ARCHIVE_FILE_COUNT")
              .summation();
      fileAccessArchiveFileCountColumn.setColumnAlias("FILE_ACCESS_ARCHIVE_FILE_COUNT");
      eventDataSQ.addSelectColumn(fileAccessArchiveFileCountColumn);

      Column auditEventArchiveFileCountColumn =
          new Column(
              "DLPEventMetrackData",
              "AUDIT_EVENT_ARCHIVE_FILE_COUNT")
              .summation();
      auditEventArchiveFileCountColumn.setColumnAlias("AUDIT_EVENT_ARCHIVE_FILE_COUNT");
      eventDataSQ.addSelectColumn(auditEventArchiveFileCountColumn);

      relationalAPI = RelationalAPI.getInstance();
      conn = relationalAPI.getConnection();
      ds = relationalAPI.executeQuery(eventDataSQ, conn);
      // An aggregate query without grouping returns one row, so this body, including the two audit
      // count calls, runs once.
      while (ds.next()) {
        // With an empty table every sum is null, so each key is written only when its sum has a
        // value and is otherwise left out.
        if (ds.getValue(1) != null) {
          dlpEventReportDetailsJO.put("ImmediatePostCount", ds.getValue(1).toString());
        }
        if (ds.getValue(2) != null) {
          dlpEventReportDetailsJO.put("FileAccessInsideBoundaryEvent", ds.getValue(2).toString());
        }
        if (ds.getValue(3) != null) {
          dlpEventReportDetailsJO.put("FileUploadInsideBoundaryEvent", ds.getValue(3).toString());
        }
        if (ds.getValue(4) != null) {
          dlpEventReportDetailsJO.put("EmailInsideBoundaryEvent", ds.getValue(4).toString());
        }
        if (ds.getValue(5) != null) {
          dlpEventReportDetailsJO.put("PrintingInsideBoundaryEvent", ds.getValue(5).toString());
        }
        if (ds.getValue(6) != null) {
          dlpEventReportDetailsJO.put("ExternalStorageInsideBoundaryEvent", ds.getValue(6).toString());
        }
        if (ds.getValue(7) != null) {
          dlpEventReportDetailsJO.put("FileAccessArchiveFileCount", ds.getValue(7).toString());
        }
        if (ds.getValue(8) != null) {
          dlpEventReportDetailsJO.put("AuditEventArchiveFileCount", ds.getValue(8).toString());
        }
        // Blocked and allowed counts go into the same object; getBoundaryKey picks names ending in
        // Blocked or Allowed, so the two calls do not overwrite each other.
        dlpEventReportDetailsJO =
            getAuditCountDetails(DlpFalsePositiveConstants.BLOCKED, dlpEventReportDetailsJO);
        dlpEventReportDetailsJO =
            getAuditCountDetails(DlpFalsePositiveConstants.ALLOWED, dlpEventReportDetailsJO);
      }
    } catch (Exception exception) {
      LOGGER.log(Level.SEVERE,
          "getDlpEventReportDetail :: Exception while getting event report details in METracking",
          exception);
    } finally {
      // Resources are closed in the finally block so that they are released whether or not the
      // query failed; close errors are only logged.
      try {
        if (ds != null) {
          ds.close();
        }
        if (!conn.isClosed()) {
          conn.close();
        }
      } catch (Exception e) {
        LOGGER.log(Level.SEVERE, "getDlpEventReportDetail :: Exception when closing streams : ", e);
      }
    }
    dlpTrackerProperties.put("DlpEventReportDetails", dlpEventReportDetailsJO);
  }

  /**
   * Returns a map from data rule id to false-positive count as strings, optionally limited to
   * ignored overrides. Failures are logged and rethrown so getDataClassificationFPDetail decides
   * what to store.
   */
  private JSONObject getDataClassificationJSON(Boolean isIgnored)
      throws SQLException, QueryConstructionException {
    JSONObject dataClassificationFPJO = new JSONObject();
    RelationalAPI relationalAPI = null;
    Connection conn = null;
    DataSet ds = null;
    try {
      SelectQuery selectQuery =
          new SelectQueryImpl(
              new Table("ResFPDataClassification"));
      // The join criteria both links the tables on EVENT_RULE_ID and filters
      // EventRules.DATARULE_ID against DataClassificationConstants.USER_DEFINED_LIMIT; with an
      // inner join this filter acts like a WHERE condition.
      Criteria joinCriteria =
          new Criteria(
              new Column("EventRules", "DATARULE_ID"),
              DataClassificationConstants.USER_DEFINED_LIMIT, 7)
              .and(new Criteria(
                  new Column(
                      "ResFPDataClassification",
                      "EVENT_RULE_ID"),
                  new Column("EventRules", "EVENT_RULE_ID"),
                  0));
      // When isIgnored is true, only rows with OVERRIDE_TYPE equal to IGNORED_ACTION are joined,
      // so these counts are a subset of the unfiltered call.
      if (isIgnored) {
        joinCriteria =
            joinCriteria.and(
                new Criteria(
                    new Column(
                        "ResFPDataClassification",
                        "OVERRIDE_TYPE"),
                    DlpFalsePositiveConstants.IGNORED_ACTION, 0));
      }
      selectQuery.addJoin(
          new Join("ResFPDataClassification",
              "EventRules",
              joinCriteria, Join.INNER_JOIN));
      // Explicit select positions 0 and 1 fix the column order, so getValue(1) is the rule id and
      // getValue(2) the count below.
      selectQuery.addSelectColumn(
          new Column("EventRules",
              "DATARULE_ID"), 0);
      Column countColumn =
          new Column(
              "ResFPDataClassification",
              "EVENT_RULE_ID")
              .count();
      selectQuery.addSelectColumn(countColumn, 1);
      List<Column> list = new ArrayList<>();
      list.add(
          new Column("EventRules",
              "DATARULE_ID"));
      selectQuery.setGroupByClause(new GroupByClause(list));
      relationalAPI = RelationalAPI.getInstance();
      conn = relationalAPI.getConnection();
      ds = relationalAPI.executeQuery(selectQuery, conn);
      // Example: rule 1001 with 4 false positives and rule 1002 with 2 produce
      // {"1001":"4","1002":"2"}; rows with a null rule id or count are skipped.
      while (ds.next()) {
        if (ds.getValue(1) != null && ds.getValue(2) != null) {
          dataClassificationFPJO.put(ds.getValue(1).toString(), ds.getValue(2).toString());
        }
      }
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "getDataClassificationJSON :: Exception : ", e);
      // Rethrowing a caught Exception is allowed with the narrower throws clause because the try
      // body can only throw SQLException, QueryConstructionException or unchecked exceptions.
      throw e;
    } finally {
      try {
        if (ds != null) {
          ds.close();
        }
        if (!conn.isClosed()) {
          conn.close();
        }
      } catch (Exception e) {
        LOGGER.log(Level.SEVERE,
            "getDataClassificationJSON :: Exception when closing streams : ", e);
      }
    }
    return dataClassificationFPJO;
  }

  /**
   * Returns how many corporate boundary false positives were recorded for one boundary type, or 0
   * if the query fails.
   */
  private Long getCorpBoundaryFPCount(Long boundaryType) {
    Long count = 0L;
    try {
      SelectQuery selectQuery =
          new SelectQueryImpl(new Table("ResFPCorporateBoundary"));
      Column countColumn =
          new Column("ResFPCorporateBoundary", "FILE_ID").count();
      countColumn.setColumnAlias("COUNT");
      selectQuery.addSelectColumn(countColumn);
      // Chain of inner joins: false-positive record to its event file by FILE_ID, then event file
      // to its file audit row.
      selectQuery.addJoin(new Join("ResFPCorporateBoundary",
          "EventFiles",
          new String[] {"FILE_ID"}, new String[] {"FILE_ID"},
          Join.INNER_JOIN));
      // The boundary type filter is part of the second join, so only audit rows of the requested
      // type keep a false-positive record in the count.
      Criteria joinCriteria = new Criteria(
          new Column("ResFileAudit", "BOUNDARY_TYPE"),
          boundaryType, 0)
          .and(new Criteria(
              new Column("EventFiles", "FILE_AUDIT_ID"),
              new Column("ResFileAudit", "FILE_AUDIT_ID"),
              0));
      selectQuery.addJoin(
          new Join("EventFiles",
              "ResFileAudit",
              joinCriteria, Join.INNER_JOIN));
      count = getCountColumn(selectQuery);
    } catch (Exception exception) {
      LOGGER.log(Level.SEVERE, "getCorpBoundaryFPCount :: Exception ", exception);
    }
    return count;
  }

  /**
   * Counts event files per boundary type for one audit event type and writes each count into the
   * given JSON through getBoundaryKey, returning the same object it was given.
   */
  private JSONObject getAuditCountDetails(Long eventType, JSONObject jsonObject) {
    SelectQuery selectQuery =
        new SelectQueryImpl(Table.getTable("ResFileAudit"));
    selectQuery.addJoin(
        new Join("ResFileAudit", "EventFiles",
            new String[] {"FILE_AUDIT_ID"}, new String[] {"FILE_AUDIT_ID"},
            Join.INNER_JOIN));
    // Only audit rows whose EVENT_TYPE equals the given type are counted.
    selectQuery
        .setCriteria(
            new Criteria(
                new Column(
                    "ResFileAudit",
                    "EVENT_TYPE"),
                eventType, 0));
    // The boundary type is both selected and grouped on, giving one row per boundary type with its
    // file count.
    Column distinctValue =
        Column.getColumn(
            "ResFileAudit",
            "BOUNDARY_TYPE");
    selectQuery.addSelectColumn(distinctValue);
    Column column = Column.getColumn("EventFiles", "FILE_ID").count();
    column.setColumnAlias("COUNT");
    selectQuery.addSelectColumn(column);
    List<Column> groupBy = new ArrayList<>();
    groupBy.add(distinctValue);
    selectQuery.setGroupByClause(new GroupByClause(groupBy));
    RelationalAPI relapi = RelationalAPI.getInstance();
    // Try-with-resources closes the DataSet and then the connection, in reverse order of opening,
    // even when reading fails.
    try (Connection connection = relapi.getConnection(); DataSet dataSet = relapi.executeQuery(selectQuery, connection)) {
      while (dataSet.next()) {
        // The casts assume the driver returns the boundary type as a Long and the count as an
        // Integer.
        getBoundaryKey(jsonObject, (Long) dataSet.getValue(1), eventType, (Integer) dataSet.getValue(2));
      }
    } catch (QueryConstructionException exception) {
      LOGGER.log(Level.SEVERE,
          "class :  MEDataLeakPrevCommonImpl , "
              + "method : getAuditCountDetails ::",
          exception);
    }
    catch(SQLException exception) {
      LOGGER.log(Level.SEVERE,
          "class :  MEDataLeakPrevCommonImpl , "
              + "method : getAuditCountDetails ::",
          exception);
    }
    // Only the two checked query exceptions are caught; the object is returned with whatever rows
    // were written before a failure.
    return jsonObject;
  }

  /**
   * Picks the JSON key for one boundary type and event type and stores the count; any event type
   * other than ALLOWED is named as blocked.
   */
  private void getBoundaryKey(JSONObject jsonObject, Long boundaryType, Long eventType,
      Integer countValue) {
    String boundaryTypeName;
    Boolean isAllowed = eventType == DlpFalsePositiveConstants.ALLOWED;
    // Web domain counts are reported under the file upload keys and device counts under the
    // external storage keys.
    if (boundaryType.equals(DlpFalsePositiveConstants.CB_WEB_DOMAIN_ID)) {
      boundaryTypeName = isAllowed ? "FileUploadAllowedCount" : "FileUploadBlockedCount";
    } else if (boundaryType.equals(DlpFalsePositiveConstants.CB_DEVICE_ID)) {
      boundaryTypeName = isAllowed ? "ExternalStorageAllowedCount" : "ExternalStorageBlockedCount";
    } else if (boundaryType.equals(DlpFalsePositiveConstants.CB_NET_PRINTER_ID)
        || boundaryType.equals(DlpFalsePositiveConstants.CB_USB_PRINTER_ID)) {
      // network and USB printers share one key, so their counts are added up
      boundaryTypeName = isAllowed ? "PrintingAllowedCount" : "PrintingBlockedCount";
      // Adds any value already stored under the shared printer key. Example: a network printer row
      // of 4 followed by a USB printer row of 3 stores 7; optInt gives 0 for the first row.
      countValue += jsonObject.optInt(boundaryTypeName);
    } else if (boundaryType.equals(DlpFalsePositiveConstants.CB_EMAIL_ID)) {
      boundaryTypeName = isAllowed ? "EmailAllowedCount" : "EmailBlockedCount";
    } else {
      // Every other boundary type falls here; if several such types appear, the later row
      // overwrites the earlier one under this key.
      boundaryTypeName = isAllowed ? "FileAccessAllowedCount" : "FileAccessBlockedCount";
    }
    jsonObject.put(boundaryTypeName, countValue);
  }

  /**
   * Records each value of the list as a key of the given object, so duplicates collapse into one
   * key; the object is changed in place and also returned.
   */
  private JSONObject getDummyJSON(JSONObject jsonObject, List valueList) {
    for (Object object : valueList) {
      // The stored value is the same marker for every key, so only the set of keys carries
      // information.
      jsonObject.put(object.toString(), MEDataLeakPrevConstant.VALUE_PRESENT);
    }
    return jsonObject;
  }

  /**
   * Counts LeakPrevention rows whose given action column equals actionId, returning 0 when the
   * query fails or has no result.
   */
  private Long getActionCount(String actionColumn, Long actionId) {
    Long count = 0L;
    try {
      SelectQuery selectQuery =
          new SelectQueryImpl(new Table("LeakPrevention"));
      // The column name is placed into the criteria as given, so callers must pass an existing
      // LeakPrevention column.
      selectQuery.setCriteria(
          new Criteria(
              new Column("LeakPrevention", actionColumn), actionId, 0));
      Column countColumn =
          new Column("LeakPrevention", "PREVENTION_ID").count();
      countColumn.setColumnAlias("COUNT");
      selectQuery.addSelectColumn(countColumn);
      count = getCountColumn(selectQuery);
    } catch (Exception exception) {
      LOGGER.log(Level.SEVERE, "getActionCount :: Exception ", exception);
    }
    return count;
  }

  /**
   * Builds an unfiltered COUNT query aliased COUNT so that getCountColumn can read it; callers add
   * their own criteria.
   */
  private SelectQuery getRecordCountQuery(String tableName, String columnName) {
    SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
    Column countColumn = new Column(tableName, columnName).count();
    countColumn.setColumnAlias("COUNT");
    query.addSelectColumn(countColumn);
    return query;
  }

  /**
   * Runs a query whose count column is aliased COUNT and returns the first row's value as a Long.
   * An empty result, a null value or any failure gives 0.
   */
  private Long getCountColumn(SelectQuery selectQuery) {
    Long count = 0L;
    try {
      DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(selectQuery);
      // Only the first row is read, so queries passed here should return a single aggregate row.
      if (ds.next()) {
        Object val = ds.getValue("COUNT");
        if (val != null) {
          // The value is parsed from its string form, e.g. 12 becomes 12L; a non-numeric string
          // throws and falls back to 0 through the catch.
          count = Long.parseLong(val.toString());
        }
      }
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "getCountColumn : QueryConstructionException : ", e);
    }
    return count;
  }

  // counts the rows returned by the given query by wrapping it in a derived table
  private Long getRecordCount(SelectQuery sQ) {
    Long count = 0L;
    DerivedTable dT;
    try {
      // Wrapping the query as a derived table lets the outer query count its rows, so a grouped
      // query yields its number of groups.
      dT = new DerivedTable("CountTable", sQ);
      sQ = new SelectQueryImpl(dT);
      // COUNT on the inner column aliased COUNT counts inner rows with a non-null value there.
      // Example: inner groups for resources 11, 12 and 15 give 3.
      Column countColumn = new Column("CountTable", "COUNT").count();
      countColumn.setColumnAlias("COUNT");
      sQ.addSelectColumn(countColumn);
      // As in getCountColumn, only the first row is read and any failure leaves the count at 0.
      DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(sQ);
      if (ds.next()) {
        Object val = ds.getValue("COUNT");
        if (val != null) {
          count = Long.parseLong(val.toString());
        }
      }
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "getRecordCount : QueryConstructionException : ", e);
    }
    return count;
  }
}
