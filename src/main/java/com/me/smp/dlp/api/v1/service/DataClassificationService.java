/*
 * Reads and writes data-loss-prevention data groups, predefined and custom data rules, data
 * categories, data classes and countries, turning persistence-layer DataObject rows into API beans
 * and back. Saving a group goes through createOrUpdateDLPDataGroup, which passes each custom rule
 * to createOrUpdateCustomDataRule; that method uses getDataRuleSummary and isCustomRuleModified to
 * rewrite a stored rule only when its content changed. Read methods fetch one DataObject per call
 * and find related rows inside it by criteria on ID columns. False-positive edits and rule changes
 * mark the affected groups modified and fire DATA_GROUP_MODIFIED listener events through
 * DataGroupHandler. Most read methods log and swallow failures, returning empty, partial or null
 * results, while the write methods log and rethrow.
 */
package com.me.smp.dlp.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.smp.common.api.v1.model.CustomGroupBean;
import com.me.smp.dlp.api.v1.model.CustomRuleSummaryBean;
import com.me.smp.dlp.api.v1.model.DataCategoryBean;
import com.me.smp.dlp.api.v1.model.DataGroupBean;
import com.me.smp.dlp.api.v1.model.DataRuleSummaryBean;
import com.me.smp.dlp.api.v1.model.FileDetailBean;
import com.me.smp.dlp.api.v1.model.helpermodel.DataClassBean;
import com.me.smp.dlp.api.v1.model.helpermodel.DataGroupDetailBean;
import com.me.smp.dlp.api.v1.model.helpermodel.DataRuleDetailBean;
import com.me.smp.dlp.api.v1.model.helpermodel.DlpCountryBean;
import com.me.smp.dlp.api.v1.model.helpermodel.FalsePositiveRuleInfoBean;
import com.me.smp.dlp.api.v1.model.helpermodel.FingerprintSubRuleBean;
import com.me.smp.dlp.api.v1.model.helpermodel.KeywordSubRuleBean;
import com.me.smp.dlp.api.v1.model.helpermodel.PreDefinedRuleBean;
import com.me.smp.dlp.api.v1.model.helpermodel.RegexSubRuleBean;
import com.me.smp.dlp.core.constants.DataClassificationConstants;
import com.me.smp.dlp.core.constants.DlpDefaults;
import com.me.smp.dlp.core.constants.DlpListenerConstants;
import com.me.smp.dlp.core.listener.dataGroup.DataGroupEvent;
import com.me.smp.dlp.core.listener.dataGroup.DataGroupHandler;
import com.me.smp.dlp.core.util.DataClassificationUtil;
import com.me.smp.dlp.core.util.DlpCommonUtil;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps no per-instance state: each method builds its own DataClassificationUtil or DlpCommonUtil,
 * so calls need no set-up and no order beyond the preconditions of each method.
 */
public class DataClassificationService {

    /**
     * Shared logger; every catch block in the class writes the class name, a method label and the
     * exception to it at SEVERE.
     */
    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
    /**
     * Fully qualified class name, passed as the first parameter of each log message.
     */
    private static final String SOURCE_CLASS = DataClassificationService.class.getName();

    /**
     * Creates a data group, or updates it when isUpdate is true, then rebuilds its rule links from
     * scratch. On update, dataGroupDataObject must already hold the group's current
     * CustomDataRules rows, because custom rules no longer listed in the bean are deleted from it.
     * Any failure is logged and rethrown.
     */
    public Long createOrUpdateDLPDataGroup(DataGroupBean dataGroupBean, Boolean isUpdate, DataObject dataGroupDataObject) throws Exception {
        // Label used only in the log message.
        String sourceMethod = "createOrUpdateDLPDataGroup";
        Long dataGroupId = null;
        try {
            HashMap predefinedRulesMap;
            // Rule ID to per-group occurrence count for the links written below; a null value
            // means the group uses the rule's own default count.
            HashMap<Long, Long> rulesMap = new HashMap();
            DlpCommonUtil dlpCommonUtil = new DlpCommonUtil();
            DataClassificationUtil dataClassificationUtil = new DataClassificationUtil();
            // On update every existing link of the group is dropped before anything else changes,
            // so the links written by createDataGroupToRuleRel below mirror the bean exactly and
            // any rule absent from the bean ends up unlinked.
            if (isUpdate) {
                dataGroupId = dataGroupBean.getDataGroupId();
                dlpCommonUtil.deleteRecord("DataGroupToRuleRel", "DATAGROUP_ID", dataGroupId);
                // The label is always SENSITIVE_LABEL_ID whatever the bean holds; an update takes
                // the modified time and user from the bean, while a creation below takes the
                // creation time and the creating user.
                dataClassificationUtil.updateDataGroup(dataGroupId, dataGroupBean.getDataGroupName(), dataGroupBean.getDataGroupDescription(), DataClassificationConstants.SENSITIVE_LABEL_ID.intValue(), dataGroupBean.getLastModifiedTime(), dataGroupBean.getLastModifiedUserId(), dataGroupBean.getCustomerId());
            } else {
                dataGroupId = dataClassificationUtil.createDLPDataGroup(dataGroupBean.getDataGroupName(), dataGroupBean.getDataGroupDescription(), DataClassificationConstants.SENSITIVE_LABEL_ID.intValue(), dataGroupBean.getCreationTime(), dataGroupBean.getCreatedUserId(), dataGroupBean.getCustomerId());
            }
            ArrayList<CustomRuleSummaryBean> customRuleSummaryBeanList = dataGroupBean.getDataRuleSummaryBeanList();
            // Collects the IDs of custom rules that already existed and are kept; stored custom
            // rules missing from this list are deleted after linking.
            List<Long> customRuleIdList = new ArrayList();
            if (customRuleSummaryBeanList != null && !customRuleSummaryBeanList.isEmpty()) {
                for (CustomRuleSummaryBean customRuleSummaryBean : customRuleSummaryBeanList) {
                    // Returns an ID only for a rule that was just created; an existing rule,
                    // changed or not, gives null. The group's last-modified user and time are
                    // passed for new rules as well.
                    Long customRuleId = this.createOrUpdateCustomDataRule(customRuleSummaryBean, dataGroupBean.getLastModifiedUserId(), dataGroupBean.getLastModifiedTime(), dataGroupBean.getCustomerId());
                    if (customRuleId != null) {
                        // The new ID is written back into the bean so the getDataRuleId call below
                        // links it and the caller sees it.
                        customRuleSummaryBean.setDataRuleId(customRuleId);
                    } else {
                        // A null result means the bean already had an ID, so that rule is kept
                        // rather than deleted.
                        customRuleIdList.add(customRuleSummaryBean.getDataRuleId());
                    }
                    // Custom rules are always linked with a null per-group count.
                    rulesMap.put(customRuleSummaryBean.getDataRuleId(), null);
                }
            }
            // fetchPredefinedRulesMap gives predefined rule IDs mapped to the requested occurrence
            // count; the DataRules rows are loaded to compare each request with the stored
            // default. An ID with no DataRules row is not linked at all.
            if (!(predefinedRulesMap = dataGroupBean.fetchPredefinedRulesMap()).isEmpty()) {
                List<Long> predefinedRuleIDs = new ArrayList(predefinedRulesMap.keySet());
                DataObject predefinedRulesDO = dlpCommonUtil.getRecordINCriteria("DataRules", "DATARULE_ID", predefinedRuleIDs.toArray());
                if (predefinedRulesDO != null && !predefinedRulesDO.isEmpty()) {
                    Iterator itr = predefinedRulesDO.getRows("DataRules");
                    while (itr.hasNext()) {
                        Row row = (Row)itr.next();
                        Long dataRuleID = (Long)row.get("DATARULE_ID");
                        Long occurrenceCount = (Long)row.get("NO_OF_OCCURRENCES");
                        // Only a count that differs from the default is stored as an override.
                        // Example with a default of 5: a request of null or 5 stores null, so the
                        // group follows the default; a request of 8 stores 8.
                        if (predefinedRulesMap.get(dataRuleID) == null || predefinedRulesMap.get(dataRuleID).equals(occurrenceCount)) {
                            rulesMap.put(dataRuleID, null);
                            continue;
                        }
                        rulesMap.put(dataRuleID, (Long)predefinedRulesMap.get(dataRuleID));
                    }
                }
            }
            // Written after all custom rules exist, because new ones need their IDs first; on
            // update this replaces the links deleted at the start.
            dataClassificationUtil.createDataGroupToRuleRel(dataGroupId, rulesMap);
            if (isUpdate) {
                // Reads the CustomDataRules rows the caller captured before this call; rules
                // created above are not among them and so survive. Example: stored 21, 22 and 23,
                // bean keeps 21 and 23 and adds a new rule, so only 22 is deleted.
                List<Long> actualCustomRuleList = DBUtil.getColumnValuesAsList(dataGroupDataObject.getRows("CustomDataRules"), "DATARULE_ID");
                if (!actualCustomRuleList.isEmpty()) {
                    actualCustomRuleList.removeAll(customRuleIdList);
                    dataClassificationUtil.deleteCustomDataRule(actualCustomRuleList);
                }
            }
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            // Rethrown after logging so the caller sees the failure; steps finished before it are
            // not undone here.
            throw exception;
        }
        return dataGroupId;
    }

