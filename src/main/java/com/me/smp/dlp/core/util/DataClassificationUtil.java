/*
 * Reads and writes the DLP data classification model through the persistence layer: data groups,
 * the predefined and custom data rules they hold with per-group occurrence counts, categories,
 * classes and the regex, keyword, fingerprint, file-extension and dictionary-word sub-rules.
 * Predefined and custom rules live in parallel tables. isPredefinedRule splits them by comparing
 * an id with USER_DEFINED_LIMIT, and getDataRuleTableOrColumnName maps a predefined table name to
 * its custom twin, so most queries pick one side or union both. Query builders return SelectQuery
 * or DerivedTable objects that other methods extend with joins, while write methods build Rows or
 * update and delete queries and commit each batch in one persistence call. It also runs an
 * external script to turn uploaded keyword and fingerprint documents into rule files, and migrates
 * custom rules out of the old shared rule tables.
 */
package com.me.smp.dlp.core.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.common.FileUploadUtil;
import com.me.smp.common.util.SMPDataProviderUtil;
import com.me.smp.dlp.api.v1.model.helpermodel.FingerprintSubRuleBean;
import com.me.smp.dlp.api.v1.model.helpermodel.KeywordSubRuleBean;
import com.me.smp.dlp.api.v1.model.helpermodel.RegexSubRuleBean;
import com.me.smp.dlp.core.constants.DataClassificationConstants;
import com.me.smp.dlp.core.constants.DlpDefaults;
import com.me.smp.dlp.core.filehandling.DLPMetaDataUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps no per-instance state, so callers create it with new wherever needed; the only shared
 * members are the static logger and class name.
 */
public class DataClassificationUtil {

    /**
     * Log output goes to the shared logger named DataLossPreventionLogger, so these messages
     * appear alongside the other DLP module logs.
     */
    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");

    /**
     * Fully qualified class name, used as the first placeholder in the SEVERE messages of several
     * catch blocks.
     */
    private static final String SOURCE_CLASS = DataClassificationUtil.class.getName();

    /*
     * Methods related to DataGroup - CRUD.
     */
    public long createDLPDataGroup(String dataGroupName, String dataGroupDescription, long labelId, long creationTime,
            long createdBy, long customerId) throws DataAccessException {
        // The creation time and creator are written to both the created and the last-modified
        // columns, so a fresh group reads as last modified at the moment it was created.
        Row row = new Row("DataGroup");
        row.set("DATAGROUP_NAME", dataGroupName);
        row.set("DESCRIPTION", dataGroupDescription);
        row.set("LABEL_ID", labelId); // No I18N
        row.set("LAST_MODIFIED", creationTime); // No I18N
        row.set("LAST_MODIFIED_BY", createdBy); // No I18N
        row.set("CREATION_TIME", creationTime); // No I18N
        row.set("CREATED_BY", createdBy); // No I18N
        row.set("CUSTOMER_ID", customerId); // No I18N
        DataObject dataObject = (DataObject) SyMUtil.getPersistence().constructDataObject();
        dataObject.addRow(row);
        SyMUtil.getPersistence().add(dataObject);
        // DATAGROUP_ID is never set above; it is read from the same row after add, so the code
        // relies on add having filled in the generated key on this row.
        long dataGroupId = (long) row.get("DATAGROUP_ID");
        return dataGroupId;
    }

    public void createDataGroupToRuleRel(long dataGroupId, HashMap<Long, Long> rulesMap) throws DataAccessException {
        // Each map entry becomes one DataGroupToRuleRel row keyed by rule id, with the entry value
        // as that group's occurrence count, and all rows are committed by a single add. For {7=3,
        // 9=1} two rows are written: rule 7 needing 3 occurrences and rule 9 needing 1.
        DataObject dataObject = (DataObject) SyMUtil.getPersistence().constructDataObject();
        for (Map.Entry<Long, Long> entry : rulesMap.entrySet()) {
            Row row = new Row("DataGroupToRuleRel");
            row.set("DATAGROUP_ID", dataGroupId); // No I18N
            row.set("DATARULE_ID", entry.getKey()); // No I18N
            row.set("NO_OF_OCCURRENCES", entry.getValue()); // No I18N
            dataObject.addRow(row);
        }
        SyMUtil.getPersistence().add(dataObject);
    }

    /**
     * This SQ is a join upto data rule table, one to many join between DataGroup against DataGroupToRuleRel
     *
     * @param dataGroupId the data group id
     * @param customerId  the customer id
     * @return Data Group entry
     * @throws DataAccessException Data access exceptions
     */
    public DataObject getDataGroup(Long dataGroupId, Long customerId) throws DataAccessException {
        // Delegates with both optional join sets off, giving only the group, its rule mappings and
        // the rule rows that getDataGroupTillRulesSQ selects.
        return getDataGroup(dataGroupId, customerId, false, false);
    }

