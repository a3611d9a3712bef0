/*
 * Marks data classification violations (ResFPDataClassification rows) with a false-positive action
 * and reports on them. Most tuning methods build a Criteria and pass it to updateReportedRules,
 * which runs one joined bulk update that sets OVERRIDE_TYPE, LAST_UPDATED_TIME and HANDLED_BY.
 * That update is always limited to the customer and to rows matching FalsePositiveUtil's
 * false-positive criteria. tuneModifiedContentRules instead loads the rows into a DataObject and
 * updates them one by one. Most reporting methods start from getDataClassFalsePositiveSQ, which
 * chains ResFPDataClassification through EventRules, EventFiles and ResFileAudit to Resource, then
 * add their own filters, grouping and columns.
 */
package com.me.smp.dlp.core.util;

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
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.alerts.DCEMailAlertsHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.dlp.core.constants.DlpEventReportConstants;
import com.me.smp.dlp.core.constants.DlpFalsePositiveConstants;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

// This util is used to tune the Reported false positive rules in Data classification
public class DataClassificationFPUtil
{
    /**
     * Static, so every instance shares one logger; it is used only in the catch blocks that log at
     * SEVERE before rethrowing.
     */
    private static Logger logger = Logger.getLogger("DataLossPreventionLogger");
    /**
     * Holds the runtime class name, so a subclass instance logs its own name in the "class : ... ,
     * method : ..." messages.
     */
    private String sourceClass = getClass().getName();

    // If Unified content rules are changed we are tuning the violation with that rules
    public void tuneModifiedContentRules(List<Long> customGroupIDs, Long userId, Map<Long, Long> rules, Long actionType, Long currentTime, Long customerID) throws Exception {
        // The base query already has the customer, custom-group and false-positive criteria, so
        // getCriteria below extends that filter rather than starting a new one.
        SelectQuery selectQuery = getDataClassFalsePositiveSQ(customerID, customGroupIDs);

        // Every column of both tables is selected so that the DataObject holds full rows; the
        // in-memory getRows join below and updateRow both need them.
        selectQuery.addSelectColumn(Column.getColumn("ResFPDataClassification", "*"));
        selectQuery.addSelectColumn(Column.getColumn("EventRules", "*"));

        Criteria criteria = selectQuery.getCriteria();
        // Limits the fetch to the rule IDs that are keys of the map, so one database read covers
        // every rule that the loop visits.
        criteria = criteria.and(new Criteria(Column.getColumn("EventRules", "DATARULE_ID"), rules.keySet().toArray(), 8));
        criteria = criteria.and(new Criteria(Column.getColumn("EventRules", "CLASSIFICATION_TYPE"), Integer.valueOf(1), 0));

        // The extended criteria are held in a local variable, so they take effect only once they
        // are set back on the query.
        selectQuery.setCriteria(criteria);
        // All matching rows come back in a single fetch; the loop then filters them in memory per
        // rule instead of querying again.
        DataObject dataObject = DataAccess.get(selectQuery);

        // Used only to filter the fetched ResFPDataClassification rows by EventRules columns. It
        // matches the two tables on EVENT_RULE_ID.
        Join join = new Join("EventRules", "ResFPDataClassification", new String[]{"EVENT_RULE_ID"}, new String[]{"EVENT_RULE_ID"}, 2);

        // If nothing matched, no row is changed and DataAccess.update is never called.
        if (!dataObject.isEmpty()) {
            for (Map.Entry<Long, Long> rule : rules.entrySet()) {
                // The criteria variable is overwritten for each rule, so one rule's filter never
                // carries over conditions from an earlier entry.
                criteria = new Criteria(Column.getColumn("EventRules", "DATARULE_ID"), rule.getKey(), 0);
                Long occCount = rule.getValue();

                // A null map value means no occurrence filter, so every fetched row of that rule
                // is tuned. A non-null value adds a comparison on NO_OF_OCCURRENCES. For example,
                // {5: null, 7: 3} tunes all rows of rule 5 but only rows of rule 7 that pass the
                // comparison with 3.
                if (occCount != null) {
                    criteria = criteria.and(new Criteria(Column.getColumn("EventRules", "NO_OF_OCCURRENCES"), occCount, 6));
                }

                // Picks only the ResFPDataClassification rows whose joined EventRules row matches
                // this rule's criteria.
                Iterator dataClassRows = dataObject.getRows("ResFPDataClassification", criteria, join);

                while (dataClassRows.hasNext()) {
                    Row dataClassRow = (Row) dataClassRows.next();
                    dataClassRow.set("OVERRIDE_TYPE", actionType);
                    dataClassRow.set("LAST_UPDATED_TIME", currentTime);
                    dataClassRow.set("HANDLED_BY", userId);
                    // updateRow records the change inside the DataObject only; nothing reaches the
                    // database until the update after the loop.
                    dataObject.updateRow(dataClassRow);
                }
            }
            // Persists every row changed for every rule in one call, once all rules have been
            // applied.
            DataAccess.update(dataObject);
        }
    }