    /**
     * Builds the full bean for one group: header fields from the DataGroup row, predefined rules
     * with their effective counts, and custom rules through getDataRuleSummary. Returns null when
     * no group matches or any step fails, because the exception is logged and swallowed.
     */
    public DataGroupBean getDataGroup(long dataGroupId, long customerId) throws DataAccessException {
        String sourceMethod = "getDataGroup";
        DataGroupBean dataGroupBean = null;
        // The query runs outside the try, so a DataAccessException from it reaches the caller
        // instead of being swallowed.
        DataObject dataObject = new DataClassificationUtil().getDataGroup(dataGroupId, customerId);
        try {
            if (dataObject.isEmpty()) {
                // Thrown only to reach the catch below, which logs it; the method then returns
                // null.
                throw new Exception("No Data Group found for given dataGroupId");
            }
            Iterator dataGroupIterator = dataObject.getRows("DataGroup");
            // Only the first DataGroup row is read.
            if (dataGroupIterator.hasNext()) {
                Row dataGroup = (Row)dataGroupIterator.next();
                dataGroupBean = new DataGroupBean();
                dataGroupBean.setDataGroupId((Long)dataGroup.get("DATAGROUP_ID"));
                dataGroupBean.setDataGroupName((String)dataGroup.get("DATAGROUP_NAME"));
                dataGroupBean.setDataGroupDescription((String)dataGroup.get("DESCRIPTION"));
                // Stored user IDs are turned into user names for the bean.
                dataGroupBean.setCreatedUser(DMUserHandler.getUserNameFromUserID((Long)dataGroup.get("CREATED_BY")));
                dataGroupBean.setLabelId((Long)dataGroup.get("LABEL_ID"));
                dataGroupBean.setCreationTime((Long)dataGroup.get("CREATION_TIME"));
                dataGroupBean.setLastModifiedUser(DMUserHandler.getUserNameFromUserID((Long)dataGroup.get("LAST_MODIFIED_BY")));
                dataGroupBean.setLastModifiedTime((Long)dataGroup.get("LAST_MODIFIED"));
                ArrayList<PreDefinedRuleBean> preDefinedRuleBeanList = new ArrayList();
                ArrayList<CustomRuleSummaryBean> customRuleSummaryBeanList = new ArrayList();
                // The DataRules rows in this object are the predefined rules of the group; custom
                // rules come from CustomDataRules below.
                Iterator ruleIterator = dataObject.getRows("DataRules");
                while (ruleIterator.hasNext()) {
                    PreDefinedRuleBean preDefinedRuleBean;
                    Row ruleRow = (Row)ruleIterator.next();
                    long dataRuleId = (Long)ruleRow.get("DATARULE_ID");
                    preDefinedRuleBean = new PreDefinedRuleBean();
                    preDefinedRuleBean.setDataRuleId(dataRuleId);
                    Criteria ruleIdCriteria = new Criteria(new Column("DataGroupToRuleRel", "DATARULE_ID"), dataRuleId, 0);

                    // The relation row holds the group's override; when it is missing or its count
                    // is null the rule's default from DataRules is used. Example: default 5 and
                    // relation count 8 give 8; relation count null gives 5.
                    Row occurrenceRow = dataObject.getRow("DataGroupToRuleRel", ruleIdCriteria);
                    if (occurrenceRow == null || occurrenceRow.get("NO_OF_OCCURRENCES") == null) {
                        preDefinedRuleBean.setNoOfOccurrence((Long)ruleRow.get("NO_OF_OCCURRENCES"));
                    } else {
                        preDefinedRuleBean.setNoOfOccurrence((Long)occurrenceRow.get("NO_OF_OCCURRENCES"));
                    }
                    preDefinedRuleBeanList.add(preDefinedRuleBean);
                }
                ruleIterator = dataObject.getRows("CustomDataRules");
                while (ruleIterator.hasNext()) {
                    Row ruleRow = (Row)ruleIterator.next();
                    long dataRuleId = (Long)ruleRow.get("DATARULE_ID");
                    // Each custom rule is read again in full with its own query; a rule whose
                    // summary comes back null is left out instead of failing the whole group.
                    DataRuleSummaryBean dataRuleSummaryBean = this.getDataRuleSummary(dataRuleId);
                    if (dataRuleSummaryBean == null) continue;
                    customRuleSummaryBeanList.add(new CustomRuleSummaryBean(dataRuleSummaryBean));
                }
                dataGroupBean.setDataRuleDetails(preDefinedRuleBeanList);
                dataGroupBean.setDataRuleSummaryBeanList(customRuleSummaryBeanList);
            }
        }
        catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
        }
        return dataGroupBean;
    }

    /**
     * Lists every predefined data category with its data class. Returns an empty list when no
     * category exists; any exception inside the loop, such as a category without a class relation
     * row, ends it and leaves the categories read so far.
     */
    public List<DataCategoryBean> getPredefinedDataCategory() throws DataAccessException {
        String sourceMethod = "getDataCategory";
        List<DataCategoryBean> dataCategoryBeanList = new ArrayList<DataCategoryBean>();
        // Runs outside the try, so a DataAccessException from the query propagates.
        DataObject dataCategoryObject = new DataClassificationUtil().getPredefinedDataCategory();
        try {
            if (dataCategoryObject.isEmpty()) {
                throw new Exception("No Data Category found");
            }
            Iterator dataCategoryIterator = dataCategoryObject.getRows("DataCategory");
            while (dataCategoryIterator.hasNext()) {
                Row dataCategoryRow = (Row)dataCategoryIterator.next();
                DataCategoryBean dataCategoryBean = new DataCategoryBean();
                Long dataCategoryId = (Long)dataCategoryRow.get("DATACATEGORY_ID");
                dataCategoryBean.setDataCategoryId(dataCategoryId);
                dataCategoryBean.setDataCategoryName((String)dataCategoryRow.get("DATACATEGORY_NAME"));
                dataCategoryBean.setDescription((String)dataCategoryRow.get("DESCRIPTION"));
                // The class comes from the relation row in the same DataObject whose
                // DATACATEGORY_ID matches this category; only the first such row is read.
                dataCategoryBean.setDataClassId((Long)dataCategoryObject.getRow("DataCategoryToClassRel", new Criteria(new Column("DataCategoryToClassRel", "DATACATEGORY_ID"), dataCategoryId, 0)).get("DATACLASS_ID"));
                dataCategoryBeanList.add(dataCategoryBean);
            }
        }
        catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
        }
        return dataCategoryBeanList;
    }

    /**
     * Lists every predefined rule with its category and class, sorted by rule name. Returns an
     * empty list when there are none, and the rules read so far when a lookup fails.
     */
    public List<DataRuleDetailBean> getPredefinedDataRules() throws DataAccessException {
        String sourceMethod = "getDataRules";
        List<DataRuleDetailBean> dataRuleDetailBeanList = new ArrayList<DataRuleDetailBean>();
        DataObject dataObject = new DataClassificationUtil().getAllPredefinedDataRules();
        try {
            if (dataObject.isEmpty()) {
                throw new Exception("No Data rules found for given dataCategoryId or country");
            }
            Iterator ruleIterator = dataObject.getRows("DataRules");
            while (ruleIterator.hasNext()) {
                DataRuleDetailBean dataRuleDetailBean = new DataRuleDetailBean();
                Row ruleRow = (Row)ruleIterator.next();
                Long dataRuleId = (Long)ruleRow.get("DATARULE_ID");
                dataRuleDetailBean.setRuleId(dataRuleId);
                dataRuleDetailBean.setRuleName((String)ruleRow.get("DATARULE_NAME"));
                dataRuleDetailBean.setSubRuleTypeId((Integer)ruleRow.get("DATASUB_RULE_TYPEID"));
                dataRuleDetailBean.setCountryId((Long)ruleRow.get("COUNTRY_ID"));
                // Category is found through the rule's DataCategoryToRuleRel row, then the class
                // through that category's DataCategoryToClassRel row, both inside the same
                // DataObject; a missing row ends the loop in the catch.
                Long dataCategoryId = (Long)dataObject.getRow("DataCategoryToRuleRel", new Criteria(new Column("DataCategoryToRuleRel", "DATARULE_ID"), dataRuleId, 0)).get("DATACATEGORY_ID");
                dataRuleDetailBean.setDataCategoryId(dataCategoryId);
                Long dataClassId = (Long)dataObject.getRow("DataCategoryToClassRel", new Criteria(new Column("DataCategoryToClassRel", "DATACATEGORY_ID"), dataCategoryId, 0)).get("DATACLASS_ID");
                dataRuleDetailBean.setDataClassId(dataClassId);
                dataRuleDetailBean.setNoOfOccurrence((Long)ruleRow.get("NO_OF_OCCURRENCES"));
                dataRuleDetailBeanList.add(dataRuleDetailBean);
            }
            // The comparator orders names descending (o2 before o1) and reversed() flips it, so
            // the sort is ascending: Alpha, Beta, Gamma. A null name makes compareTo throw, and
            // the catch then returns the list in no defined order.
            Comparator<DataRuleDetailBean> compareByRuleName = (o1, o2) -> o2.getRuleName().compareTo(o1.getRuleName());
            Collections.sort(dataRuleDetailBeanList, compareByRuleName.reversed());
        }
        catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
        }
        return dataRuleDetailBeanList;
    }

    /**
     * Builds the summary of one rule, predefined or custom, with the values of its one sub rule
     * type. Returns null when the query finds no rows or the summary fails; a DataAccessException
     * from the query itself propagates.
     */
    public DataRuleSummaryBean getDataRuleSummary(long dataRuleId) throws DataAccessException {
        String sourceMethod = "getDataRuleSummary";
        DataClassificationUtil dUtil = new DataClassificationUtil();
        DataObject dataRuleSummaryObject = dUtil.getDataRuleSubRuleSummary(dataRuleId);
        DataRuleSummaryBean dataRuleSummaryBean = null;
        try {
            if (!dataRuleSummaryObject.isEmpty()) {
                Iterator dataRuleSummaryIterator;
                Row dataRuleRow;
                // Predefined and custom rules live in parallel tables;
                // getDataRuleTableOrColumnName picks the table names for the rule's kind, so the
                // same parsing code serves both.
                boolean isPredefinedRul = dUtil.isPredefinedRule(dataRuleId);
                String dataRuleTable = dUtil.getDataRuleTableOrColumnName("DataRules", isPredefinedRul);
                String regexTable = dUtil.getDataRuleTableOrColumnName("RegexRules", isPredefinedRul);
                String dictionaryTable = dUtil.getDataRuleTableOrColumnName("DictionaryWords", isPredefinedRul);
                String keywordTable = dUtil.getDataRuleTableOrColumnName("KeywordRules", isPredefinedRul);
                String fingerPrintTable = dUtil.getDataRuleTableOrColumnName("FingerPrintDocumentRules", isPredefinedRul);
                String fileExtensionTable = dUtil.getDataRuleTableOrColumnName("FileExtensionRules", isPredefinedRul);
                // Created before the rule row is checked, so a non-empty result without a row in
                // the rule table yields a bean with default fields only.
                dataRuleSummaryBean = new DataRuleSummaryBean();
                dataRuleSummaryIterator = dataRuleSummaryObject.getRows(dataRuleTable);
                if (dataRuleSummaryIterator.hasNext()) {
                    dataRuleRow = (Row)dataRuleSummaryIterator.next();
                    int subRuleTypeId = (Integer)dataRuleRow.get("DATASUB_RULE_TYPEID");
                    dataRuleSummaryBean.setSubRuleTypeId(subRuleTypeId);
                    dataRuleSummaryBean.setDataRuleId((Long)dataRuleRow.get("DATARULE_ID"));
                    dataRuleSummaryBean.setDataRuleName((String)dataRuleRow.get("DATARULE_NAME"));
                    dataRuleSummaryBean.setDataRuleType((Integer)dataRuleRow.get("RULE_TYPE"));
                    dataRuleSummaryBean.setDataRuleDescription((String)dataRuleRow.get("DATARULE_DESCRIPTION"));
                    dataRuleSummaryBean.setNoOfOccurrence((Long)dataRuleRow.get("NO_OF_OCCURRENCES"));
                    // Only the branch for the stored sub rule type fills a sub rule; the other sub
                    // rule fields stay unset.
                    if (subRuleTypeId == DataClassificationConstants.REGEX_SUBRULE_TYPE) {
                        Iterator regexIterator = dataRuleSummaryObject.getRows(regexTable);
                        RegexSubRuleBean regexSubRuleBean = null;
                        // With no regex rows the regex bean stays null and dictionary words are
                        // not read.
                        if (regexIterator.hasNext()) {
                            regexSubRuleBean = new RegexSubRuleBean();
                            List<String> regexValueList = new ArrayList<String>();
                            while (regexIterator.hasNext()) {
                                Row regexRow = (Row)regexIterator.next();
                                regexValueList.add((String)regexRow.get("REGEX_VALUE"));
                            }
                            regexSubRuleBean.setRegexValueList(regexValueList);
                            List<String> dictionaryWordList = new ArrayList<String>();
                            Iterator dictionaryWordIterator = dataRuleSummaryObject.getRows(dictionaryTable);
                            while (dictionaryWordIterator.hasNext()) {
                                Row dictionaryWordRow = (Row)dictionaryWordIterator.next();
                                dictionaryWordList.add((String)dictionaryWordRow.get("DICTIONARY_WORD"));
                            }
                            regexSubRuleBean.setDictionaryWordList(dictionaryWordList);
                        }
                        dataRuleSummaryBean.setRegexSubRuleBean(regexSubRuleBean);
                    } else if (subRuleTypeId == DataClassificationConstants.KEYWORD_SUBRULE_TYPE) {
                        Row keywordRow = dataRuleSummaryObject.getRow(keywordTable);
                        KeywordSubRuleBean keywordSubRuleBean = new KeywordSubRuleBean();
                        if (keywordRow != null) {
                            // CASE_SENSITIVE is stored as a Long flag; only 1 counts as case
                            // sensitive and any other value as insensitive. A null value fails the
                            // unboxing and ends in the catch, returning null.
                            Boolean caseSensitive = (Long)keywordRow.get("CASE_SENSITIVE") == 1L;
                            keywordSubRuleBean.setCaseSensitive(caseSensitive);
                            // Only the last path element is kept and set as both name and
                            // location, so callers never see the stored directory. Example: a
                            // stored dir/words.txt gives words.txt for both.
                            Path filePath = Paths.get((String)keywordRow.get("KEYWORD_FILE_LOCATION"), new String[0]);
                            Path fileName = filePath.getFileName();
                            FileDetailBean fileDetailBean = new FileDetailBean();
                            fileDetailBean.setFileName(fileName.toString());
                            fileDetailBean.setFileLocation(fileName.toString());
                            keywordSubRuleBean.setFileDetailBean(fileDetailBean);
                        }
                        dataRuleSummaryBean.setKeywordSubRuleBean(keywordSubRuleBean);
                    } else if (subRuleTypeId == DataClassificationConstants.FINGERPRINT_SUBRULE_TYPE) {
                        Row fingerprintRow = dataRuleSummaryObject.getRow(fingerPrintTable);
                        FingerprintSubRuleBean fingerprintSubRuleBean = new FingerprintSubRuleBean();
                        if (fingerprintRow != null) {
                            Path filePath = Paths.get((String)fingerprintRow.get("FINGERPRINT_FILE_LOCATION"), new String[0]);
                            Path fileName = filePath.getFileName();
                            FileDetailBean fileDetailBean = new FileDetailBean();
                            fileDetailBean.setFileName(fileName.toString());
                            fileDetailBean.setFileLocation(fileName.toString());
                            fingerprintSubRuleBean.setFileDetailBean(fileDetailBean);
                        }
                        dataRuleSummaryBean.setFingerprintSubRuleBean(fingerprintSubRuleBean);
                    } else if (subRuleTypeId == DataClassificationConstants.FILE_EXTENSION_SUBRULE_TYPE) {
                        // Extensions keep the order the DataObject returns them in;
                        // isCustomRuleModified compares such lists position by position.
                        List<String> extensionList = new ArrayList<String>();
                        Iterator extensionIterator = dataRuleSummaryObject.getRows(fileExtensionTable);
                        while (extensionIterator.hasNext()) {
                            Row fileExtensionRow = (Row)extensionIterator.next();
                            extensionList.add((String)fileExtensionRow.get("FILE_EXTENSION_VALUE"));
                        }
                        dataRuleSummaryBean.setExtensionList(extensionList);
                    }
                }
            }
        }
        catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
        }
        return dataRuleSummaryBean;
    }

    /**
     * Creates a custom rule when the bean has no ID, otherwise rewrites the stored rule only if
     * isCustomRuleModified reports a change. Returns the ID only for a new rule; any update
     * returns null, which the group save uses to tell kept rules from new ones. Failures are
     * logged and rethrown.
     */
    private Long createOrUpdateCustomDataRule(CustomRuleSummaryBean customRuleSummaryBean, Long lastModifiedBy, Long lastModifiedTime, Long customerId) throws Exception {
        String sourceMethod = "createOrUpdateDLPDataRule";
        Long dataRuleId = null;
        boolean isNewRuleAdded = false;
        int subRuleTypeId = customRuleSummaryBean.getSubRuleTypeId();
        boolean isUpdate = customRuleSummaryBean.getDataRuleId() != null;
        DataClassificationUtil dataClassificationUtil = new DataClassificationUtil();
        try {
            if (isUpdate) {
                // The stored state is read before any write, so the comparison sees the old
                // values.
                DataRuleSummaryBean dataRuleSummaryBean = this.getDataRuleSummary(customRuleSummaryBean.getDataRuleId());
                if (this.isCustomRuleModified(customRuleSummaryBean, dataRuleSummaryBean)) {
                    dataRuleId = customRuleSummaryBean.getDataRuleId();
                    // Old sub rules are deleted by the stored sub rule type, so a rule moving from
                    // one type to another loses its old rows; the new rows are written below by
                    // the incoming type.
                    dataClassificationUtil.deleteCustomSubRules(Collections.singletonList(dataRuleId), dataRuleSummaryBean.getSubRuleTypeId());
                    dataClassificationUtil.updateCustomDataRule(dataRuleId, customRuleSummaryBean.fetchMap(), lastModifiedBy, lastModifiedTime, customerId);
                    dataClassificationUtil.updateCustomCategory(dataRuleId, customRuleSummaryBean.getDataRuleName(), customRuleSummaryBean.getDataRuleDescription());
                }
            } else {
                // New rule first, then its category link, which takes the rule's name and
                // description.
                dataRuleId = dataClassificationUtil.createCustomDataRule(customRuleSummaryBean.fetchMap(), lastModifiedBy, lastModifiedTime, customerId);
                dataClassificationUtil.createCustomCategoryToRuleRel(dataRuleId, customRuleSummaryBean.getDataRuleName(), customRuleSummaryBean.getDataRuleDescription());
                isNewRuleAdded = true;
            }
            // Reached with an ID only for a new rule or a modified one; an unchanged rule keeps
            // its sub rules as they are.
            if (dataRuleId != null) {
                dataClassificationUtil.createCustomSubRules(dataRuleId, customerId, subRuleTypeId, customRuleSummaryBean.getRegexSubRuleBean(), customRuleSummaryBean.getKeywordSubRuleBean(), customRuleSummaryBean.getFingerprintSubRuleBean(), customRuleSummaryBean.getExtensionList());
            }
        }
        catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw exception;
        }
        return isNewRuleAdded ? dataRuleId : null;
    }

    /**
     * Reports whether the incoming rule differs from the stored summary. Any exception, such as a
     * missing sub rule bean or a null value, is logged and counted as unchanged, so the caller
     * then skips the update.
     */
    private boolean isCustomRuleModified(CustomRuleSummaryBean customRuleSummaryBean, DataRuleSummaryBean dataRuleSummary) {
        String sourceMethod = "isCustomRuleModified";
        try {
            // Compare the rule fields first, then the sub rule values of the rule's type
            HashMap<String, Object> customRuleSummaryMap = customRuleSummaryBean.fetchMap();
            HashMap<String, Object> dataRuleSummaryMap = dataRuleSummary.fetchMap();
            // Only keys of the incoming map are checked; a key present only in the stored map is
            // not compared.
            for (Map.Entry mapElement : customRuleSummaryMap.entrySet()) {
                String key = (String)mapElement.getKey();
                // Two nulls count as equal and a single null as a difference. Example: description
                // null on one side and empty text on the other means modified.
                if (customRuleSummaryMap.get(key) == null || dataRuleSummaryMap.get(key) == null) {
                    if (customRuleSummaryMap.get(key) == null && dataRuleSummaryMap.get(key) == null) continue;
                    return true;
                }
                if (customRuleSummaryMap.get(key).equals(dataRuleSummaryMap.get(key))) continue;
                return true;
            }
            if (customRuleSummaryBean.getSubRuleTypeId() == DataClassificationConstants.REGEX_SUBRULE_TYPE) {
                // Sizes are compared first, so the index loops below stay inside the stored lists.
                if (customRuleSummaryBean.getRegexSubRuleBean().getRegexValueList().size() != dataRuleSummary.getRegexSubRuleBean().getRegexValueList().size()) {
                    return true;
                }
                if (customRuleSummaryBean.getRegexSubRuleBean().getDictionaryWordList().size() != dataRuleSummary.getRegexSubRuleBean().getDictionaryWordList().size()) {
                    return true;
                }
                List<String> regexValueList = customRuleSummaryBean.getRegexSubRuleBean().getRegexValueList();
                List<String> actualRegexValueList = dataRuleSummary.getRegexSubRuleBean().getRegexValueList();
                // Comparison is by position, so order matters: incoming [a, b] against stored [b,
                // a] counts as modified.
                for (int i = 0; i < regexValueList.size(); ++i) {
                    if (regexValueList.get(i).equals(actualRegexValueList.get(i))) continue;
                    return true;
                }
                List<String> dictionaryValueList = customRuleSummaryBean.getRegexSubRuleBean().getDictionaryWordList();
                List<String> actualDictionaryValueList = dataRuleSummary.getRegexSubRuleBean().getDictionaryWordList();
                for (int i = 0; i < dictionaryValueList.size(); ++i) {
                    if (dictionaryValueList.get(i).equals(actualDictionaryValueList.get(i))) continue;
                    return true;
                }
                return false;
            }
            if (customRuleSummaryBean.getSubRuleTypeId() == DataClassificationConstants.KEYWORD_SUBRULE_TYPE) {
                HashMap<String, Object> keywordMap = customRuleSummaryBean.getKeywordSubRuleBean().fetchMap();
                HashMap<String, Object> actualKeywordMap = dataRuleSummary.getKeywordSubRuleBean().fetchMap();
                // Only keys of the incoming keyword map are checked; a null incoming value throws,
                // and the catch turns that into false.
                for (Map.Entry mapElement : keywordMap.entrySet()) {
                    String key = (String)mapElement.getKey();
                    if (keywordMap.get(key).equals(actualKeywordMap.get(key))) continue;
                    return true;
                }
                return false;
            }
            if (customRuleSummaryBean.getSubRuleTypeId() == DataClassificationConstants.FINGERPRINT_SUBRULE_TYPE) {
                HashMap<String, Object> fingerPrintMap = customRuleSummaryBean.getFingerprintSubRuleBean().fetchMap();
                HashMap<String, Object> actualFingerPrintMap = dataRuleSummary.getFingerprintSubRuleBean().fetchMap();
                for (Map.Entry mapElement : fingerPrintMap.entrySet()) {
                    String key = (String)mapElement.getKey();
                    if (fingerPrintMap.get(key).equals(actualFingerPrintMap.get(key))) continue;
                    return true;
                }
                return false;
            }
            // Same size-then-position check for extensions; when all match, control falls through
            // to the final false.
            if (customRuleSummaryBean.getSubRuleTypeId() == DataClassificationConstants.FILE_EXTENSION_SUBRULE_TYPE) {
                if (customRuleSummaryBean.getExtensionList().size() != dataRuleSummary.getExtensionList().size()) {
                    return true;
                }
                List<String> extensionList = customRuleSummaryBean.getExtensionList();
                List<String> actualExtensionList = dataRuleSummary.getExtensionList();
                for (int i = 0; i < extensionList.size(); ++i) {
                    if (extensionList.get(i).equals(actualExtensionList.get(i))) continue;
                    return true;
                }
            }
        }
        catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            return false;
        }
        return false;
    }

    /**
     * Returns ID and name of every group of the customer, or an empty list when there are none or
     * the read fails.
     */
    public ArrayList<DataGroupDetailBean> getAllDataGroup(Long customerId) throws DataAccessException {
        String sourceMethod = "getAllDataGroup";
        ArrayList<DataGroupDetailBean> dataGroupDetailBeanList = new ArrayList<DataGroupDetailBean>();
        try {
            DataObject dataObject = new DataClassificationUtil().getAllDataGroups(customerId);
            if (dataObject.isEmpty()) {
                throw new Exception("No dataGroup found");
            }
            Iterator dataGroupIterator = dataObject.getRows("DataGroup");
            while (dataGroupIterator.hasNext()) {
                DataGroupDetailBean dataGroupDetailBean = new DataGroupDetailBean();
                Row dataGroupRow = (Row)dataGroupIterator.next();
                dataGroupDetailBean.setDataGroupId((Long)dataGroupRow.get("DATAGROUP_ID"));
                dataGroupDetailBean.setDataGroupName((String)dataGroupRow.get("DATAGROUP_NAME"));
                dataGroupDetailBeanList.add(dataGroupDetailBean);
            }
        }
        catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
        }
        return dataGroupDetailBeanList;
    }

    /**
     * Turns the Resource rows returned by getOtherCgsForDataGroups into beans, adding the group
     * category from the CustomGroup row with the same RESOURCE_ID when one exists. Nothing is
     * caught here, so any failure reaches the caller.
     */
    public List<CustomGroupBean> getCustomGroupsForDataGroups(List<Long> dataGroupIds) throws DataAccessException {
        List<CustomGroupBean> customGroups = new ArrayList<CustomGroupBean>();
        DataClassificationUtil dUtil = new DataClassificationUtil();
        DataObject dataObject = dUtil.getOtherCgsForDataGroups(dataGroupIds);
        Iterator resourceIterator = dataObject.getRows("Resource");
        while (resourceIterator.hasNext()) {
            CustomGroupBean customGroupBean = new CustomGroupBean();
            Row resourceRow = (Row)resourceIterator.next();
            Long resourceID = (Long)resourceRow.get("RESOURCE_ID");
            String resourceName = (String)resourceRow.get("NAME");
            customGroupBean.setResourceID(resourceID);
            // Without a matching CustomGroup row the category stays unset while the resource is
            // still listed.
            Row cgRow = dataObject.getRow("CustomGroup", new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), resourceID, 0));
            if (cgRow != null) {
                customGroupBean.setCgCategory((Integer)cgRow.get("GROUP_CATEGORY"));
            }
            customGroupBean.setName(resourceName);
            customGroups.add(customGroupBean);
        }
        return customGroups;
    }

    /**
     * Gathers what a false-positive edit of one rule needs for one custom group: the data groups
     * linking the two, the custom groups of those data groups, and the rule with its sub rule
     * values and its occurrence count over those groups. Returns an empty bean when no group links
     * them, and a partly filled bean on error.
     */
    public FalsePositiveRuleInfoBean getRuleInfo(long dataRuleId, long customGroupID) throws DataAccessException {
        String sourceMethod = "getRuleInfo";
        DataClassificationUtil dUtil = new DataClassificationUtil();
        FalsePositiveRuleInfoBean falsePositiveRuleBean = new FalsePositiveRuleInfoBean();
        // Runs outside the try, so a DataAccessException from this query propagates.
        DataObject dataGroupDO = dUtil.getDataGroupForCgNDataRule(Collections.singletonList(customGroupID), dataRuleId);
        try {
            if (dataGroupDO.isEmpty()) {
                return falsePositiveRuleBean;
            }
            List<Long> dataGroupIds = new ArrayList<Long>();
            List<DataGroupDetailBean> dataGroupDetailBeanList = new ArrayList<DataGroupDetailBean>();
            Iterator dataGroupIterator = dataGroupDO.getRows("DataGroup");
            while (dataGroupIterator.hasNext()) {
                Row dataGroupRow = (Row)dataGroupIterator.next();
                Long groupId = (Long)dataGroupRow.get("DATAGROUP_ID");
                dataGroupIds.add(groupId);
                DataGroupDetailBean dataGroupDetailBean = new DataGroupDetailBean();
                dataGroupDetailBean.setDataGroupId(groupId);
                dataGroupDetailBean.setDataGroupName((String)dataGroupRow.get("DATAGROUP_NAME"));
                dataGroupDetailBeanList.add(dataGroupDetailBean);
            }
            // Set before the rule row is checked, so custom groups are present even when the rule
            // row is missing.
            falsePositiveRuleBean.setCustomGroups(this.getCustomGroupsForDataGroups(dataGroupIds));
            DataObject dataRuleDO = dUtil.getDataRuleSubRuleSummary(dataRuleId);
            boolean isPredefinedRul = dUtil.isPredefinedRule(dataRuleId);
            String dataRuleTable = dUtil.getDataRuleTableOrColumnName("DataRules", isPredefinedRul);
            String regexTable = dUtil.getDataRuleTableOrColumnName("RegexRules", isPredefinedRul);
            String dictionaryTable = dUtil.getDataRuleTableOrColumnName("DictionaryWords", isPredefinedRul);
            String keywordTable = dUtil.getDataRuleTableOrColumnName("KeywordRules", isPredefinedRul);
            String fingerPrintTable = dUtil.getDataRuleTableOrColumnName("FingerPrintDocumentRules", isPredefinedRul);
            String fileExtensionTable = dUtil.getDataRuleTableOrColumnName("FileExtensionRules", isPredefinedRul);
            Iterator dataRuleSummaryIterator = dataRuleDO.getRows(dataRuleTable);
            if (dataRuleSummaryIterator.hasNext()) {
                // Data groups are attached only when the rule row exists.
                if (!dataGroupDetailBeanList.isEmpty()) {
                    falsePositiveRuleBean.setDataGroups(dataGroupDetailBeanList);
                }
                Row dataRuleRow = (Row)dataRuleSummaryIterator.next();
                int subRuleTypeId = (Integer)dataRuleRow.get("DATASUB_RULE_TYPEID");
                // Count keyed by rule ID over the groups found; with no entry for this rule the
                // occurrence stays null.
                Map<Long, Long> occCountMap = dUtil.getDataRulesOccuCount(dataGroupIds, Collections.singletonList(dataRuleId));
                falsePositiveRuleBean.setSubRuleTypeId(subRuleTypeId);
                falsePositiveRuleBean.setDataRuleId((Long)dataRuleRow.get("DATARULE_ID"));
                falsePositiveRuleBean.setDataRuleName((String)dataRuleRow.get("DATARULE_NAME"));
                falsePositiveRuleBean.setNoOfOccurrence(occCountMap.get(dataRuleId));
                if (subRuleTypeId == DataClassificationConstants.REGEX_SUBRULE_TYPE) {
                    RegexSubRuleBean regexSubRuleBean = new RegexSubRuleBean();
                    Iterator regexIterator = dataRuleDO.getRows(regexTable);
                    List<String> regexValueList = DBUtil.getColumnValuesAsList(regexIterator, "REGEX_VALUE");
                    regexSubRuleBean.setRegexValueList(regexValueList);
                    Iterator dictionaryWordIterator = dataRuleDO.getRows(dictionaryTable);
                    List<String> dictionaryWordList = DBUtil.getColumnValuesAsList(dictionaryWordIterator, "DICTIONARY_WORD");
                    regexSubRuleBean.setDictionaryWordList(dictionaryWordList);
                    falsePositiveRuleBean.setRegexSubRuleBean(regexSubRuleBean);
                } else if (subRuleTypeId == DataClassificationConstants.KEYWORD_SUBRULE_TYPE) {
                    Row keywordRow = dataRuleDO.getRow(keywordTable);
                    KeywordSubRuleBean keywordSubRuleBean = new KeywordSubRuleBean();
                    if (keywordRow != null) {
                        // Same flag rule as in getDataRuleSummary: only 1 means case sensitive,
                        // and a null value ends in the catch.
                        boolean caseSensitive = (Long)keywordRow.get("CASE_SENSITIVE") == 1L;
                        keywordSubRuleBean.setCaseSensitive(caseSensitive);
                        Path filePath = Paths.get((String)keywordRow.get("KEYWORD_FILE_LOCATION"), new String[0]);
                        Path fileName = filePath.getFileName();
                        FileDetailBean fileDetailBean = new FileDetailBean();
                        fileDetailBean.setFileName(fileName.toString());
                        // Unlike getDataRuleSummary, the location here is the full stored path and
                        // only the name is its last element.
                        fileDetailBean.setFileLocation(filePath.toString());
                        keywordSubRuleBean.setFileDetailBean(fileDetailBean);
                    }
                    falsePositiveRuleBean.setKeywordSubRuleBean(keywordSubRuleBean);
                } else if (subRuleTypeId == DataClassificationConstants.FINGERPRINT_SUBRULE_TYPE) {
                    Row fingerprintRow = dataRuleDO.getRow(fingerPrintTable);
                    FingerprintSubRuleBean fingerprintSubRuleBean = new FingerprintSubRuleBean();
                    if (fingerprintRow != null) {
                        Path filePath = Paths.get((String)fingerprintRow.get("FINGERPRINT_FILE_LOCATION"), new String[0]);
                        Path fileName = filePath.getFileName();
                        FileDetailBean fileDetailBean = new FileDetailBean();
                        fileDetailBean.setFileName(fileName.toString());
                        fileDetailBean.setFileLocation(filePath.toString());
                        fingerprintSubRuleBean.setFileDetailBean(fileDetailBean);
                    }
                    falsePositiveRuleBean.setFingerprintSubRuleBean(fingerprintSubRuleBean);
                } else if (subRuleTypeId == DataClassificationConstants.FILE_EXTENSION_SUBRULE_TYPE) {
                    Iterator extensionIterator = dataRuleDO.getRows(fileExtensionTable);
                    List<String> extensionList = DBUtil.getColumnValuesAsList(extensionIterator, "FILE_EXTENSION_VALUE");
                    falsePositiveRuleBean.setExtensionList(extensionList);
                }
            }
        }
        catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
        }
        return falsePositiveRuleBean;
    }

    /**
     * For a custom rule, removal deletes the rule itself; otherwise the occurrence count is
     * updated and the sub rules are replaced. For a predefined rule, removal only unlinks it from
     * the given groups; otherwise the per-group count is written for the given groups. In
     * every case the groups in dGList are then marked modified and listeners are notified.
     * Exceptions propagate.
     */
    public void updateFalsePositiveRule(FalsePositiveRuleInfoBean bean, boolean removeRule, Long occurrence, List<Long> dGList, Long userID, Long custID, Long modifiedTime) throws Exception {
        DataClassificationUtil dataClassificationUtil = new DataClassificationUtil();
        Long dataRuleId = bean.getDataRuleId();
        int subRuleTypeID = bean.getSubRuleTypeId();
        List<String> extensions = bean.getExtensionList();
        FingerprintSubRuleBean fingerprintSubRuleBean = bean.getFingerprintSubRuleBean();
        KeywordSubRuleBean keywordSubRuleBean = bean.getKeywordSubRuleBean();
        RegexSubRuleBean regexSubRuleBean = bean.getRegexSubRuleBean();
        // The branch is chosen by the stored kind of the rule, looked up by ID, not by anything
        // else in the bean.
        if (!dataClassificationUtil.isPredefinedRule(dataRuleId)) {
            if (removeRule) {
                dataClassificationUtil.deleteCustomDataRule(Collections.singletonList(dataRuleId));
            } else {
                // Only the count, the modifying user and the time are written; the rule's other
                // fields stay as stored.
                dataClassificationUtil.updateCustomDataRule(dataRuleId, occurrence, userID, modifiedTime);
                // Delete before create, so the rule ends up with exactly the sub rules carried in
                // the bean.
                dataClassificationUtil.deleteCustomSubRules(Collections.singletonList(dataRuleId), subRuleTypeID);
                dataClassificationUtil.createCustomSubRules(dataRuleId, custID, subRuleTypeID, regexSubRuleBean, keywordSubRuleBean, fingerprintSubRuleBean, extensions);
            }
        } else if (removeRule) {
            // Only links from the listed groups are removed; the rule itself and its links from
            // other groups remain.
            dataClassificationUtil.deleteDataGroupToRuleRel(dGList, dataRuleId);
        } else {
            DlpCommonUtil dlpCommonUtil = new DlpCommonUtil();
            // Throws an NPE if the predefined rule row is missing. An occurrence value equal to
            // the default is also written, replacing any existing per-group overrides.
            Long defaultOccurrence = (Long)dlpCommonUtil.getRecord("DataRules", "DATARULE_ID", dataRuleId).getRow("DataRules").get("NO_OF_OCCURRENCES");
            // Writes the given count as the override for each listed group.
            dataClassificationUtil.modifyPreDefOccCount(dataRuleId, occurrence, dGList);
        }
        // These properties travel with the event to the listeners and record when and by whom the
        // change was made.
        Properties props = new Properties();
        props.put("performedTime", modifiedTime);
        props.put("userID", userID);
        props.put("userName", ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName());
        props.put("invokedBy", 2);
        // Updates the modifier and time of every listed group and returns their IDs mapped to
        // names, which becomes the event payload; all groups are reported under custID.
        HashMap<Long, String> dataGroupMap = dataClassificationUtil.modifyDLPDataGroup(dGList, userID, modifiedTime);
        DataGroupEvent dataGroupEvent = new DataGroupEvent(dataGroupMap, custID, props);
        new DataGroupHandler().invokeDataGroupListeners(dataGroupEvent, DlpListenerConstants.DATA_GROUP_MODIFIED);
    }

    /**
     * Returns the data classes preceded by an entry named "All" with ID 0. When the table is empty
     * or the read fails the list is empty, without that entry.
     */
    public List<DataClassBean> getDataClass() throws DataAccessException {
        String sourceMethod = "getDataClass";
        List<DataClassBean> dataClassList = new ArrayList<DataClassBean>();
        try {
            DataObject dataObject = new DlpCommonUtil().getRecord("DataClass", null, null);
            if (dataObject.isEmpty()) {
                throw new Exception("No dataClass found");
            }
            // Added only after the empty check, so "All" never appears alone.
            DataClassBean dummyDataClassBean = new DataClassBean();
            dummyDataClassBean.setDataClassName("All");
            dummyDataClassBean.setDataClassId(0L);
            dataClassList.add(dummyDataClassBean);
            Iterator dataClassIterator = dataObject.getRows("DataClass");
            while (dataClassIterator.hasNext()) {
                DataClassBean dataClassBean = new DataClassBean();
                Row dataClassRow = (Row)dataClassIterator.next();
                dataClassBean.setDataClassId((Long)dataClassRow.get("DATACLASS_ID"));
                dataClassBean.setDataClassName((String)dataClassRow.get("DATACLASS_NAME"));
                dataClassList.add(dataClassBean);
            }
        }
        catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
        }
        return dataClassList;
    }

    /**
     * Lists countries sorted by name ascending, leaving out the row filtered by the
     * DEFAULT_COUNTRY_ID criterion below. Returns an empty list when the table is empty or the
     * read fails.
     */
    public List<DlpCountryBean> getDlpCountries() throws DataAccessException {
        String sourceMethod = "getDlpCountries";
        List<DlpCountryBean> dlpCountryBeanList = new ArrayList<DlpCountryBean>();
        try {
            DataObject dataObject = new DlpCommonUtil().getRecord("Country", null, null);
            if (dataObject.isEmpty()) {
                throw new Exception("No country found");
            }
            // Uses comparison code 1 against DlpDefaults.DEFAULT_COUNTRY_ID, where the ID lookups
            // elsewhere in this class use 0.
            Iterator dlpCountryIterator = dataObject.getRows("Country", new Criteria(new Column("Country", "COUNTRY_ID"), DlpDefaults.DEFAULT_COUNTRY_ID, 1));
            while (dlpCountryIterator.hasNext()) {
                DlpCountryBean dlpCountryBean = new DlpCountryBean();
                Row dlpCountryRow = (Row)dlpCountryIterator.next();
                dlpCountryBean.setCountryId((Long)dlpCountryRow.get("COUNTRY_ID"));
                dlpCountryBean.setCountryName((String)dlpCountryRow.get("COUNTRY_NAME"));
                dlpCountryBeanList.add(dlpCountryBean);
                // The list is sorted again after every addition; the comparator is descending and
                // reversed() flips it, so the final order is ascending by name.
                Comparator<DlpCountryBean> compareByCountryName = (o1, o2) -> o2.getCountryName().compareTo(o1.getCountryName());
                Collections.sort(dlpCountryBeanList, compareByCountryName.reversed());
            }
        }
        catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
        }
        return dlpCountryBeanList;
    }

    /**
     * Maps each data group linked to any of the given rules to its customer ID. Returns null, not
     * an empty map, when no group is found or the read fails, so callers must check for null
     * before passing the result to modifyAssociatedDataGroups.
     */
    public HashMap<Long, Long> getAssociatedDataGroupIds(List<Long> dataRuleIds) throws DataAccessException {
        String sourceMethod = "getAssociatedDataGroupIds";
        HashMap<Long, Long> dataGroupIdMap = null;
        try {
            DataObject dataObject = new DataClassificationUtil().getAllAssociatedDatGroups(dataRuleIds);
            if (!dataObject.isEmpty()) {
                dataGroupIdMap = new HashMap();
                Iterator dataGroupIterator = dataObject.getRows("DataGroup");
                while (dataGroupIterator.hasNext()) {
                    Row dataGroupRow = (Row)dataGroupIterator.next();
                    dataGroupIdMap.put((Long)dataGroupRow.get("DATAGROUP_ID"), (Long)dataGroupRow.get("CUSTOMER_ID"));
                }
            }
        }
        catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
        }
        return dataGroupIdMap;
    }

    /**
     * Marks the given groups modified and fires one DATA_GROUP_MODIFIED event per customer, each
     * holding only that customer's groups. A null map throws, and like any failure here it is
     * logged and rethrown.
     */
    public void modifyAssociatedDataGroups(HashMap<Long, Long> dataGroupIdMap, Long modifiedTime) throws Exception {
        String sourceMethod = "modifyAssociatedDataGroups";
        try {
            Properties props = new Properties();
            props.put("performedTime", modifiedTime);
            List<Long> dataGroupIDs = new ArrayList<Long>(dataGroupIdMap.keySet());
            // No user ID is passed, so no modifying user is supplied with this change; the
            // returned map gives each group's name for the events.
            HashMap<Long, String> dgNameMap = new DataClassificationUtil().modifyDLPDataGroup(dataGroupIDs, null, modifiedTime);
            // Distinct customer IDs, one event each.
            Set<Long> customerIdSet = new HashSet<Long>(dataGroupIdMap.values());
            for (Long customerId : customerIdSet) {
                HashMap<Long, String> dataGroupMap = new HashMap<Long, String>();
                for (Long dataGroupId : dataGroupIdMap.keySet()) {
                    // Keeps only the groups of the current customer. Example: {10→1, 11→1, 12→2}
                    // gives two events, customer 1 with groups 10 and 11, customer 2 with group
                    // 12.
                    if (!dataGroupIdMap.get(dataGroupId).equals(customerId)) continue;
                    dataGroupMap.put(dataGroupId, dgNameMap.get(dataGroupId));
                }
                // All events share one Properties object holding only performedTime.
                DataGroupEvent dataGroupEvent = new DataGroupEvent(dataGroupMap, customerId, props);
                new DataGroupHandler().invokeDataGroupListeners(dataGroupEvent, DlpListenerConstants.DATA_GROUP_MODIFIED);
            }
        }
        catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw exception;
        }
    }

    /**
     * Deletes a group's custom rules, then the group itself. dataObject must hold the group's
     * CustomDataRules rows, read before this call; predefined rules are not deleted. Failures are
     * logged and rethrown.
     */
    public void deleteDataGroup(Long dataGroupId, DataObject dataObject) throws Exception {
        String sourceMethod = "deleteDLPDataGroup";
        try {
            List<Long> dataRuleIDs = DBUtil.getColumnValuesAsList(dataObject.getRows("CustomDataRules"), "DATARULE_ID");
            DataClassificationUtil dataClassificationUtil = new DataClassificationUtil();
            if (!dataRuleIDs.isEmpty()) {
                // Custom rules are deleted first, while the group still exists; an empty list
                // skips the call.
                dataClassificationUtil.deleteCustomDataRule(dataRuleIDs);
            }
            dataClassificationUtil.deleteDataGroup(dataGroupId);
        }
        catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw exception;
        }
    }
}