    public DataObject getDataGroup(Long dataGroupId, Long customerId, boolean joinCategories, boolean joinSubrules) throws DataAccessException {
        // Starts from the group-to-rules query, which already left-joins DataGroupToRuleRel to
        // both DataRules and CustomDataRules; the optional joins below hang off those tables.
        SelectQuery selectQuery = getDataGroupTillRulesSQ(dataGroupId, customerId);

        if (joinCategories) {
            // Categories are left-joined for both predefined and custom rules through the same
            // mapping row; left joins keep a rule in the result even when it has no category
            // mapping.
            selectQuery.addJoin(new Join("DataGroupToRuleRel", "DataCategoryToRuleRel", new String[]{"DATARULE_ID"}, new String[]{"DATARULE_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("DataCategoryToRuleRel", "DataCategory", new String[]{"DATACATEGORY_ID"}, new String[]{"DATACATEGORY_ID"}, Join.LEFT_JOIN));
            selectQuery.addSelectColumn(new Column("DataCategoryToRuleRel", "*"));
            selectQuery.addSelectColumn(new Column("DataCategory", "*"));
            selectQuery.addJoin(new Join("DataGroupToRuleRel", "CustomDataCategoryToRuleRel", new String[]{"DATARULE_ID"}, new String[]{"DATARULE_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("CustomDataCategoryToRuleRel", "CustomDataCategory", new String[]{"DATACATEGORY_ID"}, new String[]{"DATACATEGORY_ID"}, Join.LEFT_JOIN));
            selectQuery.addSelectColumn(new Column("CustomDataCategoryToRuleRel", "*"));
            selectQuery.addSelectColumn(new Column("CustomDataCategory", "*"));
        }

        if (joinSubrules) {
            // Each helper adds sub-rule joins only when its rule table is already in the query,
            // and the base query holds both, so predefined and custom sub-rules are joined in one
            // query.
            selectQuery = getPredefinedRuleSubruleRel(selectQuery);
            selectQuery = getCustomRuleSubruleRel(selectQuery);
        }

        return SyMUtil.getPersistence().get(selectQuery);
    }

    public DataObject getAllDataGroups(Long customerId) throws DataAccessException {
        // Selects only the id, name, label and customer columns of the customer's groups, which
        // keeps the result small for listings.
        Table table = new Table("DataGroup");
        SelectQuery selectQuery = new SelectQueryImpl(table);
        selectQuery.addSelectColumn(new Column("DataGroup", "DATAGROUP_ID"));
        selectQuery.addSelectColumn(new Column("DataGroup", "DATAGROUP_NAME"));
        selectQuery.addSelectColumn(new Column("DataGroup", "LABEL_ID"));
        selectQuery.addSelectColumn(new Column("DataGroup", "CUSTOMER_ID"));
        Criteria customerIdCriteria = new Criteria(new Column("DataGroup", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL); // NO I18N
        selectQuery.setCriteria(customerIdCriteria);

        return SyMUtil.getPersistence().get(selectQuery);
    }

    public DataObject getAllAssociatedDatGroups(List<Long> dataRuleIds) throws DataAccessException {
        // Reads group-to-rule mappings together with their groups; the inner join drops any
        // mapping whose group row does not exist.
        Table table = new Table("DataGroupToRuleRel");
        SelectQuery selectQuery = new SelectQueryImpl(table);
        selectQuery.addSelectColumn(new Column("DataGroupToRuleRel", "*"));

        selectQuery.addJoin(new Join("DataGroupToRuleRel", "DataGroup", new String[]{"DATAGROUP_ID"}, new String[]{"DATAGROUP_ID"}, Join.INNER_JOIN));
        selectQuery.addSelectColumn(new Column("DataGroup", "*"));
        
        Criteria queryCriteria = null;
        // A null list leaves the query without criteria and returns the mappings of every rule; a
        // non-null list, even an empty one, is passed through as an IN list.
        if(dataRuleIds != null){
        	 queryCriteria = new Criteria(new Column("DataGroupToRuleRel", "DATARULE_ID"), dataRuleIds.toArray(), QueryConstants.IN);
        	 selectQuery.setCriteria(queryCriteria);
        }
         

        return SyMUtil.getPersistence().get(selectQuery);
    }

    public DataObject getDataGroupForCgNDataRule(List<Long> customGroupIds, Long dataRuleId) throws DataAccessException {
        // The inner query lists the data groups linked to the given custom groups; grouping by
        // DATAGROUP_ID keeps one row per group for the IN subquery below.
        SelectQuery cgToDgSQ = new DlpCommonUtil().getDataGroupToCGFilterQuery();
        cgToDgSQ.setCriteria(new Criteria(new Column("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"), customGroupIds.toArray(), QueryConstants.IN));
        Column dataGroupIdColumn = Column.getColumn("DataGroup", "DATAGROUP_ID");
        cgToDgSQ.addSelectColumn(dataGroupIdColumn);
        List<Column> groupBy = new ArrayList<Column>();
        groupBy.add(dataGroupIdColumn);
        GroupByClause groupByClause = new GroupByClause(groupBy);
        cgToDgSQ.setGroupByClause(groupByClause);
        DerivedColumn dataGroupIdsColumn = new DerivedColumn("cgToDgTable", cgToDgSQ);

        // The outer query returns each matching group with its rule mappings; because of the inner
        // join, a group that has no rules is not returned.
        SelectQuery dgSQ = new SelectQueryImpl(Table.getTable("DataGroup"));
        dgSQ.addJoin(new Join("DataGroup", "DataGroupToRuleRel", new String[] { "DATAGROUP_ID" }, new String[] { "DATAGROUP_ID" }, Join.INNER_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("DataGroup", "DATAGROUP_ID"), dataGroupIdsColumn, QueryConstants.IN);
        // With a rule id the result narrows to that rule's mapping; with null, every rule mapping
        // of the selected groups is returned.
        if (dataRuleId != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("DataGroupToRuleRel", "DATARULE_ID"), dataRuleId, QueryConstants.EQUAL));
        }
        dgSQ.setCriteria(criteria);
        dgSQ.addSelectColumn(Column.getColumn("DataGroup", "*"));
        dgSQ.addSelectColumn(Column.getColumn("DataGroupToRuleRel", "*"));

        return SyMUtil.getPersistence().get(dgSQ);
    }

    public List<Long> getDataRuleForCgAsList(List<Long> customGroupIds) throws DataAccessException {
        // Passing null for the rule gives all mappings of the groups tied to these custom groups;
        // an empty result returns a new empty list instead of reading rows.
        DataObject dataObject = this.getDataGroupForCgNDataRule(customGroupIds, null);
        if (dataObject.isEmpty()) {
            return new ArrayList<Long>();
        }
        Iterator iterator = dataObject.getRows("DataGroupToRuleRel");
        // The rule ids are taken from the DATARULE_ID column of the DataGroupToRuleRel rows in the
        // result.
        return DBUtil.getColumnValuesAsList(iterator, "DATARULE_ID");
    }

    public void updateDataGroup(long dataGroupId, String dataGroupName, String dataGroupDescription, long labelId, long lastModifiedTime,
            long lastModifiedBy, long customerId) throws DataAccessException {
        // Overwrites every editable column of one group by id, including CUSTOMER_ID; its rule
        // mappings are not touched.
        UpdateQuery updateQuery = new UpdateQueryImpl("DataGroup");
        Criteria criteria = new Criteria(Column.getColumn("DataGroup", "DATAGROUP_ID"), dataGroupId, QueryConstants.EQUAL);
        updateQuery.setCriteria(criteria);
        updateQuery.setUpdateColumn("DATAGROUP_NAME", dataGroupName); // No I18N
        updateQuery.setUpdateColumn("DESCRIPTION", dataGroupDescription); // No I18N
        updateQuery.setUpdateColumn("LABEL_ID", labelId); // No I18N
        updateQuery.setUpdateColumn("LAST_MODIFIED", lastModifiedTime); // No I18N
        updateQuery.setUpdateColumn("LAST_MODIFIED_BY", lastModifiedBy); // No I18N
        updateQuery.setUpdateColumn("CUSTOMER_ID", customerId); // No I18N
        SyMUtil.getPersistence().update(updateQuery);
    }

    public void updateDataGroup(List<Long> dataGroupIDs, long lastModifiedTime, long lastModifiedBy) throws Exception {
        // Stamps all listed groups with one modification time and user in a single update
        // statement; names, labels and mappings stay as they are.
        UpdateQuery updateQuery = new UpdateQueryImpl("DataGroup");
        Criteria criteria = new Criteria(new Column("DataGroup", "DATAGROUP_ID"), dataGroupIDs.toArray(), QueryConstants.IN);
        updateQuery.setCriteria(criteria);
        updateQuery.setUpdateColumn("LAST_MODIFIED", lastModifiedTime); // No I18N
        updateQuery.setUpdateColumn("LAST_MODIFIED_BY", lastModifiedBy); // No I18N
        SyMUtil.getPersistence().update(updateQuery);
    }

    public HashMap<Long, String> modifyDLPDataGroup(List<Long> dataGroupIDs, Long modifiedBy, Long modifiedTime) throws Exception {
        // Loads the listed groups, records each id and name, stamps the rows and writes them back
        // in one update; the returned map holds the id and name of each group that was loaded.
        String sourceMethod = "modifyDLPDataGroup"; // No I18N
        HashMap<Long, String> dataGroupMap = new HashMap<Long, String>();
        String loginName = null;
        // The login name is resolved before the try block so the failure events below can name the
        // user; with a null modifier the event user is null and LAST_MODIFIED_BY keeps its stored
        // value.
        if (modifiedBy != null) {
            loginName = DMUserHandler.getUserNameFromUserID(modifiedBy);
        }
        try {
            DataObject dataObject = new DlpCommonUtil().getRecordINCriteria("DataGroup", "DATAGROUP_ID", dataGroupIDs.toArray());
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator itr = dataObject.getRows("DataGroup");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    dataGroupMap.put((Long) row.get("DATAGROUP_ID"), (String) row.get("DATAGROUP_NAME"));
                    row.set("LAST_MODIFIED", modifiedTime);
                    if (modifiedBy != null) {
                        row.set("LAST_MODIFIED_BY", modifiedBy);
                    }
                    dataObject.updateRow(row);
                }
            }
            SyMUtil.getPersistence().update(dataObject);

        } catch (Exception exception) {
            // On failure, a failure event and a one-line log entry are written for every group
            // whose name was already collected, and then the exception is rethrown; if loading
            // itself failed the map is still empty and only the SEVERE log is written.
            for (Map.Entry<Long, String> entry : dataGroupMap.entrySet()) {
                DCEventLogUtil.getInstance().addEvent(40009, loginName, null, "smp.dlp.eventlog.dg_update_fail", entry.getValue(), Boolean.TRUE);
                DlpOneLineLogUtil.dataGroupLog(entry.getKey(),"DATA_GROUP_MODIFICATION_FAILED");
            }
            LOGGER.log(Level.SEVERE, " {0} {1} Exception :: {2}", new Object[] { SOURCE_CLASS, sourceMethod, exception });
            throw exception;
        }

        return dataGroupMap;
    }
    
    public void deleteDataGroup(Long dataGroupId) throws DataAccessException{
        // Removes the DataGroup row by id through DlpCommonUtil; this call issues no delete
        // against any other table.
        new DlpCommonUtil().deleteRecord("DataGroup","DATAGROUP_ID",dataGroupId);
    }

    public void deleteDataGroupToRuleRel(List<Long> dataGroupIds, Long dataRuleId) throws DataAccessException {
        // Removes all mappings of the given groups, or only their mapping to one rule when
        // dataRuleId is set; any failure is logged and not rethrown, so the caller carries on
        // without an error.
        try {
            Criteria dataGroupToRuleRelCriteria = new Criteria(Column.getColumn("DataGroupToRuleRel", "DATAGROUP_ID"), dataGroupIds.toArray(), QueryConstants.IN);
            if (dataRuleId != null) {
                dataGroupToRuleRelCriteria = dataGroupToRuleRelCriteria.and(new Criteria(Column.getColumn("DataGroupToRuleRel", "DATARULE_ID"), dataRuleId, QueryConstants.EQUAL));
            }
            SyMUtil.getPersistence().delete(dataGroupToRuleRelCriteria);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception caught in deleteDataGroupToRuleRel : ", ex);
        }
    }
    
    public Boolean isDataGroupNameValid(String dataGroupName, long customerId) throws DataAccessException {
        // A name is valid only when no group of the same customer already has exactly that name;
        // groups of other customers do not count, and TRUE is returned when the lookup finds no
        // row.
        Boolean groupNameValid = Boolean.FALSE;
            Criteria dataGroupCriteria = new Criteria(new Column("DataGroup","DATAGROUP_NAME"),dataGroupName,QueryConstants.EQUAL); // No I18N
            dataGroupCriteria = dataGroupCriteria.and(new Criteria(new Column("DataGroup","CUSTOMER_ID"),customerId,QueryConstants.EQUAL)); // No I18N
            DataObject dataObject = DataAccess.get("DataGroup",dataGroupCriteria);
            if(dataObject.isEmpty()){
                groupNameValid = Boolean.TRUE;
            }
        return groupNameValid;
    }

    private SelectQuery getDataGroupTillRulesSQ(Long dataGroupId, Long customerId) {
    	// Base query for one group; the customer criteria makes a group id that belongs to another
    	// customer return nothing.
    	SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DataGroup")); // No I18N
        Criteria groupIdCriteria = new Criteria(new Column("DataGroup","DATAGROUP_ID"),dataGroupId,QueryConstants.EQUAL); // No I18N
        groupIdCriteria = groupIdCriteria.and(new Criteria(new Column("DataGroup","CUSTOMER_ID"),customerId,QueryConstants.EQUAL)); // No I18N
        selectQuery.setCriteria(groupIdCriteria);
    	// The group id is repeated in the join condition so only mappings of the requested group
    	// are joined; as a LEFT JOIN, the group row is still returned when it has no rules.
    	Criteria joinCriteria = new Criteria(Column.getColumn("DataGroup", "DATAGROUP_ID"), Column.getColumn("DataGroupToRuleRel", "DATAGROUP_ID"), QueryConstants.EQUAL).and(
                Column.getColumn("DataGroupToRuleRel", "DATAGROUP_ID"),dataGroupId,QueryConstants.EQUAL); // No I18N
        Join groupToRuleRel = new Join("DataGroup", "DataGroupToRuleRel", joinCriteria, Join.LEFT_JOIN); // No I18N
        selectQuery.addJoin(groupToRuleRel);

        // Both rule tables are left-joined on the mapped rule id so a predefined or a custom rule
        // can be reached through the same mapping row; the table without a matching row
        // contributes no columns.
        Join ruleJoin = new Join("DataGroupToRuleRel","DataRules",new String[]{"DATARULE_ID"},new String[]{"DATARULE_ID"},Join.LEFT_JOIN); // No I18N
        selectQuery.addJoin(ruleJoin);

        ruleJoin = new Join("DataGroupToRuleRel","CustomDataRules",new String[]{"DATARULE_ID"},new String[]{"DATARULE_ID"},Join.LEFT_JOIN); // No I18N
        selectQuery.addJoin(ruleJoin);

        selectQuery.addSelectColumn(new Column("DataGroup","*")); // No I18N
        selectQuery.addSelectColumn(new Column("DataGroupToRuleRel","*")); // No I18N
        selectQuery.addSelectColumn(new Column("DataRules","*")); // No I18N
        selectQuery.addSelectColumn(new Column("CustomDataRules","*")); // No I18N
        return selectQuery;
    }
   
     public List<Long> getDataGroupIdsForPolicyId(Long policyId) throws DataAccessException {
        String sourceMethod = "getDataGroupIdsForPolicyId"; // No I18N
        List<Long> dataGroupIdList = new ArrayList<Long>();
        try {
            // Reads every policy-to-classification row of the policy and collects their group ids;
            // any exception is logged and the list built so far, possibly empty, is returned.
            DataObject dataObject = new DlpCommonUtil().getRecord("DLPPolicyToClassificationRel", "DLP_POLICY_ID", policyId);
            Iterator dataGroupToPolicyIterator = dataObject.getRows("DLPPolicyToClassificationRel");
            while (dataGroupToPolicyIterator.hasNext()) {
                Row dataGroupToPolicyRow = (Row) dataGroupToPolicyIterator.next();
                dataGroupIdList.add((Long) dataGroupToPolicyRow.get("DATAGROUP_ID"));
            }
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[] { SOURCE_CLASS, sourceMethod, exception });
        }
        return dataGroupIdList;
    }

    /*
     * Methods related to Data Category.
     */
    public DataObject getPredefinedDataCategory() throws DataAccessException {
        // The inner join with DataCategoryToClassRel returns only categories assigned to a data
        // class, together with those class mappings.
        Table table = new Table("DataCategory");
        SelectQuery selectQuery = new SelectQueryImpl(table);
        Column dataCategoryColumn = new Column("DataCategory", "*");
        selectQuery.addSelectColumn(dataCategoryColumn);
        Criteria categoryToClassRelCriteria = new Criteria(new Column("DataCategory", "DATACATEGORY_ID"), new Column("DataCategoryToClassRel", "DATACATEGORY_ID"), QueryConstants.EQUAL);
        Join categoryToClassRelJoin = new Join("DataCategory", "DataCategoryToClassRel", categoryToClassRelCriteria, Join.INNER_JOIN);
        selectQuery.addJoin(categoryToClassRelJoin);
        selectQuery.addSelectColumn(new Column("DataCategoryToClassRel", "*"));
        return SyMUtil.getPersistence().get(selectQuery);
    }

    public DataObject getPreDefinedCategoriesAssociatedToPolicyDO() {
        DataObject dataObject = null;
        // Walks from policy to data group, rule and predefined category with inner joins, so only
        // categories reached through a rule of a group used by some policy are returned;
        // CustomDataCategory is not part of this query.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DLPPolicyToClassificationRel"));
        try {
            selectQuery.addJoin(new Join("DLPPolicyToClassificationRel", "DataGroupToRuleRel", new String[] { "DATAGROUP_ID" }, new String[] { "DATAGROUP_ID" }, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("DataGroupToRuleRel", "DataCategoryToRuleRel", new String[] { "DATARULE_ID" }, new String[] { "DATARULE_ID" }, Join.INNER_JOIN));
            selectQuery
                    .addJoin(new Join("DataCategoryToRuleRel", "DataCategory", new String[] { "DATACATEGORY_ID" }, new String[] { "DATACATEGORY_ID" }, Join.INNER_JOIN));
            selectQuery.addSelectColumn(new Column("DataCategory", "*"));

            dataObject = SyMUtil.getPersistence().get(selectQuery);
        } catch (Exception exception) {
            // On any failure the error is logged and the method returns null, so callers must
            // handle a null DataObject.
            LOGGER.log(Level.SEVERE, "class : DataClassificationUtil, method : getPreDefinedCategoriesAssociatedToPolicyDO. "
                    + "Exception while getting pre-defined category details in METracking", exception);
        }

        return dataObject;
    }
    
    public void createCustomCategoryToRuleRel(Long ruleId, String ruleName, String description) throws DataAccessException {
        // Creates a custom category carrying the rule's name and description and maps it to the
        // rule; the mapping row takes the category row's DATACATEGORY_ID value before either row
        // is stored, and both rows go in one DataObject added in a single call.
        DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
        Row categoryRow = new Row("CustomDataCategory");
        categoryRow.set("DATACATEGORY_NAME", ruleName);
        categoryRow.set("DESCRIPTION", description);
        dataObject.addRow(categoryRow);

        Row categoryMapRow = new Row("CustomDataCategoryToRuleRel");
        categoryMapRow.set("DATARULE_ID", ruleId);
        categoryMapRow.set("DATACATEGORY_ID", categoryRow.get("DATACATEGORY_ID"));
        dataObject.addRow(categoryMapRow);
        SyMUtil.getPersistence().add(dataObject);
    }

    public void updateCustomCategory(long dataRuleId, String dataRuleName, String dataRuleDescription) throws DataAccessException {
        // Renames the category linked to the rule; the join through CustomDataCategoryToRuleRel
        // lets the update find the category by rule id without reading its id first.
        UpdateQuery updateQuery = new UpdateQueryImpl("CustomDataCategory");
        updateQuery.addJoin(new Join("CustomDataCategory", "CustomDataCategoryToRuleRel", new String[]{"DATACATEGORY_ID"}, new String[]{"DATACATEGORY_ID"}, Join.INNER_JOIN));
        updateQuery.setCriteria(new Criteria(Column.getColumn("CustomDataCategoryToRuleRel", "DATARULE_ID"), dataRuleId, QueryConstants.EQUAL));
        updateQuery.setUpdateColumn("DATACATEGORY_NAME", dataRuleName);
        updateQuery.setUpdateColumn("DESCRIPTION", dataRuleDescription);
        SyMUtil.getPersistence().update(updateQuery);
    }

    private void deleteCustomCategory(List<Long> dataRuleIDs) throws DataAccessException {
        // Deletes the custom categories mapped to the given rules by joining through
        // CustomDataCategoryToRuleRel, so it has to run while those mapping rows still exist.
        DeleteQuery deleteQuery = new DeleteQueryImpl("CustomDataCategory");
        deleteQuery.addJoin(new Join("CustomDataCategory", "CustomDataCategoryToRuleRel", new String[]{"DATACATEGORY_ID"}, new String[]{"DATACATEGORY_ID"}, Join.INNER_JOIN));
        deleteQuery.setCriteria(new Criteria(new Column("CustomDataCategoryToRuleRel", "DATARULE_ID"), dataRuleIDs.toArray(), QueryConstants.IN));
        SyMUtil.getPersistence().delete(deleteQuery);
    }

    /*
     * Methods related to Data Rules.
     */
    /**
     *
     * @param dataRuleIds: pass null to get all the data rules.
     * @param customerIds: pass null to get custom data rules for all customers.
     * @return
     */
    public SelectQuery getAllDataRules(List<Long> dataRuleIds, List<Long> customerIds) {
        // The result is the union of predefined and custom rules, aliased DataRulesUnion, with
        // each sub-rule union left-joined on DATARULE_ID so rules lacking a sub-rule kind still
        // appear. Joins multiply rows: a rule with 2 regex values and 3 dictionary words yields 2
        // × 3 = 6 result rows.
        DerivedTable dataRuleTable = getDataRulesUnion(dataRuleIds, customerIds);
        SelectQuery sQ = new SelectQueryImpl(dataRuleTable);
        sQ.addSelectColumn(Column.getColumn("DataRulesUnion", "*"));
        // Each sub-rule union is aliased as the table name plus Union, for example
        // RegexRulesUnion, and the select column added next to it must use that same alias.
        DerivedTable regexUnion = getSubRulesUnion(DataClassificationConstants.REGEX_RULE, "RegexRules");
        sQ.addJoin(new Join(Table.getTable("DataRulesUnion"), regexUnion, new String[] { "DATARULE_ID" }, new String[] { "DATARULE_ID" }, Join.LEFT_JOIN));
        sQ.addSelectColumn(Column.getColumn("RegexRulesUnion", "*"));

        DerivedTable dictionaryUnion = getSubRulesUnion(DataClassificationConstants.DICTIONARY_WORDS_RULE, "DictionaryWords");
        sQ.addJoin(new Join(Table.getTable("DataRulesUnion"), dictionaryUnion, new String[] { "DATARULE_ID" }, new String[] { "DATARULE_ID" }, Join.LEFT_JOIN));
        sQ.addSelectColumn(Column.getColumn("DictionaryWordsUnion", "*"));

        DerivedTable keywordUnion = getSubRulesUnion(DataClassificationConstants.KEYWORD_RULE, "KeywordRules");
        sQ.addJoin(new Join(Table.getTable("DataRulesUnion"), keywordUnion, new String[] { "DATARULE_ID" }, new String[] { "DATARULE_ID" }, Join.LEFT_JOIN));
        sQ.addSelectColumn(Column.getColumn("KeywordRulesUnion", "*"));

        DerivedTable fingerprintUnion = getSubRulesUnion(DataClassificationConstants.FINGER_PRINT_DOCUMENT_RULE, "FingerPrintDocumentRules");
        sQ.addJoin(new Join(Table.getTable("DataRulesUnion"), fingerprintUnion, new String[] { "DATARULE_ID" }, new String[] { "DATARULE_ID" }, Join.LEFT_JOIN));
        sQ.addSelectColumn(Column.getColumn("FingerPrintDocumentRulesUnion", "*"));

        DerivedTable fileExtensionUnion = getSubRulesUnion(DataClassificationConstants.FILE_EXTENSION_RULE, "FileExtensionRules");
        sQ.addJoin(new Join(Table.getTable("DataRulesUnion"), fileExtensionUnion, new String[] { "DATARULE_ID" }, new String[] { "DATARULE_ID" }, Join.LEFT_JOIN));
        sQ.addSelectColumn(Column.getColumn("FileExtensionRulesUnion", "*"));
        return sQ;
    }

    /**
     * @param dataRuleIds :      IDs of rules to filter. if null, fetch for all.
     * @param customerIds :      Customer IDs whose custom rules are to fetch. if null, fetch for all.
     * @return
     */
    public DerivedTable getDataRulesUnion(List<Long> dataRuleIds, List<Long> customerIds) {
        // Both rule queries are built with all columns, then stripped and given the same seven
        // columns in the same order, because a union needs matching column lists on its two sides.
        SelectQuery predefinedRuleSQ = getPredefinedRuleSq(dataRuleIds);
        SelectQuery customRuleSQ = getCustomRuleSq(dataRuleIds, customerIds);
        predefinedRuleSQ.getSelectColumns().forEach(predefinedRuleSQ::removeSelectColumn);
        customRuleSQ.getSelectColumns().forEach(customRuleSQ::removeSelectColumn);
        addSelectColumnsForDataRulesUnion(predefinedRuleSQ, "DataRules");
        addSelectColumnsForDataRulesUnion(customRuleSQ, "CustomDataRules");
        UnionQueryImpl impl = new UnionQueryImpl(predefinedRuleSQ, customRuleSQ, false);
        return new DerivedTable("DataRulesUnion", impl);
    }

    /**
     * @param dataClassId :         Return the rules for the class using this class ID.
     * @param customerId
     * @return
     */
    public DerivedTable getDataRuleTillDataClassUnion(Long dataClassId, Long customerId) {
        // Chooses the rule source by class: null unions predefined rules of every class with the
        // customer's custom rules, CUSTOM_RULE_CLASS_ID gives only custom rules, and any other id
        // gives the predefined rules of that class. Each case uses the alias DataRulesUnion, so
        // callers can reference one name.
        DerivedTable dataRuleUnion = null;
        if (dataClassId == null) {
            UnionQueryImpl impl = new UnionQueryImpl(getPredefinedDataRuleTillClassSQ(null), getCustomDataRuleTillClassSQ(customerId), false);
            dataRuleUnion = new DerivedTable("DataRulesUnion", impl);
        } else if (dataClassId.equals(DataClassificationConstants.CUSTOM_RULE_CLASS_ID)) {
            dataRuleUnion = new DerivedTable("DataRulesUnion", getCustomDataRuleTillClassSQ(customerId));
        } else {
            dataRuleUnion = new DerivedTable("DataRulesUnion", getPredefinedDataRuleTillClassSQ(dataClassId));
        }
        return dataRuleUnion;
    }

    public DataObject getAllPredefinedDataRules() throws DataAccessException {
        // Inner joins to the category and class mappings, so only predefined rules whose category
        // is assigned to a class are returned.
        Table table = new Table("DataRules");
        SelectQuery selectQuery = new SelectQueryImpl(table);
        selectQuery.addJoin(new Join("DataRules", "DataCategoryToRuleRel", new String[] { "DATARULE_ID" }, new String[] { "DATARULE_ID" }, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("DataCategoryToRuleRel", "DataCategoryToClassRel", new String[] { "DATACATEGORY_ID" }, new String[] { "DATACATEGORY_ID" },
                Join.INNER_JOIN));
        selectQuery.addSelectColumn(new Column("DataRules", "*"));
        selectQuery.addSelectColumn(new Column("DataCategoryToRuleRel", "*"));
        selectQuery.addSelectColumn(new Column("DataCategoryToClassRel", "*"));
        return SyMUtil.getPersistence().get(selectQuery);
    }

    public Map<Long, Long> getDataRulesOccuCount(List<Long> dataGroupIDs, List<Long> dataRuleIDs) throws Exception {
        // For each rule the effective count is the group-level value from DataGroupToRuleRel when
        // it is set, otherwise the rule's own default from DataRules or CustomDataRules; the two
        // aliases keep those default columns apart in the result.
        String predefinedOccurenceCountAlias = "preOccCount";
        String customOccurenceCountAlisa = "cusOccCount";
        SelectQuery sQ = new SelectQueryImpl(Table.getTable("DataGroupToRuleRel"));
        // Both rule tables are left-joined so one query serves predefined and custom rules alike;
        // only the table that has the rule id supplies a default.
        sQ.addJoin(new Join("DataGroupToRuleRel", "DataRules", new String[] { "DATARULE_ID" }, new String[] { "DATARULE_ID" }, Join.LEFT_JOIN));
        sQ.addJoin(new Join("DataGroupToRuleRel", "CustomDataRules", new String[] { "DATARULE_ID" }, new String[] { "DATARULE_ID" }, Join.LEFT_JOIN));
        sQ.addSelectColumn(Column.getColumn("DataGroupToRuleRel", "DATARULE_ID"));
        sQ.addSelectColumn(Column.getColumn("DataRules", "NO_OF_OCCURRENCES", predefinedOccurenceCountAlias));
        sQ.addSelectColumn(Column.getColumn("CustomDataRules", "NO_OF_OCCURRENCES", customOccurenceCountAlisa));
        sQ.addSelectColumn(Column.getColumn("DataGroupToRuleRel", "NO_OF_OCCURRENCES"));
        Criteria criteria = new Criteria(Column.getColumn("DataGroupToRuleRel", "DATAGROUP_ID"), dataGroupIDs.toArray(), QueryConstants.IN);
        // A null or empty rule list leaves the query covering all rules of the listed groups.
        if (dataRuleIDs != null && !dataRuleIDs.isEmpty()) {
            criteria = criteria.and(new Criteria(Column.getColumn("DataGroupToRuleRel", "DATARULE_ID"), dataRuleIDs.toArray(), QueryConstants.IN));
        }
        sQ.setCriteria(criteria);
        Map<Long, Long> rules = new HashMap<Long, Long>();
        final DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(sQ);
        while (ds.next()) {
            Long ruleID = (Long) ds.getValue("DATARULE_ID");
            Long occCount;
            if (ds.getValue("NO_OF_OCCURRENCES") != null) {
                occCount = (Long) ds.getValue("NO_OF_OCCURRENCES");
            } else {
                // Which default column is read is decided by the id range, not by which join
                // matched. Example: a rule mapped in group A with 3 and in group B with a null
                // count and a default of 2 ends with 2 in the map.
                occCount = isPredefinedRule(ruleID) ? (Long) ds.getValue(predefinedOccurenceCountAlias) : (Long) ds.getValue(customOccurenceCountAlisa);
            }
            if (rules.containsKey(ruleID) && rules.get(ruleID) != null) {
                // The same rule can appear more than once; keep the smallest occurrence count.
                rules.compute(ruleID, (k, v) -> Math.min(v, occCount));
            } else {
                rules.put(ruleID, occCount);
            }
        }
        return rules;
    }    

    /*
     * Methods related to Data Rules & its Sub-rules - CRUD
     */
    public DataObject getDataRuleSubRuleSummary(long dataRuleId) throws DataAccessException {
        // Routes by id range: a predefined rule is read from DataRules with the predefined
        // sub-rule tables, a custom rule from CustomDataRules with the custom sub-rule tables,
        // without any customer filter.
        List<Long> dataRuleIdAsList = Collections.singletonList(dataRuleId);
        SelectQuery sQ = isPredefinedRule(dataRuleId) ? getPredefinedRuleSubruleRel(getPredefinedRuleSq(dataRuleIdAsList))
            : getCustomRuleSubruleRel(getCustomRuleSq(dataRuleIdAsList, null));
        return SyMUtil.getPersistence().get(sQ);
    }

    public Long createCustomDataRule(HashMap<String, Object> ruleDetailSummary, long createdBy, long creationTime, long customerId) throws DataAccessException {
        // Values come from the fixed map keys dataRuleName, dataRuleDescription, subRuleTypeId and
        // noOfOccurrence, so a missing key passes null for that column. RULE_TYPE is set to the
        // custom constant, and the creator and time fill both created and modified columns.
        Row dataRule = new Row("CustomDataRules");
        dataRule.set("DATARULE_NAME", ruleDetailSummary.get("dataRuleName")); // NO I18N
        dataRule.set("DATARULE_DESCRIPTION", ruleDetailSummary.get("dataRuleDescription")); // NO I18N
        dataRule.set("DATASUB_RULE_TYPEID", ruleDetailSummary.get("subRuleTypeId")); // NO I18N
        dataRule.set("NO_OF_OCCURRENCES", ruleDetailSummary.get("noOfOccurrence")); // NO I18N
        dataRule.set("RULE_TYPE", DataClassificationConstants.CUSTOM_RULE_TYPE); // NO I18N
        dataRule.set("CREATION_TIME", creationTime); // NO I18N
        dataRule.set("CREATED_BY", createdBy); // NO I18N
        dataRule.set("LAST_MODIFIED", creationTime); // NO I18N
        dataRule.set("LAST_MODIFIED_BY", createdBy); // NO I18N
        dataRule.set("CUSTOMER_ID", customerId); // NO I18N
        DataObject dataObject = (DataObject) SyMUtil.getPersistence().constructDataObject();
        dataObject.addRow(dataRule);
        SyMUtil.getPersistence().add(dataObject);
        // DATARULE_ID is not set above; the returned id is whatever the row holds after add.
        return (Long) dataRule.get("DATARULE_ID"); // NO I18N
    }

    public void updateCustomDataRule(Long dataRuleId, HashMap<String, Object> ruleDetailMap, long modifiedBy, long modifiedTime, long customerId) throws DataAccessException {
        // Uses the same map keys as createCustomDataRule and sets every one of those columns, so a
        // key absent from the map passes null for its column.
        UpdateQuery updateQuery = new UpdateQueryImpl("CustomDataRules");
        Criteria criteria = new Criteria(Column.getColumn("CustomDataRules", "DATARULE_ID"), dataRuleId, QueryConstants.EQUAL);
        updateQuery.setCriteria(criteria);
        updateQuery.setUpdateColumn("DATARULE_NAME", ruleDetailMap.get("dataRuleName")); // NO I18N
        updateQuery.setUpdateColumn("DATARULE_DESCRIPTION", ruleDetailMap.get("dataRuleDescription")); // NO I18N
        updateQuery.setUpdateColumn("DATASUB_RULE_TYPEID", ruleDetailMap.get("subRuleTypeId")); // NO I18N
        updateQuery.setUpdateColumn("NO_OF_OCCURRENCES", ruleDetailMap.get("noOfOccurrence")); // NO I18N
        updateQuery.setUpdateColumn("LAST_MODIFIED_BY", modifiedBy); // NO I18N
        updateQuery.setUpdateColumn("LAST_MODIFIED", modifiedTime); // NO I18N
        updateQuery.setUpdateColumn("CUSTOMER_ID", customerId); // NO I18N
        SyMUtil.getPersistence().update(updateQuery);
    }

    public void updateCustomDataRule(Long dataRuleId, Long noOfOccurrence, long modifiedBy, long modifiedTime) throws DataAccessException {
        UpdateQuery updateQuery = new UpdateQueryImpl("CustomDataRules");
        Criteria criteria = new Criteria(Column.getColumn("CustomDataRules", "DATARULE_ID"), dataRuleId, QueryConstants.EQUAL);
        updateQuery.setCriteria(criteria);
        // A null count leaves the stored occurrence count unchanged while the modification stamp
        // is still updated.
        if (noOfOccurrence != null) {
            updateQuery.setUpdateColumn("NO_OF_OCCURRENCES", noOfOccurrence); // NO I18N
        }
        updateQuery.setUpdateColumn("LAST_MODIFIED_BY", modifiedBy); // NO I18N
        updateQuery.setUpdateColumn("LAST_MODIFIED", modifiedTime); // NO I18N
        SyMUtil.getPersistence().update(updateQuery);
    }

    public void deleteCustomDataRule(List<Long> dataRuleIDs) throws DataAccessException {
        // Order matters: the category delete joins through CustomDataCategoryToRuleRel, so
        // categories go first, then the group mappings, then the rules. Sub-rule rows are not
        // deleted here; deleteCustomSubRules handles those.
        deleteCustomCategory(dataRuleIDs);
        DlpCommonUtil dlpCommonUtil = new DlpCommonUtil();
        dlpCommonUtil.deleteRecordINCriteria("DataGroupToRuleRel", "DATARULE_ID", dataRuleIDs.toArray());
        dlpCommonUtil.deleteRecordINCriteria("CustomDataRules", "DATARULE_ID", dataRuleIDs.toArray());
    }

    public Boolean isDataRuleNameValid(String dataRuleName, long customerId) throws Exception {
        SMPDataProviderUtil smpDataProviderUtil = new SMPDataProviderUtil();

        // Predefined rule names are checked without any customer filter, so a custom rule may not
        // reuse the name of any predefined rule.
        boolean isInPredefinedRule = smpDataProviderUtil.hasAnyRecord("DataRules", "DATARULE_NAME", dataRuleName, false);
        if (isInPredefinedRule) {
            return false;
        }

        // Custom names clash only within the same customer; the method returns true when neither
        // check finds a row.
        Criteria criteria = new Criteria(Column.getColumn("CustomDataRules", "DATARULE_NAME"), dataRuleName, QueryConstants.EQUAL).
                and(Column.getColumn("CustomDataRules", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
        boolean isInCustomRule = smpDataProviderUtil.hasAnyRecord("CustomDataRules", "DATARULE_NAME", criteria);
        return !isInCustomRule;
    }

    public boolean isPredefinedRule(long dataRuleId) {
        // Ids below USER_DEFINED_LIMIT count as predefined and the rest as custom: for a limit L,
        // L - 1 is predefined and L is custom. Several methods use this to pick tables without a
        // database lookup.
        return DataClassificationConstants.USER_DEFINED_LIMIT > dataRuleId;
    }

    public String getDataRuleTableOrColumnName(String tableOrColumnName, boolean isPredefinedRule) {
        // Predefined names pass through unchanged; for custom rules the name is looked up in
        // CUSTOM_RULE_MAP, falling back to the given name when the map has no entry for it.
        return (isPredefinedRule) ? tableOrColumnName : DataClassificationConstants.CUSTOM_RULE_MAP.getOrDefault(tableOrColumnName, tableOrColumnName);
    }

    public List<Long> getDataRuleIdsForPolicyId(Long policyId) {
        String sourceMethod = "getDataRuleIdsForPolicyId"; // No I18N
        List<Long> dataRuleIds = new ArrayList<>();
        try {
            // The inner query lists the policy's data groups and feeds an IN subquery, so the rule
            // ids of all those groups come back in one query; on failure the error is logged and
            // the empty list is returned.
            SelectQuery dataGroupIdSQ = new SelectQueryImpl(Table.getTable("DLPPolicyToClassificationRel"));
            dataGroupIdSQ.setCriteria(new Criteria(Column.getColumn("DLPPolicyToClassificationRel", "DLP_POLICY_ID"), policyId, QueryConstants.EQUAL));
            dataGroupIdSQ.addSelectColumn(Column.getColumn("DLPPolicyToClassificationRel", "DATAGROUP_ID"));
            DerivedColumn dataGroupIdColumn = new DerivedColumn("dataGroupIds", dataGroupIdSQ);
            SelectQuery sQ = new SelectQueryImpl(Table.getTable("DataGroupToRuleRel"));
            sQ.setCriteria(new Criteria(Column.getColumn("DataGroupToRuleRel", "DATAGROUP_ID"), dataGroupIdColumn, QueryConstants.IN));
            sQ.addSelectColumn(Column.getColumn("DataGroupToRuleRel", "DATARULE_ID"));
            DataObject dO = SyMUtil.getPersistence().get(sQ);
            Iterator iterator = dO.getRows("DataGroupToRuleRel");
            dataRuleIds = DBUtil.getColumnValuesAsList(iterator, "DATARULE_ID");
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[] { SOURCE_CLASS, sourceMethod, exception });
        }
        return dataRuleIds;
    }

    public HashMap<Integer, Integer> getCustomRulesCount() {
        HashMap<Integer, Integer> countMap = new HashMap<>();
        try {
            // Counts custom rules per sub-rule type, grouping by DATASUB_RULE_TYPEID with the
            // count column aliased as count.
            SelectQuery selectQuery = new SelectQueryImpl(new Table("CustomDataRules"));
            Column aggreColumn = Column.getColumn("CustomDataRules","DATASUB_RULE_TYPEID");
            Column countColumn = Column.getColumn("CustomDataRules","DATARULE_ID").count();
            countColumn.setColumnAlias("count");
            selectQuery.addSelectColumn(aggreColumn);
            selectQuery.addSelectColumn(countColumn);
            List<Column> groupByList = new ArrayList<Column>(){{
                add(aggreColumn);
            }};
            GroupByClause groupByClause = new GroupByClause(groupByList);
            selectQuery.setGroupByClause(groupByClause);
            final DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(selectQuery);
            // Each sub-rule type in SUBRULE_TYPES is seeded with 0 first, so types with no custom
            // rule still appear, and grouped rows then overwrite their entry. If the query fails
            // the returned map may be empty or only seeded.
            Arrays.stream(DataClassificationConstants.SUBRULE_TYPES).forEach(k -> {countMap.put(k, 0);});
            while(ds.next()){
                Integer subRuleType = (Integer) ds.getValue("DATASUB_RULE_TYPEID");
                Integer value = (Integer) ds.getValue("count");
                countMap.put(subRuleType, value == null ? 0 : value);
            }
        } catch (Exception exception){
            LOGGER.log(Level.SEVERE,"class : DataClassificationUtil, method : getCustomRulesCount, exception - ", exception);
        }

        return countMap;
    }

    /*
     * Private & Helper methods.
     */
    private SelectQuery getPredefinedRuleSq(List<Long> dataRuleIds) {
        // A null or empty id list selects every predefined rule with all of its columns.
        SelectQuery sQ = new SelectQueryImpl(Table.getTable("DataRules"));
        sQ.addSelectColumn(new Column("DataRules", "*"));

        if(dataRuleIds != null && !dataRuleIds.isEmpty()) {
            sQ.setCriteria(new Criteria(Column.getColumn("DataRules", "DATARULE_ID"), dataRuleIds.toArray(), QueryConstants.IN));
        }
        return sQ;
    }

    private SelectQuery getCustomRuleSq(List<Long> dataRuleIds, List<Long> customerIds) {
        SelectQuery sQ = new SelectQueryImpl(Table.getTable("CustomDataRules")); // No I18N
        sQ.addSelectColumn(Column.getColumn("CustomDataRules", "*"));
        Criteria criteria = null;
        // The rule-id and customer filters are each optional and are ANDed when both are given;
        // with neither, the query returns every custom rule of every customer.
        if(dataRuleIds != null && !dataRuleIds.isEmpty()) {
            criteria = new Criteria(Column.getColumn("CustomDataRules", "DATARULE_ID"), dataRuleIds.toArray(), QueryConstants.IN);
        }
        if(customerIds != null && !customerIds.isEmpty()) {
            Criteria cxCriteria = new Criteria(Column.getColumn("CustomDataRules", "CUSTOMER_ID"), customerIds.toArray(), QueryConstants.IN);
            criteria = (criteria == null) ? cxCriteria : criteria.and(cxCriteria);
        }
        if(criteria != null) {
            sQ.setCriteria(criteria);
        }
        return sQ;
    }

    private void addSelectColumnsForDataRulesUnion(SelectQuery sQ, String dataRuleTableName) {
        // Adds columns only when the query is built on the named table; the seven columns go in
        // one fixed order so both union sides line up position by position.
        if(doesSQHasTable(sQ, dataRuleTableName)) {
            sQ.addSelectColumn(Column.getColumn(dataRuleTableName, "DATARULE_ID"));
            sQ.addSelectColumn(Column.getColumn(dataRuleTableName, "DATARULE_NAME"));
            sQ.addSelectColumn(Column.getColumn(dataRuleTableName, "DATARULE_DESCRIPTION"));
            sQ.addSelectColumn(Column.getColumn(dataRuleTableName, "RULE_TYPE"));
            sQ.addSelectColumn(Column.getColumn(dataRuleTableName, "DATASUB_RULE_TYPEID"));
            sQ.addSelectColumn(Column.getColumn(dataRuleTableName, "NO_OF_OCCURRENCES"));
            sQ.addSelectColumn(Column.getColumn(dataRuleTableName, "LAST_MODIFIED"));
        }
    }

    private DerivedTable getSubRulesUnion(int subruleType, String tableName) {
        // Builds the predefined and custom sub-rule queries with identical columns and unions
        // them; the custom table name comes from CUSTOM_RULE_MAP through
        // getDataRuleTableOrColumnName.
        SelectQuery predefinedSQ = new SelectQueryImpl(Table.getTable(tableName));
        addSelectColumnsForSubRulesUnion(subruleType, predefinedSQ, tableName);
        String customTableName = getDataRuleTableOrColumnName(tableName, false);
        SelectQuery customSQ =  new SelectQueryImpl(Table.getTable(customTableName));
        addSelectColumnsForSubRulesUnion(subruleType, customSQ, customTableName);
        UnionQueryImpl impl = new UnionQueryImpl(predefinedSQ, customSQ, false);
        return new DerivedTable(tableName + "Union", impl);
    }

    private void addSelectColumnsForSubRulesUnion(int subruleType, SelectQuery sQ, String tableName) {
        // The columns for each sub-rule type are listed in the same order for both tables so the
        // union aligns; a type with no case, or a query not built on tableName, gets no columns.
        switch (subruleType){
            case DataClassificationConstants.REGEX_RULE:{
                if(doesSQHasTable(sQ, tableName)) {
                    sQ.addSelectColumn(Column.getColumn(tableName, "DATARULE_ID"));
                    sQ.addSelectColumn(Column.getColumn(tableName, "REGEX_ID"));
                    sQ.addSelectColumn(Column.getColumn(tableName, "REGEX_VALUE"));
                    sQ.addSelectColumn(Column.getColumn(tableName, "PRIORITY"));
                }
                break;
            }
            case DataClassificationConstants.KEYWORD_RULE:{
                if(doesSQHasTable(sQ, tableName)) {
                    sQ.addSelectColumn(Column.getColumn(tableName, "DATARULE_ID"));
                    sQ.addSelectColumn(Column.getColumn(tableName, "KEYWORD_ID"));
                    sQ.addSelectColumn(Column.getColumn(tableName, "CASE_SENSITIVE"));
                    sQ.addSelectColumn(Column.getColumn(tableName, "KEYWORD_FILE_LOCATION"));
                }
                break;
            }
            case DataClassificationConstants.FINGER_PRINT_DOCUMENT_RULE:{
                if(doesSQHasTable(sQ, tableName)) {
                    sQ.addSelectColumn(Column.getColumn(tableName, "DATARULE_ID"));
                    sQ.addSelectColumn(Column.getColumn(tableName, "FINGERPRINT_ID"));
                    sQ.addSelectColumn(Column.getColumn(tableName, "FINGERPRINT_FILE_LOCATION"));
                }
                break;
            }
            case DataClassificationConstants.FILE_EXTENSION_RULE:{
                if(doesSQHasTable(sQ, tableName)) {
                    sQ.addSelectColumn(Column.getColumn(tableName, "DATARULE_ID"));
                    sQ.addSelectColumn(Column.getColumn(tableName, "FILE_EXTENSION_ID"));
                    sQ.addSelectColumn(Column.getColumn(tableName, "FILE_EXTENSION_VALUE"));
                }
                break;
            }
            case DataClassificationConstants.DICTIONARY_WORDS_RULE:{
                if(doesSQHasTable(sQ, tableName)) {
                    sQ.addSelectColumn(Column.getColumn(tableName, "DATARULE_ID"));
                    sQ.addSelectColumn(Column.getColumn(tableName, "DICTIONARY_WORD_ID"));
                    sQ.addSelectColumn(Column.getColumn(tableName, "DICTIONARY_WORD"));
                }
                break;
            }
        }
    }

    private boolean doesSQHasTable(SelectQuery sQ, String tableName) {
        // Checks the query's table list for the Table obtained by the same name; callers use it to
        // skip columns or joins for tables the query does not contain.
        return sQ.getTableList().contains(Table.getTable(tableName));
    }

    /*
     * Methods related to Data Rules & its Sub-rules - Rules CRUD.
     */

    public void createCustomSubRules(Long dataRuleId, Long customerId, int subRuleTypeId, RegexSubRuleBean regexSubRuleBean, KeywordSubRuleBean keywordSubRuleBean,
            FingerprintSubRuleBean fingerprintSubRuleBean, List<String> extensionList) throws Exception {
        // Dispatches on the sub-rule type and turns the matching bean into the map shape the
        // private createCustomSubRules expects; beans for other types are ignored, and an
        // unmatched type writes nothing.
        DLPMetaDataUtil dlpMetaDataUtil = new DLPMetaDataUtil();
        if (subRuleTypeId == DataClassificationConstants.REGEX_RULE) {
            // A regex rule stores both its regex values and its dictionary words; a null regex
            // bean skips both writes.
            if (regexSubRuleBean != null) {
                HashMap<String, Object> regexMap = new HashMap<String, Object>();
                List<String> regexValueList = regexSubRuleBean.getRegexValueList();
                regexMap.put("regexList", regexValueList);
                this.createCustomSubRules(DataClassificationConstants.REGEX_RULE, dataRuleId, regexMap);
                
                // for dictionary words
                HashMap<String, Object> dictionaryWordMap = new HashMap<String, Object>();
                List<String> dictionaryWordList = regexSubRuleBean.getDictionaryWordList();
                dictionaryWordMap.put("DICTIONARY_WORD", dictionaryWordList);
                this.createCustomSubRules(DataClassificationConstants.DICTIONARY_WORDS_RULE, dataRuleId, dictionaryWordMap);
            }
        } else if (subRuleTypeId == DataClassificationConstants.KEYWORD_RULE) {
            HashMap<String, Object> keywordMap = keywordSubRuleBean.fetchMap();
            // Only the last path element of the uploaded location is kept and then checked by the
            // upload name validator; for an upload at uploads/tmp/words.txt, the stored location
            // is the customer's keyword folder, a separator and words.txt.
            String fileName = Paths.get(keywordSubRuleBean.getFileDetailBean().getFileLocation()).getFileName().toString();
            if (FileUploadUtil.hasVulnerabilityInFileName(fileName)) {
            	throw new Exception("Invalid keyword file name");
            }
            keywordMap.put("fileLocation", dlpMetaDataUtil.getKeyWordFileLocation(customerId) + File.separator + fileName);
            this.createCustomSubRules(DataClassificationConstants.KEYWORD_RULE,dataRuleId,keywordMap);
        } else if (subRuleTypeId == DataClassificationConstants.FINGER_PRINT_DOCUMENT_RULE) {
            HashMap<String, Object> fingerPrintMap = fingerprintSubRuleBean.fetchMap();
            // Same handling as the keyword branch, but the stored location is built from the
            // customer's fingerprint folder.
            String fileName = Paths.get(fingerprintSubRuleBean.getFileDetailBean().getFileLocation()).getFileName().toString();
            if (FileUploadUtil.hasVulnerabilityInFileName(fileName)) {
            	throw new Exception("Invalid fingerprint file name");
            }
            fingerPrintMap.put("fileLocation", dlpMetaDataUtil.getFingerprintFileLocation(customerId) + File.separator + fileName);
            this.createCustomSubRules(DataClassificationConstants.FINGER_PRINT_DOCUMENT_RULE, dataRuleId, fingerPrintMap);
        } else if (subRuleTypeId == DataClassificationConstants.FILE_EXTENSION_RULE) {
            HashMap<String, Object> extensionMap = new HashMap<String, Object>();
            // The extension list is wrapped under the extensionList key that the private writer
            // reads.
            extensionMap.put("extensionList", extensionList);
            this.createCustomSubRules(DataClassificationConstants.FILE_EXTENSION_RULE, dataRuleId, extensionMap);
        }
    }

    private void createCustomSubRules(int dataSubRuleType, Long ruleId, HashMap subRuleMap) throws DataAccessException {
        List<String> regexList;
        Row regexRow;
        HashMap<String, Object> subruleDetailsMap;
        // All rows for one sub-rule type are gathered in one DataObject and stored with a single
        // add at the end; a type outside the cases adds an empty DataObject.
        DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
        switch (dataSubRuleType) {
            case DataClassificationConstants.REGEX_RULE:{
                regexList = (List) subRuleMap.get("regexList");
                // One CustomRegexRules row per value, each given the fixed custom priority from
                // DlpDefaults.
                for (String regexValue : regexList) {
                    regexRow = new Row("CustomRegexRules");
                    regexRow.set("DATARULE_ID", ruleId); // No I18N
                    regexRow.set("REGEX_VALUE", regexValue); // No I18N
                    regexRow.set("PRIORITY",DlpDefaults.CUSTOM_REGEX_PRIORITY); // No I18N
                    dataObject.addRow(regexRow);
                }
                break;
            }
            case DataClassificationConstants.KEYWORD_RULE:{
                subruleDetailsMap = subRuleMap;
                Row keywordRow = new Row("CustomKeywordRules");
                Long caseSensitive;
                // The Boolean caseSensitive flag is stored as a number in CASE_SENSITIVE: true
                // becomes 1L and false becomes 0L.
                if ((Boolean) subruleDetailsMap.get("caseSensitive")) {
                    caseSensitive = 1L;
                } else {
                    caseSensitive = 0L;
                }
                keywordRow.set("DATARULE_ID", ruleId); // No I18N
                keywordRow.set("CASE_SENSITIVE", caseSensitive); // No I18N
                keywordRow.set("KEYWORD_FILE_LOCATION", subruleDetailsMap.get("fileLocation")); // NO I18N
                dataObject.addRow(keywordRow);
                break;
            }
            case DataClassificationConstants.FINGER_PRINT_DOCUMENT_RULE:{
                HashMap<String, String> detailsMap = subRuleMap;
                Row fingerprintRow = new Row("CustomFingerPrintDocumentRules");
                fingerprintRow.set("DATARULE_ID", ruleId); // No I18N
                fingerprintRow.set("FINGERPRINT_FILE_LOCATION", detailsMap.get("fileLocation")); // NO I18N
                dataObject.addRow(fingerprintRow);
                break;
            }
            case DataClassificationConstants.FILE_EXTENSION_RULE:{
                List<String> fileExtensionList = (List) subRuleMap.get("extensionList");
                // One CustomFileExtensionRules row per extension; an empty list adds no rows.
                for (String fileExtension : fileExtensionList) {
                    Row fileExtensionRow = new Row("CustomFileExtensionRules");
                    fileExtensionRow.set("DATARULE_ID", ruleId); // NO I18N
                    fileExtensionRow.set("FILE_EXTENSION_VALUE", fileExtension); // NO I18N
                    dataObject.addRow(fileExtensionRow);
                }
                break;
            }
            // dictionary words
            case DataClassificationConstants.DICTIONARY_WORDS_RULE:{
                List<String> dictionaryList = (List) subRuleMap.get("DICTIONARY_WORD");
                // One CustomDictionaryWords row per word, stored under the regex rule's id.
                for (String dictionaryWord : dictionaryList) {
                    Row dictionaryRow = new Row("CustomDictionaryWords");
                    dictionaryRow.set("DATARULE_ID", ruleId); // NO I18N
                    dictionaryRow.set("DICTIONARY_WORD", dictionaryWord); // NO I18N
                    dataObject.addRow(dictionaryRow);
                }
                break;
            }
        }
        SyMUtil.getPersistence().add(dataObject);
    }

    public void deleteCustomSubRules(List<Long> dataRuleIDs, int dataSubRuleTypeId) throws DataAccessException, IllegalArgumentException {
        // Deleting regex sub-rules also removes the dictionary words, matching how
        // createCustomSubRules writes both for a regex rule; a type with no case deletes nothing
        // and raises no error.
        switch (dataSubRuleTypeId){
        case DataClassificationConstants.REGEX_RULE:{
            this.deleteEachCustomSubRule(dataRuleIDs.toArray(), DataClassificationConstants.REGEX_RULE);
            this.deleteEachCustomSubRule(dataRuleIDs.toArray(), DataClassificationConstants.DICTIONARY_WORDS_RULE);
            break;
        }
        case DataClassificationConstants.KEYWORD_RULE:{
            this.deleteEachCustomSubRule(dataRuleIDs.toArray(), DataClassificationConstants.KEYWORD_RULE);
            break;
        }
        case DataClassificationConstants.FINGER_PRINT_DOCUMENT_RULE:{
            this.deleteEachCustomSubRule(dataRuleIDs.toArray(), DataClassificationConstants.FINGER_PRINT_DOCUMENT_RULE);
            break;
        }
        case DataClassificationConstants.FILE_EXTENSION_RULE:{
            this.deleteEachCustomSubRule(dataRuleIDs.toArray(), DataClassificationConstants.FILE_EXTENSION_RULE);
            break;
        }
        }
    }

    private void deleteEachCustomSubRule(Object[] dataRuleIDs, int subRuleType) throws DataAccessException, IllegalArgumentException {
        // Maps the sub-rule type to its custom table and deletes all rows of the given rules
        // there; an unmapped type throws IllegalArgumentException before any delete runs.
        String baseTable = "";
        switch (subRuleType){
            case DataClassificationConstants.REGEX_RULE:{
                baseTable = "CustomRegexRules";
                break;
            }
            case DataClassificationConstants.KEYWORD_RULE:{
                baseTable = "CustomKeywordRules";
                break;
            }
            case DataClassificationConstants.FINGER_PRINT_DOCUMENT_RULE:{
                baseTable = "CustomFingerPrintDocumentRules";
                break;
            }
            case DataClassificationConstants.FILE_EXTENSION_RULE:{
                baseTable = "CustomFileExtensionRules";
                break;
            }
            case DataClassificationConstants.DICTIONARY_WORDS_RULE:{
                baseTable = "CustomDictionaryWords";
                break;
            }
            default:{
                throw new IllegalArgumentException();
            }
        }
        new DlpCommonUtil().deleteRecordINCriteria(baseTable, "DATARULE_ID", dataRuleIDs);
    }

    /**
     * adds joins between the data rule and their respective subrule.
     * @param sQ
     * @return
     */
    private SelectQuery getPredefinedRuleSubruleRel(SelectQuery sQ) {
        // Leaves the query unchanged unless DataRules is part of it, so it can be applied to any
        // rule query; otherwise it left-joins the five predefined sub-rule tables.
        if(!sQ.getTableList().contains(Table.getTable("DataRules"))) {
            return sQ;
        }

        sQ = getRuleSubruleRelation(sQ, "DataRules", "DATARULE_ID", "RegexRules", "DATARULE_ID");
        sQ = getRuleSubruleRelation(sQ, "DataRules", "DATARULE_ID", "KeywordRules", "DATARULE_ID" );
        sQ = getRuleSubruleRelation(sQ, "DataRules", "DATARULE_ID", "FingerPrintDocumentRules", "DATARULE_ID");
        sQ = getRuleSubruleRelation(sQ, "DataRules", "DATARULE_ID", "FileExtensionRules", "DATARULE_ID");
        sQ = getRuleSubruleRelation(sQ, "DataRules", "DATARULE_ID", "DictionaryWords", "DATARULE_ID"); // dictionary words
        return sQ;
    }

    /**
     * adds joins between the data rule and their respective subrule.
     * @param sQ
     * @return
     */
    private SelectQuery getCustomRuleSubruleRel(SelectQuery sQ) {
        // Same as the predefined variant, but for CustomDataRules and the five custom sub-rule
        // tables.
        if(!sQ.getTableList().contains(Table.getTable("CustomDataRules"))) {
            return sQ;
        }

        sQ = getRuleSubruleRelation(sQ, "CustomDataRules", "DATARULE_ID", "CustomRegexRules", "DATARULE_ID");
        sQ = getRuleSubruleRelation(sQ, "CustomDataRules", "DATARULE_ID", "CustomKeywordRules", "DATARULE_ID" );
        sQ = getRuleSubruleRelation(sQ, "CustomDataRules", "DATARULE_ID", "CustomFingerPrintDocumentRules", "DATARULE_ID");
        sQ = getRuleSubruleRelation(sQ, "CustomDataRules", "DATARULE_ID", "CustomFileExtensionRules", "DATARULE_ID");
        sQ = getRuleSubruleRelation(sQ, "CustomDataRules", "DATARULE_ID", "CustomDictionaryWords", "DATARULE_ID"); // dictionary words
        return sQ;
    }

    private SelectQuery getRuleSubruleRelation(SelectQuery sQ, String ruleTableName, String baseRuleIdColumn, String subruleTableName, String subRuleIdColumn){
        // A left join keeps rules that have no rows in this sub-rule table, with that table's
        // columns empty.
        Criteria criteria = new Criteria(Column.getColumn(ruleTableName, baseRuleIdColumn), Column.getColumn(subruleTableName, subRuleIdColumn), QueryConstants.EQUAL);
        sQ.addJoin(new Join(ruleTableName, subruleTableName, criteria, Join.LEFT_JOIN));
        sQ.addSelectColumn(Column.getColumn(subruleTableName, "*"));
        return sQ;
    }

    /**
     * Return the predefined data rules till class.
     * @param dataClassId: Return the rules for the class using this class ID.
     * @return
     */
    private SelectQuery getPredefinedDataRuleTillClassSQ(Long dataClassId) {
        // Reuses the rule query, drops its all-columns selection and adds four columns so this
        // side matches the custom side in getDataRuleTillDataClassUnion.
        SelectQuery sQ = getPredefinedRuleSq(null);
        sQ.getSelectColumns().forEach(sQ::removeSelectColumn);
        // Inner joins through category to class, so a predefined rule without a category or
        // without a class is excluded.
        sQ.addJoin(new Join("DataRules","DataCategoryToRuleRel",new String[] {"DATARULE_ID"},new String[] {"DATARULE_ID"},Join.INNER_JOIN)); // No I18N
        sQ.addJoin(new Join("DataCategoryToRuleRel","DataCategory",new String[] {"DATACATEGORY_ID"},new String[] {"DATACATEGORY_ID"},Join.INNER_JOIN)); // No I18N
        sQ.addJoin(new Join("DataCategory","DataCategoryToClassRel",new String[] {"DATACATEGORY_ID"},new String[] {"DATACATEGORY_ID"},Join.INNER_JOIN)); // No I18N
        sQ.addJoin(new Join("DataCategoryToClassRel","DataClass",new String[] {"DATACLASS_ID"},new String[] {"DATACLASS_ID"},Join.INNER_JOIN)); // No I18N
        sQ.addSelectColumn(Column.getColumn("DataRules","DATARULE_ID")); // No I18N
        sQ.addSelectColumn(Column.getColumn("DataRules","DATARULE_NAME")); // No I18N
        sQ.addSelectColumn(Column.getColumn("DataClass","DATACLASS_ID")); // No I18N
        sQ.addSelectColumn(Column.getColumn("DataClass","DATACLASS_NAME")); // No I18N
        // With a null class id, rules of every class are returned.
        if(dataClassId != null){
            sQ.setCriteria(new Criteria(Column.getColumn("DataClass","DATACLASS_ID"),dataClassId,QueryConstants.EQUAL)); // No I18N
        }
        return sQ;
    }

    /**
     * Return the custom data rules till classification.
     * @param customerId : customerId whose rules are to be returned.
     * @return
     */
    private SelectQuery getCustomDataRuleTillClassSQ(Long customerId) {
        // Custom rules have no category chain; they are joined to the DataClass row whose id is
        // CUSTOM_RULE_CLASS_ID, so each custom rule reports that class. A null customer returns
        // custom rules of all customers.
        SelectQuery sQ = getCustomRuleSq(null, customerId == null ? null : Collections.singletonList(customerId));
        sQ.getSelectColumns().forEach(sQ::removeSelectColumn);
        Criteria joinCriteria = new Criteria(Column.getColumn("DataClass","DATACLASS_ID"), DataClassificationConstants.CUSTOM_RULE_CLASS_ID,QueryConstants.EQUAL);
        sQ.addJoin(new Join("CustomDataRules","DataClass",joinCriteria,Join.INNER_JOIN)); // No I18N
        sQ.addSelectColumn(Column.getColumn("CustomDataRules", "DATARULE_ID")); // No I18N
        sQ.addSelectColumn(Column.getColumn("CustomDataRules", "DATARULE_NAME")); // No I18N
        sQ.addSelectColumn(Column.getColumn("DataClass", "DATACLASS_ID")); // No I18N
        sQ.addSelectColumn(Column.getColumn("DataClass", "DATACLASS_NAME")); // No I18N
        return  sQ;
    }

    public SelectQuery getRuleDependentFileLocations(List<Long> dataRuleIds, List<Long> customerIds) {
        // Limits the unioned rule set to keyword and fingerprint rules and returns, per rule, its
        // last-modified time, sub-rule type and stored file location. Both sub-rule unions are
        // left-joined, so a keyword rule has a null fingerprint location and the reverse.
        DerivedTable dataRuleTable = getDataRulesUnion(dataRuleIds, customerIds);
        SelectQuery sQ = new SelectQueryImpl(dataRuleTable);
        sQ.addSelectColumn(Column.getColumn(dataRuleTable.getTableAlias(), "LAST_MODIFIED"));
        sQ.addSelectColumn(Column.getColumn(dataRuleTable.getTableAlias(), "DATASUB_RULE_TYPEID"));

        DerivedTable keywordUnion = getSubRulesUnion(DataClassificationConstants.KEYWORD_RULE, "KeywordRules");
        sQ.addJoin(new Join(dataRuleTable, keywordUnion, new String[] { "DATARULE_ID" }, new String[] { "DATARULE_ID" }, Join.LEFT_JOIN));
        sQ.addSelectColumn(Column.getColumn("KeywordRulesUnion", "KEYWORD_FILE_LOCATION"));

        DerivedTable fingerprintUnion = getSubRulesUnion(DataClassificationConstants.FINGER_PRINT_DOCUMENT_RULE, "FingerPrintDocumentRules");
        sQ.addJoin(new Join(dataRuleTable, fingerprintUnion, new String[] { "DATARULE_ID" }, new String[] { "DATARULE_ID" }, Join.LEFT_JOIN));
        sQ.addSelectColumn(Column.getColumn("FingerPrintDocumentRulesUnion", "FINGERPRINT_FILE_LOCATION"));

        sQ.setCriteria(new Criteria(Column.getColumn(dataRuleTable.getTableAlias(), "DATASUB_RULE_TYPEID"), new int[]{DataClassificationConstants.KEYWORD_RULE, DataClassificationConstants.FINGER_PRINT_DOCUMENT_RULE}, QueryConstants.IN));
        return sQ;
    }

    public DataObject getRuleDependentFileLocations(List<Long> dataRuleIds, List<Long> customerIds, boolean isPredefinedRul) throws DataAccessException {
        // Reads one schema only: the flag picks DataRules with the predefined sub-rule tables, or
        // their custom counterparts through CUSTOM_RULE_MAP.
        String dataRuleTable = getDataRuleTableOrColumnName("DataRules", isPredefinedRul);
        String keywordTable = getDataRuleTableOrColumnName("KeywordRules", isPredefinedRul);
        String fingerprintTable = getDataRuleTableOrColumnName("FingerPrintDocumentRules", isPredefinedRul);

        SelectQuery sQ = new SelectQueryImpl(Table.getTable(dataRuleTable));
        sQ.addSelectColumn(Column.getColumn(dataRuleTable, "*"));
        Criteria criteria = new Criteria(Column.getColumn(dataRuleTable, "DATASUB_RULE_TYPEID"), new int[]{DataClassificationConstants.KEYWORD_RULE, DataClassificationConstants.FINGER_PRINT_DOCUMENT_RULE}, QueryConstants.IN);
        if (dataRuleIds != null && !dataRuleIds.isEmpty()) {
            criteria = criteria.and(new Criteria(Column.getColumn(dataRuleTable, "DATARULE_ID"), dataRuleIds.toArray(), QueryConstants.IN));
        }
        // The customer filter is applied only when reading custom rules; predefined rules are
        // never filtered by customer here.
        if (!isPredefinedRul && customerIds != null && !customerIds.isEmpty()) {
            criteria = criteria.and(new Criteria(Column.getColumn(dataRuleTable, "CUSTOMER_ID"), customerIds.toArray(), QueryConstants.IN));
        }
        sQ.setCriteria(criteria);

        sQ.addJoin(new Join(dataRuleTable, keywordTable, new String[]{"DATARULE_ID"}, new String[]{"DATARULE_ID"}, Join.LEFT_JOIN));
        sQ.addSelectColumn(Column.getColumn(keywordTable, "*"));
        sQ.addJoin(new Join(dataRuleTable, fingerprintTable, new String[]{"DATARULE_ID"}, new String[]{"DATARULE_ID"}, Join.LEFT_JOIN));
        sQ.addSelectColumn(Column.getColumn(fingerprintTable, "*"));
        return SyMUtil.getPersistence().get(sQ);
    }

    public DataObject getOtherCgsForDataGroups(List<Long> dataGroupIds) throws DataAccessException {
        // Extends the shared data-group-to-custom-group filter query with each custom group's
        // Resource row and its CustomGroup id and category, for the given data groups.
        SelectQuery selectQuery = new DlpCommonUtil().getDataGroupToCGFilterQuery();
        selectQuery.addJoin(new Join("FilterToCustomGroupRel", "Resource", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("Resource", "CustomGroup", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        Criteria criteria = new Criteria(new Column("DataGroup", "DATAGROUP_ID"), dataGroupIds.toArray(), QueryConstants.IN);
        selectQuery.addSelectColumn(Column.getColumn("Resource", "*"));
        selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "GROUP_CATEGORY"));
        selectQuery.setCriteria(criteria);
        return SyMUtil.getPersistence().get(selectQuery);
    }

    public String getPoliciesWithSingleDataGroup(List<Long> policyIDs) throws Exception {
        String policiesWithSingleDG = null;
        // Builds a comma-separated list of names; prefix starts empty and becomes a comma after
        // the first name, so no leading comma appears.
        StringBuilder policiesString = new StringBuilder();
        String prefix = "";
        DlpPolicyUtil dlpPolicyUtil = new DlpPolicyUtil();
        for (Long policyId : policyIDs) {
            Criteria policyIdCriteria = new Criteria(new Column("DLPPolicyToClassificationRel","DLP_POLICY_ID"), policyId, QueryConstants.EQUAL);
            // Only policies with exactly one data group mapping are listed. Example: policies 1, 2
            // and 3 mapped to 1, 2 and 1 groups give the names of policies 1 and 3, such as A,C;
            // with no match the method returns null, not an empty string.
            if(DBUtil.getRecordCount("DLPPolicyToClassificationRel", "DATAGROUP_ID", policyIdCriteria) == 1) {
                policiesString.append(prefix);
                prefix = ",";
                // The name is the NAME column of the Resource row in the custom group details
                // returned for the policy.
                policiesString.append(dlpPolicyUtil.getCGDetailsAssociatedToPolicy(policyId).getRow("Resource").get("NAME"));
            }
        }
        if(policiesString.length() > 0 ) {
            policiesWithSingleDG = policiesString.toString();
        }
        return policiesWithSingleDG;
    }   
    
    /**
     * this method is to process the file based on the subrule type
     * @param documentName --previous document name before uploaded
     * @param customerId
     * @param newFileName --- file name need to be renamed
     * @param subRuleType -- Type of the subrule FP or KR
     * @return
     * @throws Exception
     */
    public String processFile(String documentName, Long customerId, String newFileName,Integer subRuleType) throws Exception {
    	String sourceMethod = "processFile";
        String filePathToReturn = null;
        BufferedReader reader = null;
        DLPMetaDataUtil dlpMetaDataUtil = new DLPMetaDataUtil();

        try {
        	// Both names are checked before any path is built; a flagged name raises an exception,
        	// which the catch below rewraps.
        	if(documentName!=null && FileUploadUtil.hasVulnerabilityInFileName(documentName)) {
        		LOGGER.log(Level.WARNING, "DataClassificationUtil : Invalid document name");
        		throw new Exception("Invalid File Name");
        	}
        	
        	if(newFileName!=null && FileUploadUtil.hasVulnerabilityInFileName(newFileName)) {
        		LOGGER.log(Level.WARNING, "DataClassificationUtil : Invalid new File name");
        		throw new Exception("Invalid File Name");
        	}
        	
            List<String> commands = new ArrayList<String>();
            String fileLocation = null;
            // The script runs with the customer's dlp-resources folder as working directory, and
            // the uploaded document is read from that same folder.
            String path = SyMUtil.getInstallationDir() + File.separator + "webapps" + File.separator + "DesktopCentral" + File.separator + "client-data" + File.separator + customerId
                    + File.separator + "dlp-resources" + File.separator;
            File file = new File(path);
            // The command starts with the hash file generator script, and the arguments follow by
            // type. Keyword: -c -k output input. Fingerprint: -h input output. For any other type
            // only the script path is run.
            commands.add(SyMUtil.getInstallationDir() + File.separator + "bin" + File.separator + "scripts" + File.separator + "FingerprintHashfileGen");
            if (subRuleType == DataClassificationConstants.KEYWORD_RULE) {
                fileLocation = dlpMetaDataUtil.getKeyWordFileLocation(customerId);
                filePathToReturn = fileLocation + (File.separator) + newFileName;
                commands.add("-c");
                commands.add("-k");
                // The output path is the web-app folder plus the keyword location and new name, so
                // filePathToReturn is treated as relative to webapps/DesktopCentral.
                commands.add(SyMUtil.getInstallationDir() + File.separator + "webapps" + File.separator + "DesktopCentral" + File.separator + filePathToReturn);
                commands.add(SyMUtil.getInstallationDir() + File.separator + "webapps" + File.separator + "DesktopCentral" + File.separator + "client-data" + File.separator
                        + customerId + File.separator + "dlp-resources" + File.separator + documentName);
            } else if (subRuleType == DataClassificationConstants.FINGER_PRINT_DOCUMENT_RULE) {
                fileLocation = dlpMetaDataUtil.getFingerprintFileLocation(customerId);
                // The fingerprint output name is completed with a txt extension, and this
                // completed name is what the method returns.
                newFileName = dlpMetaDataUtil.getCompleteFilename(newFileName, "txt");
                filePathToReturn = fileLocation + (File.separator) + newFileName;
                commands.add("-h");
                commands.add(SyMUtil.getInstallationDir() + File.separator + "webapps" + File.separator + "DesktopCentral" + File.separator + "client-data" + File.separator
                        + customerId + File.separator + "dlp-resources" + File.separator + documentName);
                commands.add(SyMUtil.getInstallationDir() + File.separator + "webapps" + File.separator + "DesktopCentral" + File.separator + filePathToReturn);
            }
            ProcessBuilder processBuilder = new ProcessBuilder(commands);
            processBuilder.directory(file);
            // Merging error output into standard output lets one reader drain both, and reading to
            // the end before waitFor keeps the child from blocking on a full pipe.
            processBuilder.redirectErrorStream(true);
            LOGGER.log(Level.INFO, "after setting directory : {0}", processBuilder.directory());
            Process process = processBuilder.start();
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String output;
            while ((output = reader.readLine()) != null) {
                LOGGER.log(Level.INFO, output);
            }
            int exitCode = process.waitFor();
            LOGGER.log(Level.INFO, "exit value {0}", exitCode);

            // The uploaded reference document is deleted before the exit code is checked, so it is
            // removed whether or not the script succeeded; a failed delete throws and skips the
            // exit check.
            deleteReferenceFile(documentName, customerId);

            // A non-zero exit code fails the call; every exception from this block is rewrapped
            // with its message by the catch below.
            if (exitCode != 0) {
                throw new Exception("File Processing not successful"); // No I18N
            }
            process.destroy();
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, " {0} {1} Exception :: {2}", new Object[] { SOURCE_CLASS, sourceMethod, exception });
            throw new Exception("File Processing is not successful :: " + exception.getMessage());
        }
        finally {
			// The reader is closed in finally on both the success and failure paths; an error
			// while closing is only logged.
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "DataClassificationUtil : processFile : " +"Caught exception while closing reader : ", e);
			}
        	
        }
        // Returns the bare output file name, not the path; for fingerprints this is the
        // txt-completed name.
        return newFileName;
    }

    private void deleteReferenceFile(String documentName, Long customerId) throws Exception {
        String sourceMethod = "deleteReferenceFile";
        try {
        	// The name is validated again here, since this method builds its own path from it.
        	if(FileUploadUtil.hasVulnerabilityInFileName(documentName)) {
        		LOGGER.log(Level.WARNING, "DataClassificationUtil : Invalid file name");
        		throw new Exception("Invalid File Name");
        	}
        	
            String fileName = SyMUtil.getInstallationDir() + File.separator + "webapps" + File.separator + "DesktopCentral" + File.separator + "client-data" + File.separator + customerId
                    + File.separator + "dlp-resources" + File.separator + documentName;
            // Deletes the reference file under the customer's dlp-resources folder; a false result
            // is turned into an exception, and any exception is rewrapped.
            Boolean referenceFileDelete = ApiFactoryProvider.getFileAccessAPI().deleteFilesInDirectory(fileName, false);
            if (referenceFileDelete == false) {
                throw new Exception("reference file deletion not successful"); // No I18N
            }
            LOGGER.log(Level.INFO, "reference file deleted Successfully");
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, " {0} {1} Exception :: {2}", new Object[] { SOURCE_CLASS, sourceMethod, exception });
            throw new Exception("File deletion is not successful :: " + exception);
        }

    }
    // Sets the occurrence count of the rule for each given data group, adding the rule mapping where it is missing.
    public void modifyPreDefOccCount(Long dataRuleId, Long occurances, List<Long> dataGroupIdList) throws DataAccessException {

        // Loads the existing mappings of this rule for all listed groups in one query, then
        // resolves each group in memory instead of querying once per group.
        Criteria criteria = new Criteria(Column.getColumn("DataGroupToRuleRel", "DATAGROUP_ID"), dataGroupIdList.toArray(), QueryConstants.IN);
        criteria = criteria.and(new Criteria(Column.getColumn("DataGroupToRuleRel", "DATARULE_ID"), dataRuleId, QueryConstants.EQUAL));
        DataObject dataObject = DataAccess.get("DataGroupToRuleRel", criteria);
        Row cusOccSettingRow;
        for (Long dataGroupID : dataGroupIdList) {
            criteria = new Criteria(Column.getColumn("DataGroupToRuleRel", "DATAGROUP_ID"), dataGroupID, QueryConstants.EQUAL);
            // A missing mapping is added with the rule, group and count, and an existing one gets
            // the new count. Example: groups 4 and 5 with only 4 mapped update group 4 and insert
            // a row for group 5, both committed by the single update below.
            cusOccSettingRow = dataObject.getRow("DataGroupToRuleRel", criteria);
            if (cusOccSettingRow == null) {
                cusOccSettingRow = new Row("DataGroupToRuleRel");
                cusOccSettingRow.set("DATARULE_ID", dataRuleId); // No I18N
                cusOccSettingRow.set("DATAGROUP_ID", dataGroupID); // No I18N
                cusOccSettingRow.set("NO_OF_OCCURRENCES", occurances); // No I18N
                dataObject.addRow(cusOccSettingRow);
            } else {
                cusOccSettingRow.set("NO_OF_OCCURRENCES", occurances); // No I18N
                dataObject.updateRow(cusOccSettingRow);
            }
        }
        SyMUtil.getPersistence().update(dataObject);
    }
   
    
   
    public Map<Long, String> getAllPolicyAssociatedDGs() throws Exception {
        // Inner joins to the policy link and policy details keep only groups used by an existing
        // policy; the map keys collapse a group used by several policies into one entry.
        Map<Long, String> dataGroups = new HashMap<Long, String>();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DataGroup")); // No I18N
        selectQuery.addJoin(new Join("DataGroup", "DLPPolicyToClassificationRel", new String[] { "DATAGROUP_ID" }, new String[] { "DATAGROUP_ID" }, Join.INNER_JOIN)); // No I18N
        selectQuery.addJoin(new Join("DLPPolicyToClassificationRel", "DLPPolicyDetails", new String[] { "DLP_POLICY_ID" }, new String[] { "DLP_POLICY_ID" }, Join.INNER_JOIN)); // No I18N
        selectQuery.addSelectColumn(Column.getColumn("DataGroup", "DATAGROUP_ID"));
        selectQuery.addSelectColumn(Column.getColumn("DataGroup", "DATAGROUP_NAME"));
        DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
        Iterator iterator = dataObject.getRows("DataGroup");
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            dataGroups.put((Long) row.get("DATAGROUP_ID"), (String) row.get("DATAGROUP_NAME"));
        }
        return dataGroups;
    }

    /**
     * This method to move the custom rules from old schema to new rule schema.
     * @throws Exception
     */
    public void migrateCustomRules() throws Exception {
        // Phase one copies the old custom rules; on failure the copied CustomDataRules rows are
        // removed and the exception is rethrown, so phase two does not run. The migrateCustomRules
        // parameter is deleted in finally, on success and failure alike.
        try {
            LOGGER.log(Level.INFO, "Starting custom rule migration.");
            moveCustomRulesToNewSchema();
            LOGGER.log(Level.INFO, "Migration completed successfully.");
            DlpOneLineLogUtil.eventLog("moveCustomRulesToNewSchema", "DLP_SYSTEM_EVENT_SUCCESS");
        }
        catch(Exception ex){
            LOGGER.log(Level.SEVERE, "Exception occurred in migrating custom rules.\nReverting migration...", ex);
            revertCustomRuleMigration();
            LOGGER.log(Level.SEVERE, "Custom rule migration revert completed successfully.");
            DlpOneLineLogUtil.eventLog("moveCustomRulesToNewSchema", "DLP_SYSTEM_EVENT_FAILED");
            throw ex;
        }
        finally {
            DlpParamUtil.deleteDlpParameter("migrateCustomRules");
        }

        // Phase two deletes the old rows and runs delete queries with no criteria on
        // DLPCUSTOMERPARAMS and DLPUSERPARAMS; failures here are logged and not rethrown.
        try {
            LOGGER.log(Level.INFO, "Starting custom rule deletion from old schema.");
            deleteCustomRulesFromOldSchema();
            SyMUtil.getPersistence().delete(new DeleteQueryImpl("DLPCUSTOMERPARAMS"));
            SyMUtil.getPersistence().delete(new DeleteQueryImpl("DLPUSERPARAMS"));
            LOGGER.log(Level.INFO, "Old schema custom rules are successfull deleted.");
            DlpOneLineLogUtil.eventLog("deleteCustomRulesFromOldSchema", "DLP_SYSTEM_EVENT_SUCCESS");
        }
        catch(Exception ex){
            LOGGER.log(Level.SEVERE, "Exception occurred in old custom rule deletion.", ex);
            DlpOneLineLogUtil.eventLog("deleteCustomRulesFromOldSchema", "DLP_SYSTEM_EVENT_FAILED");
        }

        LOGGER.log(Level.INFO, "Custom rule migration completed.");
    }

    private void moveCustomRulesToNewSchema() throws Exception{
        // Get the old schema custom rules.
        SelectQuery sQ = new SelectQueryImpl(Table.getTable("DataRules"));
        // Only rules that have a CustomRuleDetails row are migrated; the inner join supplies the
        // customer and creator details that the new table holds directly.
        sQ.addJoin(new Join("DataRules", "CustomRuleDetails", new String[] {"DATARULE_ID"}, new String[] {"DATARULE_ID"}, Join.INNER_JOIN));
        sQ.addSelectColumn(Column.getColumn("DataRules", "DATARULE_ID"));
        sQ.addSelectColumn(Column.getColumn("DataRules", "DATARULE_NAME"));
        sQ.addSelectColumn(Column.getColumn("DataRules", "DATARULE_DESCRIPTION"));
        sQ.addSelectColumn(Column.getColumn("DataRules", "RULE_TYPE"));
        sQ.addSelectColumn(Column.getColumn("DataRules", "DATASUB_RULE_TYPEID"));
        sQ.addSelectColumn(Column.getColumn("DataRules", "NO_OF_OCCURRENCES"));
        sQ.addSelectColumn(Column.getColumn("CustomRuleDetails", "CUSTOMER_ID"));
        sQ.addSelectColumn(Column.getColumn("CustomRuleDetails", "CREATION_TIME"));
        sQ.addSelectColumn(Column.getColumn("CustomRuleDetails", "CREATED_BY"));
        sQ.addSelectColumn(Column.getColumn("DataRules", "LAST_MODIFIED"));
        sQ.addSelectColumn(Column.getColumn("CustomRuleDetails", "LAST_MODIFIED_BY"));

        boolean hasValue = false;
        DMDataSetWrapper oldDS = DMDataSetWrapper.executeQuery(sQ);
        DataObject newDO = SyMUtil.getPersistence().constructDataObject();
        while(oldDS.next()){
            hasValue = true;
            Row customDataRuleRow = new Row("CustomDataRules");
            // The old DATARULE_ID is copied unchanged, so sub-rules, categories and group mappings
            // that reference it still match after the move.
            customDataRuleRow.set("DATARULE_ID", oldDS.getValue("DATARULE_ID"));
            customDataRuleRow.set("DATARULE_NAME", oldDS.getValue("DATARULE_NAME"));
            customDataRuleRow.set("DATARULE_DESCRIPTION", oldDS.getValue("DATARULE_DESCRIPTION"));
            customDataRuleRow.set("RULE_TYPE", oldDS.getValue("RULE_TYPE"));
            customDataRuleRow.set("DATASUB_RULE_TYPEID", oldDS.getValue("DATASUB_RULE_TYPEID"));
            customDataRuleRow.set("NO_OF_OCCURRENCES", oldDS.getValue("NO_OF_OCCURRENCES"));
            customDataRuleRow.set("CUSTOMER_ID", oldDS.getValue("CUSTOMER_ID"));
            customDataRuleRow.set("CREATION_TIME", oldDS.getValue("CREATION_TIME"));
            customDataRuleRow.set("CREATED_BY", oldDS.getValue("CREATED_BY"));
            customDataRuleRow.set("LAST_MODIFIED", oldDS.getValue("LAST_MODIFIED"));
            customDataRuleRow.set("LAST_MODIFIED_BY", oldDS.getValue("LAST_MODIFIED_BY"));
            newDO.addRow(customDataRuleRow);
        }

        // With no old custom rules nothing is written and the child tables are not read.
        if(!hasValue) return;
        SyMUtil.getPersistence().add(newDO);
        // Child tables are copied after CustomDataRules is stored; each call copies the listed
        // columns from the old table into its custom counterpart.
        moveCustomRules("DataCategory", "DATACATEGORY_ID", new String[]{"DATACATEGORY_ID", "DATACATEGORY_NAME", "DESCRIPTION"});
        moveCustomRules("DataCategoryToRuleRel", "DATARULE_ID", new String[]{"DATACATEGORY_ID", "DATARULE_ID"});
        moveCustomRules("RegexRules", "DATARULE_ID", new String[]{"REGEX_ID", "REGEX_VALUE", "PRIORITY", "DATARULE_ID"});
        moveCustomRules("KeywordRules", "DATARULE_ID", new String[]{"KEYWORD_ID", "CASE_SENSITIVE", "KEYWORD_FILE_LOCATION", "DATARULE_ID"});
        moveCustomRules("FingerPrintDocumentRules", "DATARULE_ID", new String[]{"FINGERPRINT_ID", "FINGERPRINT_FILE_LOCATION", "DATARULE_ID"});
        moveCustomRules("FileExtensionRules", "DATARULE_ID", new String[]{"FILE_EXTENSION_ID", "FILE_EXTENSION_VALUE", "DATARULE_ID"});
        moveCustomRules("DictionaryWords", "DATARULE_ID", new String[]{"DICTIONARY_WORD_ID", "DICTIONARY_WORD", "DATARULE_ID"});
    }

    private void deleteCustomRulesFromOldSchema() throws Exception {
        // Mapping tables are deleted before the category table they reference, and the sub-rule
        // and detail rows before DataRules.
        deleteCustomRules("DataCategoryToClassRel", "DATACATEGORY_ID");
        deleteCustomRules("DataCategoryToRuleRel", "DATARULE_ID");
        deleteCustomRules("DataCategory", "DATACATEGORY_ID");

        deleteCustomRules("RegexRules", "DATARULE_ID");
        deleteCustomRules("KeywordRules", "DATARULE_ID");
        deleteCustomRules("FingerPrintDocumentRules", "DATARULE_ID");
        deleteCustomRules("FileExtensionRules", "DATARULE_ID");
        deleteCustomRules("DictionaryWords", "DATARULE_ID");

        deleteCustomRules("CustomRuleDetails", "DATARULE_ID");
        deleteCustomRules("DataRules", "DATARULE_ID");
    }

    private void revertCustomRuleMigration() throws Exception {
        // Undoing the copy deletes only CustomDataRules rows, selected by the same
        // USER_DEFINED_LIMIT comparison used elsewhere in the migration.
        deleteCustomRules("CustomDataRules","DATARULE_ID");
    }

	private void moveCustomRules(String baseTableName, String criteriaColumnName,
			String[] columnNames) throws Exception {
		// Selects the given columns of rows whose criteria column is compared with
		// USER_DEFINED_LIMIT under operator code 4, and copies each into a row of the mapped
		// custom table with the same column names and values.
		SelectQuery sQ = new SelectQueryImpl(Table.getTable(baseTableName));
		sQ.setCriteria(new Criteria(Column.getColumn(baseTableName, criteriaColumnName), DataClassificationConstants.USER_DEFINED_LIMIT, 4));
		for(String columnName: columnNames){
		    sQ.addSelectColumn(Column.getColumn(baseTableName, columnName));
		}
		DMDataSetWrapper oldDS = DMDataSetWrapper.executeQuery(sQ);
		DataObject newDO = SyMUtil.getPersistence().constructDataObject();
		while(oldDS.next()) {
		    Row newRow = new Row(getDataRuleTableOrColumnName(baseTableName, false));
		    for (String columnName : columnNames) {
		        newRow.set(columnName, oldDS.getValue(columnName));
		    }
		    newDO.addRow(newRow);
		}
		// All copied rows go in one add; with no matching rows an empty DataObject is added.
		SyMUtil.getPersistence().add(newDO);
	}

	private void deleteCustomRules(String tableName, String criteriaColumnName) throws DataAccessException {
		// Deletes the rows selected by the same USER_DEFINED_LIMIT comparison, operator code 4,
		// that moveCustomRules uses to pick rows to copy.
		DeleteQuery dQ = new DeleteQueryImpl(tableName);
		dQ.setCriteria( new Criteria(Column.getColumn(tableName, criteriaColumnName), DataClassificationConstants.USER_DEFINED_LIMIT, 4));
		SyMUtil.getPersistence().delete(dQ);
	}
}