    // If Custom content rules are removed we are tuning the violation with that action
    public void tuneRemovedRules(List<Long> customGroupIDs, Long userId, Set<Long> ruleIDs, Long actionType, Long currentTime, Long customerID) throws Exception {
        RelationalAPI relapi = RelationalAPI.getInstance();
        // Rules with a policy link through DataGroup go into policyAssociatedRules, the rest into
        // unAssociatedRules. Only rules that never show a policy link get updated.
        List<Long> policyAssociatedRules = new ArrayList<>();
        List<Long> unAssociatedRules = new ArrayList<>();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ResFPDataClassification"));

        // The rule-ID, null-SOURCE_VALUE and false-positive filters are attached to the
        // ResFPDataClassification-to-EventRules join condition rather than to the WHERE clause.
        Criteria joinCriteria = new Criteria(Column.getColumn("ResFPDataClassification", "EVENT_RULE_ID"), Column.getColumn("EventRules", "EVENT_RULE_ID"), 0);
        joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("EventRules", "DATARULE_ID"), ruleIDs.toArray(), 9));
        joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("EventRules", "SOURCE_VALUE"), null, 0));
        joinCriteria = joinCriteria.and(new FalsePositiveUtil().getFalsePositiveCriteria("ResFPDataClassification"));

        // This chain walks from a violation to its file, file audit, resource policy, config data,
        // collection and filter, the same path that updateReportedRules uses.
        selectQuery.addJoin(new Join("ResFPDataClassification", "EventRules", joinCriteria, 2));
        selectQuery.addJoin(new Join("EventRules", "EventFiles", new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, 2));
        selectQuery.addJoin(new Join("EventFiles", "ResFileAudit", new String[]{"FILE_AUDIT_ID"}, new String[]{"FILE_AUDIT_ID"}, 2));
        selectQuery.addJoin(new Join("ResFileAudit", "ResourcePolicy", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
        selectQuery.addJoin(new Join("ResourcePolicy", "CFGDataToPolicy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 2));
        selectQuery.addJoin(new Join("CFGDataToPolicy", "CfgDataToCollection", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 2));
        selectQuery.addJoin(new Join("CfgDataToCollection", "FilterToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2));

        // The custom-group filter is part of the FilterToCustomGroupRel join condition, so only
        // violations reached through the given groups' filters take part.
        joinCriteria = new Criteria(Column.getColumn("FilterToCollection", "FILTER_ID"), Column.getColumn("FilterToCustomGroupRel", "FILTER_ID"), 0);
        joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"), customGroupIDs.toArray(), 8));

        selectQuery.addJoin(new Join("FilterToCollection", "FilterToCustomGroupRel", joinCriteria, 2));
        // Resource is joined only so that the CUSTOMER_ID criterion below can scope results to the
        // customer.
        selectQuery.addJoin(new Join("ResFileAudit", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
        // This chain from rule to data group to DLPPolicyToClassificationRel supplies
        // DLP_POLICY_ID, and that column decides which list a rule goes into.
        selectQuery.addJoin(new Join("EventRules", "DataGroupToRuleRel", new String[]{"DATARULE_ID"}, new String[]{"DATARULE_ID"}, 1));
        selectQuery.addJoin(new Join("DataGroupToRuleRel", "DataGroup", new String[]{"DATAGROUP_ID"}, new String[]{"DATAGROUP_ID"}, 1));
        selectQuery.addJoin(new Join("DataGroup", "DLPPolicyToClassificationRel", new String[]{"DATAGROUP_ID"}, new String[]{"DATAGROUP_ID"}, 1));
        Criteria criteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0);
        selectQuery.setCriteria(criteria);
        // The order of the select columns matters: index 1 is DATARULE_ID and index 2 is
        // DLP_POLICY_ID, and the loop below reads them by position.
        selectQuery.addSelectColumn(Column.getColumn("EventRules", "DATARULE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("DLPPolicyToClassificationRel", "DLP_POLICY_ID"));
        // Try-with-resources closes both the DataSet and the connection, even if reading fails.
        try (Connection conn = relapi.getConnection();
             DataSet dataSet = relapi.executeQuery(selectQuery, conn)
        ) {
            // A rule can appear on many rows, so it may be added to both lists and may be added
            // more than once.
            while (dataSet.next()) {
                if (dataSet.getValue(2) == null) {
                    unAssociatedRules.add((Long) dataSet.getValue(1));
                } else {
                    policyAssociatedRules.add((Long) dataSet.getValue(1));
                }
            }
        }
        catch (QueryConstructionException | SQLException sqe)
        {
            // The exception is logged with the class and method name and then rethrown unchanged,
            // so callers still see the failure.
            logger.log(Level.SEVERE, "class : "+sourceClass+" , method : tuneRemovedRules :: ",sqe);
            throw sqe;
        }

        // removeAll drops every copy of any rule that showed a policy link on any row. For
        // example, unAssociated [7, 7, 9] and policyAssociated [7] become [9], so only rule 9 is
        // tuned.
        unAssociatedRules.removeAll(policyAssociatedRules);
        // No update is issued when every removed rule is still tied to a policy or no rows
        // matched.
        if (!unAssociatedRules.isEmpty()) {
            // A fresh criteria is built because updateReportedRules supplies its own joins,
            // including FilterToCustomGroupRel and EventRules, which these columns refer to.
            criteria = new Criteria(Column.getColumn("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"), customGroupIDs.toArray(), 8);
            criteria = criteria.and(new Criteria(Column.getColumn("EventRules", "DATARULE_ID"), unAssociatedRules.toArray(), 8));

            updateReportedRules(criteria, actionType, currentTime, userId, customerID);
        }
    }

    //Updating the violations in CG level with false positive status if false positive rule is added to manage the false positive
    public void tuneFalsePositiveRule(List<Long> customGroupIDs, Long userId, Long ruleID, Long actionType, Long currentTime, Long occurrenceCount, List<Long> sourceType, Long customerID) throws DataAccessException {
        // Every update from this method is limited to violations reached through the given custom
        // groups.
        Criteria criteria = new Criteria(Column.getColumn("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"), customGroupIDs.toArray(), 8);
        // With a ruleID, a single rule is targeted. Without one, rows are chosen by
        // EventRules.SOURCE_TYPE, so sourceType must then be non-null for toArray to work.
        if (ruleID != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("EventRules", "DATARULE_ID"), ruleID, 0));

            // actionType.equals is called here, so actionType must be non-null whenever ruleID is
            // given. The occurrence filter applies only to RULE_TUNED actions that come with a
            // count.
            if (actionType.equals(DlpFalsePositiveConstants.RULE_TUNED) && occurrenceCount != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("EventRules", "NO_OF_OCCURRENCES"), occurrenceCount, 6));
            }
        } else {
            criteria = criteria.and(new Criteria(Column.getColumn("EventRules", "SOURCE_TYPE"), sourceType.toArray(), 8));
        }
        updateReportedRules(criteria, actionType, currentTime, userId, customerID);
    }

    //Updating the violations to false positive if Policy Gets Dissociated from CG
    public void ignoreFPRulesOnPolicyCGDelete(Long policyId, Long[] resourceIDs, Long userID) throws DataAccessException {
        // Callers must pass a policyId or a non-empty resourceIDs array; otherwise criteria stays
        // null when it is handed to updateReportedRules, which calls and() on it.
        Criteria criteria = null;

        // policyId takes precedence, so resourceIDs is ignored whenever both are supplied.
        if (policyId != null) {
            criteria = new Criteria(Column.getColumn("ResourcePolicy", "POLICY_ID"), policyId, 0);
        } else if(resourceIDs != null && resourceIDs.length > 0) {
            criteria = new Criteria(Column.getColumn("ResourcePolicy", "RESOURCE_ID"), resourceIDs, 8);
        }
        // Unlike the other tuning methods, the time and customer ID are taken here (current clock
        // and CustomerInfoUtil) rather than passed in.
        updateReportedRules(criteria, DlpFalsePositiveConstants.POLICY_OR_RESOURCE_REMOVED, System.currentTimeMillis(), userID, CustomerInfoUtil.getInstance().getCustomerId());
    }

    //Updating the violations in the table with the action from the context menu
    public void updateReportedRules(Criteria criteria, Long actionType, Long currentTime, Long userId, Long customerID) throws DataAccessException {
        // A single joined update, so a caller's criteria may refer to any table joined below:
        // EventRules, ResourcePolicy, FilterToCustomGroupRel or Resource.
        UpdateQuery updateQuery = new UpdateQueryImpl("ResFPDataClassification");
        updateQuery.addJoin(new Join("ResFPDataClassification", "EventRules", new String[]{"EVENT_RULE_ID"}, new String[]{"EVENT_RULE_ID"}, 2));
        updateQuery.addJoin(new Join("EventRules", "EventFiles", new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, 2));
        updateQuery.addJoin(new Join("EventFiles", "ResFileAudit", new String[]{"FILE_AUDIT_ID"}, new String[]{"FILE_AUDIT_ID"}, 2));
        updateQuery.addJoin(new Join("ResFileAudit", "ResourcePolicy", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
        updateQuery.addJoin(new Join("ResourcePolicy", "CFGDataToPolicy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 2));
        updateQuery.addJoin(new Join("CFGDataToPolicy", "CfgDataToCollection", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 2));
        updateQuery.addJoin(new Join("CfgDataToCollection", "FilterToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2));
        // The FilterToCustomGroupRel join is what lets callers filter on GROUP_RESOURCE_ID.
        updateQuery.addJoin(new Join("FilterToCollection", "FilterToCustomGroupRel", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 2));
        updateQuery.addJoin(new Join("ResFileAudit", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
        // The customer scope and false-positive filter are always ANDed onto the caller's
        // criteria, so criteria must not be null. Rows that fail FalsePositiveUtil's criterion are
        // left untouched, whatever the caller passes.
        criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0));
        criteria = criteria.and(new FalsePositiveUtil().getFalsePositiveCriteria("ResFPDataClassification"));

        updateQuery.setCriteria(criteria);
        // The same three columns are written on every matched row: the action, when it was taken
        // and which user took it.
        updateQuery.setUpdateColumn("OVERRIDE_TYPE", actionType);
        updateQuery.setUpdateColumn("LAST_UPDATED_TIME", currentTime);
        updateQuery.setUpdateColumn("HANDLED_BY", userId);
        // Runs as one update statement through SyMUtil's persistence, with no per-row read.
        SyMUtil.getPersistence().update(updateQuery);
    }

    //Returns the selectQuery to find the false positives in the data classification
    public SelectQuery getDataClassFalsePositiveSQ(Long customerID, List<Long> customGroupIDs){
        // The query returned has criteria and joins but no select columns; each caller adds the
        // columns it needs.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ResFPDataClassification"));

        selectQuery.addJoin(new Join("ResFPDataClassification", "EventRules", new String[]{"EVENT_RULE_ID"}, new String[]{"EVENT_RULE_ID"}, 2)); // NO I18N
        selectQuery.addJoin(new Join("EventRules", "EventFiles", new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, 2));
        selectQuery.addJoin(new Join("EventFiles", "ResFileAudit", new String[]{"FILE_AUDIT_ID"}, new String[]{"FILE_AUDIT_ID"}, 2));

        // The customer filter is used twice, in the Resource join condition and in the WHERE
        // criteria built below.
        Criteria joinCriteria = new Criteria(Column.getColumn("ResFileAudit", "RESOURCE_ID"), Column.getColumn("Resource", "RESOURCE_ID"), 0);
        Criteria cxIdCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0);
        selectQuery.addJoin(new Join("ResFileAudit", "Resource", joinCriteria.and(cxIdCriteria), 2));

        // The base filter is FalsePositiveUtil's criterion for ResFPDataClassification plus the
        // customer ID. Callers extend it through getCriteria.
        Criteria criteria = new FalsePositiveUtil().getFalsePositiveCriteria("ResFPDataClassification").and(cxIdCriteria);

        // A null or empty group list adds no group restriction, so every false positive of the
        // customer is covered.
        if (customGroupIDs != null && customGroupIDs.size() > 0) {
            // DlpCommonUtil returns the query to use from here on, so the result is reassigned
            // before the criteria are set.
            selectQuery = new DlpCommonUtil().getAssociatedCustomGroupResourcesSQ(selectQuery, customGroupIDs.toArray(new Long[customGroupIDs.size()]));
        }
        selectQuery.setCriteria(criteria);
        return selectQuery;
    }

    /**
     * Builds, but does not run, the detail query for one custom group's false positives. It adds
     * email fields, an optional rule or source-type filter and, when no rule is given, the rule
     * name. Rows are sorted by event time.
     */
    public SelectQuery getFPReportedResourcesDO(Long customGroupID, Long dataRuleID, List<Long> sourceTypes, Long customerID) throws Exception{
        // The single group is wrapped in a list to reuse the shared base query.
        SelectQuery selectQuery = getDataClassFalsePositiveSQ(customerID, Collections.singletonList(customGroupID));
        // EmailDLP is joined on EMAIL_DETAIL_ID so that the sender, recipient and subject columns
        // below can be selected.
        selectQuery.addJoin(new Join("EventFiles", "EmailDLP", new String[]{"EMAIL_DETAIL_ID"}, new String[]{"EMAIL_DETAIL_ID"}, 1));
        Criteria criteria = selectQuery.getCriteria().and(new FalsePositiveUtil().getFalsePositiveCriteria("ResFPDataClassification"));

        // A given dataRuleID only narrows the rows. When it is null, the rule name is fetched by
        // joining a union of rule tables, so DATARULE_NAME is selected only in that branch.
        if(dataRuleID != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("EventRules", "DATARULE_ID"), dataRuleID, 0));
        }else {
            SelectQuery predefinedRulSQ = new SelectQueryImpl(Table.getTable("DataRules"));
            predefinedRulSQ.addSelectColumn(Column.getColumn("DataRules", "DATARULE_ID"));
            predefinedRulSQ.addSelectColumn(Column.getColumn("DataRules", "DATARULE_NAME"));

            predefinedRulSQ.setCriteria(new Criteria(Column.getColumn("DataRules", "DATASUB_RULE_TYPEID"), 4, 0));
            SelectQuery customRulSQ = new SelectQueryImpl(Table.getTable("CustomDataRules"));

            customRulSQ.addSelectColumn(Column.getColumn("CustomDataRules", "DATARULE_ID"));
            customRulSQ.addSelectColumn(Column.getColumn("CustomDataRules", "DATARULE_NAME"));

            Criteria subRuleTypeCriteria = new Criteria(Column.getColumn("CustomDataRules", "DATASUB_RULE_TYPEID"), 4, 0);
            // Custom rules are limited to the customer, while the predefined DataRules side has no
            // customer filter.
            Criteria cxIdCriteria = new Criteria(Column.getColumn("CustomDataRules", "CUSTOMER_ID"), customerID, 0);

            customRulSQ.setCriteria(subRuleTypeCriteria.and(cxIdCriteria));

            // Combines predefined and custom rules so that a violation can be named whichever
            // table its rule lives in.
            UnionQueryImpl union = new UnionQueryImpl(predefinedRulSQ, customRulSQ, false);

            DerivedTable dataRuleUnion = new DerivedTable("DataRulesUnion", union);
            // The derived union is joined on DATARULE_ID, and its alias is used to select
            // DATARULE_NAME.
            selectQuery.addJoin(new Join(Table.getTable("EventRules"), dataRuleUnion, new String[]{"DATARULE_ID"}, new String[]{"DATARULE_ID"}, 1));
            selectQuery.addSelectColumn(Column.getColumn(dataRuleUnion.getTableAlias(), "DATARULE_NAME"));
        }

        // source type
        if(sourceTypes != null && !sourceTypes.isEmpty()) {
            // A null or empty list leaves every source type in; otherwise EventRules.SOURCE_TYPE
            // is filtered against the list.
            criteria = criteria.and(new Criteria(Column.getColumn("EventRules", "SOURCE_TYPE"), sourceTypes.toArray(), 8));
        }

        // The criteria are set once, after both optional filters, so both take effect together.
        selectQuery.setCriteria(criteria);

        // The column alignment is only for readability; the caller reads these columns from the
        // result.
        selectQuery.addSelectColumn(Column.getColumn("Resource"                , "NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ResFileAudit"            , "EVENT_TIME"));
        selectQuery.addSelectColumn(Column.getColumn("ResFileAudit"            , "BOUNDARY_TYPE"));
        selectQuery.addSelectColumn(Column.getColumn("EventFiles"              , "FILE_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("EventRules"              , "NO_OF_OCCURRENCES"));
        selectQuery.addSelectColumn(Column.getColumn("EventRules"              , "SOURCE_VALUE"));
        selectQuery.addSelectColumn(Column.getColumn("ResFPDataClassification" , "OVERRIDE_TYPE"));
        selectQuery.addSelectColumn(Column.getColumn("EmailDLP"                , "EMAIL_FROM"));
        selectQuery.addSelectColumn(Column.getColumn("EmailDLP"                , "EMAIL_TO"));
        selectQuery.addSelectColumn(Column.getColumn("EmailDLP"                , "EMAIL_CC"));
        selectQuery.addSelectColumn(Column.getColumn("EmailDLP"                , "EMAIL_BCC"));
        selectQuery.addSelectColumn(Column.getColumn("EmailDLP"                , "EMAIL_SUBJECT"));

        // Results are ordered by ResFileAudit.EVENT_TIME before the query is handed back for the
        // caller to run.
        selectQuery.addSortColumn(new SortColumn("ResFileAudit", "EVENT_TIME", false));
        return selectQuery;
    }

    /**
     * Returns one map per content rule of the group, with the rule's id, name, type, sub-rule type
     * and the number of its false-positive events.
     */
    public List<Map<String, Object>> getContentRulesFalsePositives(Long customGroupID, Long customerID) throws Exception{
        List<Map<String, Object>> resultList = new ArrayList<>();
        DataClassificationUtil dataClassificationUtil = new DataClassificationUtil();
        // Only rules tied to the group count, and content classification is required, so context
        // events are left out here.
        List<Long> rulesListForCG = dataClassificationUtil.getDataRuleForCgAsList(Collections.singletonList(customGroupID));

        SelectQuery falsePositiveSelect = getDataClassFalsePositiveSQ(customerID, Collections.singletonList(customGroupID));

        Criteria eventRuleIDCriteria = new Criteria(Column.getColumn("EventRules", "DATARULE_ID"), rulesListForCG.toArray(), 8);
        Criteria classTypeCriteria = new Criteria(Column.getColumn("EventRules", "CLASSIFICATION_TYPE"), DlpFalsePositiveConstants.CONTENT_CLASS, 0);

        falsePositiveSelect.setCriteria(falsePositiveSelect.getCriteria().and(eventRuleIDCriteria).and(classTypeCriteria));

        // The alias COUNT is the name the result loop reads below.
        Column countColumn = Column.getColumn("EventRules", "EVENT_RULE_ID").count();
        countColumn.setColumnAlias("COUNT");

        falsePositiveSelect.addSelectColumn(countColumn);

        Column ruleColumn = Column.getColumn("EventRules", "DATARULE_ID");

        falsePositiveSelect.addSelectColumn(ruleColumn);

        // Grouping by DATARULE_ID gives one row per rule. For example, three matching EventRules
        // rows for rule 12 yield COUNT 3 and DATARULE_ID 12.
        List<Column> groupBy = new ArrayList<>();
        groupBy.add(ruleColumn);
        GroupByClause groupByClause = new GroupByClause(groupBy);
        falsePositiveSelect.setGroupByClause(groupByClause);

        // The grouped counts are wrapped as a derived table so they can be joined to rule names.
        DerivedTable falsePositiveTable = new DerivedTable("falsePositiveTable", falsePositiveSelect);

        // The union is built for this customer only, with null as the first argument.
        DerivedTable dataRulesUnionTable = dataClassificationUtil.getDataRulesUnion(null, Collections.singletonList(customerID));

        SelectQuery selectQuery = new SelectQueryImpl(falsePositiveTable);

        // Each count row is joined to its rule's name, type and sub-rule type on DATARULE_ID.
        selectQuery.addJoin(new Join(falsePositiveTable, dataRulesUnionTable, new String[]{"DATARULE_ID"}, new String[]{"DATARULE_ID"}, 1));

        selectQuery.addSelectColumn(Column.getColumn("falsePositiveTable", "*"));
        selectQuery.addSelectColumn(Column.getColumn(dataRulesUnionTable.getTableAlias(), "DATARULE_ID"));
        selectQuery.addSelectColumn(Column.getColumn(dataRulesUnionTable.getTableAlias(), "DATARULE_NAME"));
        selectQuery.addSelectColumn(Column.getColumn(dataRulesUnionTable.getTableAlias(), "RULE_TYPE"));
        selectQuery.addSelectColumn(Column.getColumn(dataRulesUnionTable.getTableAlias(), "DATASUB_RULE_TYPEID"));

        // File extension rules are left out of the content rule list
        Criteria fileExtensionTypeCriteria = new Criteria(Column.getColumn(dataRulesUnionTable.getTableAlias(), "DATASUB_RULE_TYPEID"), 4, 1);

        // This is the only criterion on the outer query; the customer, group and classification
        // filters live inside the derived table.
        selectQuery.setCriteria(fileExtensionTypeCriteria);

        try {
            DMDataSetWrapper dataSet = DMDataSetWrapper.executeQuery(selectQuery); //No I18N
            while (dataSet.next()) {
                // Each result row becomes a new map whose keys are the names that callers read.
                Map<String, Object> map = new HashMap<>();
                map.put("ruleId", dataSet.getValue("DATARULE_ID"));
                map.put("name", dataSet.getValue("DATARULE_NAME"));
                map.put("type", dataSet.getValue("RULE_TYPE"));
                map.put("subRuleType", dataSet.getValue("DATASUB_RULE_TYPEID"));
                map.put("count", dataSet.getValue("COUNT"));
                resultList.add(map);
            }
        }
        catch (QueryConstructionException | SQLException sqe)
        {
            // The error is logged and rethrown; on a failure, no partly filled list is returned.
            logger.log(Level.SEVERE, "class : "+sourceClass+" , method : getContentRulesFalsePositives ::",sqe);
            throw sqe;
        }

        // The list is empty when the group has no matching false positives.
        return resultList;
    }

    /**
     * Counts context-classification false positives for one group and adds them up under display
     * labels that merge related source types.
     */
    public Map<String, Object> getContextRulesFalsePositives(Long customGroupID, Long customerID) throws Exception{
        Map<String, Object> map = new HashMap<>();
        SelectQuery selectQuery = getDataClassFalsePositiveSQ(customerID, Collections.singletonList(customGroupID));
        List<Long> rulesList = new DataClassificationUtil().getDataRuleForCgAsList(Collections.singletonList(customGroupID));

        Criteria contextTypeCriteria = new Criteria(Column.getColumn("EventRules", "CLASSIFICATION_TYPE"), DlpFalsePositiveConstants.CONTEXT_CLASS, 0);
        // Rows with no DATARULE_ID pass, as do rows whose rule belongs to the group.
        Criteria contextRuleCriteria = new Criteria(Column.getColumn("EventRules", "DATARULE_ID"), null, 0);
        Criteria groupRuleCriteria = new Criteria(Column.getColumn("EventRules", "DATARULE_ID"), rulesList.toArray(), 8);
        Criteria dataRuleCriteria = contextRuleCriteria.or(groupRuleCriteria);

        selectQuery.setCriteria(selectQuery.getCriteria().and(contextTypeCriteria).and(dataRuleCriteria));

        // The same column is both selected and grouped, so each result row is one SOURCE_TYPE with
        // its COUNT.
        Column sourceTypeColumn = Column.getColumn("EventRules", "SOURCE_TYPE");

        selectQuery.addSelectColumn(sourceTypeColumn);

        Column countColumn = Column.getColumn("EventRules", "SOURCE_TYPE").count();
        countColumn.setColumnAlias("COUNT");

        selectQuery.addSelectColumn(countColumn);

        List<Column> groupBy = new ArrayList<>();
        groupBy.add(sourceTypeColumn);
        GroupByClause groupByClause = new GroupByClause(groupBy);
        selectQuery.setGroupByClause(groupByClause);

        // Sum the counts per source category
        RelationalAPI relapi = RelationalAPI.getInstance();
        try (Connection conn = relapi.getConnection();
             DataSet dataSet = relapi.executeQuery(selectQuery, conn)
        ) {
            while (dataSet.next()) {
                // SOURCE_TYPE is read as a Long and compared with constants, so a row with a null
                // source type cannot be matched here.
                Long sourceType = (Long) dataSet.getValue("SOURCE_TYPE");
                // Related source types add into one label. For example, an Outlook application
                // count of 4 and an Outlook clipboard count of 2 give "Email Domains" 6. Source
                // types not listed here are dropped.
                if (sourceType.equals(DlpEventReportConstants.OUTLOOK_APPLICATION_SOURCE) || sourceType.equals(DlpEventReportConstants.OUTLOOK_CLIPBOARD_SOURCE)) {
                    map.put("Email Domains", (map.containsKey("Email Domains") ? (int) map.get("Email Domains") : 0) + (int) dataSet.getValue("COUNT"));
                } else if (sourceType.equals(DlpEventReportConstants.WORK_APPLICATION_SOURCE)) {
                    map.put("Enterprise Apps", (map.containsKey("Enterprise Apps") ? (int) map.get("Enterprise Apps") : 0) + (int) dataSet.getValue("COUNT"));
                } else if (sourceType.equals(DlpEventReportConstants.WORK_DOMAIN_SOURCE) || sourceType.equals(DlpEventReportConstants.WORK_DOMAIN_CLIPBOARD_SOURCE)) {
                    map.put("Work Domains", (map.containsKey("Work Domains") ? (int) map.get("Work Domains") : 0) + (int) dataSet.getValue("COUNT"));
                } else if (sourceType.equals(DlpEventReportConstants.EXTENSION_MATCH)) {
                    map.put("File Extension Rules", (map.containsKey("File Extension Rules") ? (int) map.get("File Extension Rules") : 0) + (int) dataSet.getValue("COUNT"));
                } else if (sourceType.equals(DlpEventReportConstants.PASSWORD_FILE_SOURCE)) {
                    map.put("Password-Protected File", (map.containsKey("Password-Protected File") ? (int) map.get("Password-Protected File") : 0) + (int) dataSet.getValue("COUNT"));
                }
            }
        }
        catch (QueryConstructionException | SQLException sqe)
        {
            logger.log(Level.SEVERE, "class : "+sourceClass+" , method : getContextRulesFalsePositives ::",sqe);
            throw sqe;
        }

        // Only labels with at least one matching row appear; a missing key stands for zero.
        return map;
    }

    /**
     * Sends an e-mail alert for a rule through DCEMailAlertsHandler. The JSON payload carries the
     * rule ID and recipient, and the alert type and module names are fixed.
     */
    public void triggerMailToME(Long ruleID) throws Exception{
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("collectionID", "");
        jsonObj.put("Email", "support@vendor.example");
        jsonObj.put("ruleID", ruleID);

        DCEMailAlertsHandler.getInstance().sendEMailAlerts("dlp-false-positive-report", "dlp", jsonObj);
    }

    // Data Classification FP count
    public Integer getDataClassFPCount(Long customGroupID) throws Exception {
        // Counts a custom group's data classification false positives across its resources,
        // limited to the group's rules or to rows with no rule.
        RelationalAPI relapi = RelationalAPI.getInstance();
        Integer fPDCcount = 0;
        Criteria joinCriteria = null;
        // rulesList is changed in place by add, so getDataRuleForCgAsList must return a mutable
        // list.
        List<Long> rulesList = new DataClassificationUtil().getDataRuleForCgAsList(Collections.singletonList(customGroupID));
        rulesList.add(null);

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ResourcePolicy"));
        // Starting from ResourcePolicy, the helper limits the query to resources associated with
        // the group.
        selectQuery = new DlpCommonUtil().getAssociatedCustomGroupResourcesSQ(selectQuery,customGroupID);
        selectQuery.addJoin(new Join("ResourcePolicy", "ResFileAudit", new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},2));
        selectQuery.addJoin(new Join("ResFileAudit", "EventFiles", new String[]{"FILE_AUDIT_ID"},new String[]{"FILE_AUDIT_ID"},2));
        // The rule filter sits in the EventRules join condition, alongside the FILE_ID match to
        // EventFiles.
        joinCriteria = new Criteria(Column.getColumn("EventRules", "DATARULE_ID"), rulesList.toArray(), 8);
        joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("EventFiles", "FILE_ID"),Column.getColumn("EventRules", "FILE_ID"), 0));
        selectQuery.addJoin(new Join("EventFiles", "EventRules", joinCriteria, 2));
        // ResFPDataClassification joins only when OVERRIDE_TYPE matches
        // DlpFalsePositiveConstants.FALSE_POSITIVE_CRITERIA, which is how false positives are
        // selected here.
        joinCriteria = new Criteria(Column.getColumn("ResFPDataClassification","OVERRIDE_TYPE"), DlpFalsePositiveConstants.FALSE_POSITIVE_CRITERIA, 8);
        joinCriteria=joinCriteria.and(new Criteria(Column.getColumn("EventRules", "EVENT_RULE_ID"), Column.getColumn("ResFPDataClassification", "EVENT_RULE_ID"), 0));
        selectQuery.addJoin(new Join("EventRules","ResFPDataClassification", joinCriteria, 2));
        // The query from DlpCommonUtil's addManageCompCheck replaces the current one before the
        // count column is added.
        selectQuery = new DlpCommonUtil().addManageCompCheck(selectQuery);
        // This counts joined rows, not distinct resources, so one resource with three
        // false-positive rules adds 3.
        Column countColumn = new Column("ResFileAudit","RESOURCE_ID").count();
        selectQuery.addSelectColumn(countColumn);
        try (Connection conn = relapi.getConnection();
             DataSet dataSet = relapi.executeQuery(selectQuery, conn)) {
            // With no GROUP BY, the query returns a single row, and the loop keeps its value.
            while (dataSet.next()) {
                fPDCcount = (Integer) dataSet.getValue(1);
            }
        }
        catch (QueryConstructionException | SQLException sqe)
        {
            logger.log(Level.SEVERE, "class : "+sourceClass+" , method : getDataClassFPCount :: ",sqe);
            throw sqe;
        }
        // Returns 0 when no rows matched, and otherwise the count read from the data set.
        return (fPDCcount > 0 ? fPDCcount : 0);
    }
}
