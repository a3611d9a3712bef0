/*
 * Builds and runs database queries that gather the data for a DLP policy deployment summary:
 * corporate boundaries with their devices, printers, web and email domains; custom group details
 * and member counts; the number of computers a policy is deployed to; data rules; leak prevention
 * settings; and the managed resources of a custom group. Most methods run their query through
 * SyMUtil persistence and return a DataObject. getCGAssociatedBoundariesDO only builds its query
 * and returns it for the caller to run. The two count methods run a COUNT query over a JDBC
 * connection, log any failure and rethrow it. The class keeps no instance state, so its methods
 * can be called in any order.
 */
package com.me.smp.dlp.core.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.dc.server.factory.DCMApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.common.dataprovider.SecurityComputerQueryProvider;
import com.me.smp.dlp.core.constants.DlpConstants;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DlpDeploymentSummaryUtil {

    /**
     * All DLP classes log through this shared logger name; SOURCE_CLASS is placed in each log
     * message with the method name so failures can be traced to their source.
     */
    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
    private static final String SOURCE_CLASS = DlpDeploymentSummaryUtil.class.getName();

    /**
     * Builds the query without running it. Each independent LEFT JOIN from CorporateBoundary
     * multiplies the rows. For example, one boundary with 2 devices, 3 printers, 1 web domain and
     * no email domains gives 2×3×1×1 = 6 rows, and the missing email columns are null. With a null
     * policyID, the query covers every boundary linked to any DLP policy that has a Policy row.
     */
    public SelectQuery getCGAssociatedBoundariesDO(Long policyID) throws Exception {
        SelectQuery sQuery = new SelectQueryImpl(Table.getTable("CorporateBoundary"));
        // The device instance table and its column names are read from DCM metadata at runtime, so
        // the query follows whatever table that API reports. If a key is absent, get returns null
        // and toString throws a NullPointerException before any query is built.
        HashMap dcmTableColumn = DCMApiFactoryProvider.getDCMMetaDataApi().getDCMTableColumn();
        String deviceInstanceTable = dcmTableColumn.get("deviceInstanceTable").toString();
        String deviceInstancePath = dcmTableColumn.get("deviceInstancePath").toString();
        String deviceInstanceID   = dcmTableColumn.get("deviceInstanceID").toString(); 

        Criteria jCriteria = new Criteria(new Column("CorporateBoundary", "BOUNDARY_ID"),
                                          new Column("DLPPolicyDetails", "BOUNDARY_ID"), QueryConstants.EQUAL);
        // The policy filter sits in the INNER JOIN condition, which has the same effect as a WHERE
        // clause here: boundaries not tied to this policy are dropped.
        if(policyID!=null) {
            jCriteria = jCriteria.and(new Criteria(new Column("DLPPolicyDetails", "DLP_POLICY_ID"), policyID, QueryConstants.EQUAL));
        }
        sQuery.addJoin( new Join("CorporateBoundary", "DLPPolicyDetails",jCriteria , Join.INNER_JOIN));
        sQuery.addJoin( new Join("DLPPolicyDetails", "Policy", new String[]{"DLP_POLICY_ID"},new String[]{"POLICY_ID"},Join.INNER_JOIN));
        
        // LEFT JOIN keeps boundaries that have no devices; their device ID and path columns come
        // back null.
        sQuery.addJoin(new Join("CorporateBoundary", "DeviceToBoundaryRel", new String[]{"BOUNDARY_ID"},new String[]{"BOUNDARY_ID"},Join.LEFT_JOIN));
        sQuery.addJoin( new Join("DeviceToBoundaryRel", deviceInstanceTable, new String[]{"DEVICE_INSTANCE_ID"},new String[]{deviceInstanceID},Join.LEFT_JOIN));
        sQuery.addSelectColumn(Column.getColumn(String.valueOf(deviceInstanceTable), String.valueOf(deviceInstanceID)));
        sQuery.addSelectColumn(Column.getColumn(String.valueOf(deviceInstanceTable), String.valueOf(deviceInstancePath)));

        // Printers, web domains and email domains follow the same pattern: a left join to the link
        // table and then to the detail table, so that an empty link still leaves the boundary row
        // in place.
        sQuery.addJoin(new Join("CorporateBoundary", "PrinterToBoundaryRel", new String[]{"BOUNDARY_ID"},new String[]{"BOUNDARY_ID"},Join.LEFT_JOIN));
        sQuery.addJoin( new Join("PrinterToBoundaryRel","DLPNetworkPrinters", new String[]{"PRINTER_ID"},new String[]{"PRINTER_ID"},Join.LEFT_JOIN));
        sQuery.addSelectColumn(Column.getColumn("DLPNetworkPrinters","PRINTER_ID"));
        sQuery.addSelectColumn(Column.getColumn("DLPNetworkPrinters","PRINTER_NAME"));
                
        sQuery.addJoin(new Join("CorporateBoundary", "WebDomainsToBoundaryRel", new String[]{"BOUNDARY_ID"},new String[]{"BOUNDARY_ID"},Join.LEFT_JOIN));
        sQuery.addJoin( new Join("WebDomainsToBoundaryRel","DLPWebDomains", new String[]{"DLP_WEB_DOMAIN_ID"},new String[]{"WEB_DOMAIN_ID"},Join.LEFT_JOIN));
        sQuery.addSelectColumn(Column.getColumn("DLPWebDomains", "WEB_DOMAIN_ID"));
        sQuery.addSelectColumn(Column.getColumn("DLPWebDomains","WEB_DOMAIN_VAL"));
                
        sQuery.addJoin(new Join("CorporateBoundary", "EmailDomainToBoundaryRel", new String[]{"BOUNDARY_ID"},new String[]{"BOUNDARY_ID"},Join.LEFT_JOIN));
        sQuery.addJoin( new Join("EmailDomainToBoundaryRel","DLPEmailDomains", new String[]{"EMAIL_DOMAIN_ID"},new String[]{"EMAIL_DOMAIN_ID"},Join.LEFT_JOIN));
        sQuery.addSelectColumn(Column.getColumn("DLPEmailDomains", "EMAIL_DOMAIN_ID"));
        sQuery.addSelectColumn(Column.getColumn("DLPEmailDomains","EMAIL_DOMAIN"));
        
        return sQuery;
    }

    /**
     * Returns custom groups whose RESOURCE_ID appears in cgResourceIDs and that also have a
     * Resource and a CustomGroup row, because all three joins are inner. Calling this with a null
     * list fails at toArray.
     */
    public DataObject getCustomGroupDetailDO(List<Long> cgResourceIDs) throws DataAccessException {
        SelectQuery cgQuery = new SelectQueryImpl(Table.getTable("CustomGroupExtn"));

        Criteria jCriteria = new Criteria(new Column("CustomGroupExtn", "RESOURCE_ID"), 
                new Column("Resource", "RESOURCE_ID"), QueryConstants.EQUAL);
        jCriteria = jCriteria.and(new Criteria(new Column("CustomGroupExtn", "RESOURCE_ID"), cgResourceIDs.toArray(), QueryConstants.IN));
        cgQuery.addJoin(new Join("CustomGroupExtn", "Resource", jCriteria, Join.INNER_JOIN));
        cgQuery.addJoin(new Join("CustomGroupExtn", "CustomGroup", new String[]{"RESOURCE_ID"}, 
                new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        // The full CustomGroupExtn and Resource rows are selected, so the returned DataObject
        // carries complete rows for those tables, but only the ID and category for CustomGroup.
        cgQuery.addSelectColumn(Column.getColumn("CustomGroupExtn", "*"));
        cgQuery.addSelectColumn(Column.getColumn("Resource", "*"));
        cgQuery.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID"));
        cgQuery.addSelectColumn(Column.getColumn("CustomGroup", "GROUP_CATEGORY"));
        DataObject cgDO = SyMUtil.getPersistence().get(cgQuery);
        return cgDO;
    }

    /**
     * Counts distinct managed computers that a custom group reaches. The path runs from the
     * group's filter to the filter's collections, then to the DLP config data in those
     * collections, the policies built from that data, and finally the resources holding those
     * policies. Only computers whose MANAGED_STATUS equals 61 are kept.
     */
    public Integer getCGMemberCount(Long cgID) throws SQLException, QueryConstructionException {
        String sourceMethod = "getCGMemberCount";
        Integer memeberCount = 0;

        SelectQuery query = new SelectQueryImpl(Table.getTable("FilterToCustomGroupRel"));
        Criteria memCriteria = new Criteria(Column.getColumn("FilterToCustomGroupRel", "FILTER_ID"),
                Column.getColumn("FilterToCollection", "FILTER_ID"), QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"), cgID, QueryConstants.EQUAL));
        query.addJoin(new Join("FilterToCustomGroupRel", "FilterToCollection", memCriteria, Join.INNER_JOIN));
        query.addJoin(new Join("FilterToCollection", "CfgDataToCollection",
                new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("CfgDataToCollection", "CFGDataToPolicy",
                new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));

        // only DLP configuration data
        Criteria confDataCriteria = (new Criteria(Column.getColumn("CfgDataToCollection", "CONFIG_DATA_ID"),
                Column.getColumn("ConfigData", "CONFIG_DATA_ID"), QueryConstants.EQUAL))
                .and(Column.getColumn("ConfigData", "CONFIG_ID"), Integer.valueOf(DlpConstants.DLP), QueryConstants.EQUAL);
        // Without the CONFIG_ID condition, collections holding non-DLP configurations would also
        // add their computers to the count.
        query.addJoin(new Join("CfgDataToCollection", "ConfigData", confDataCriteria, Join.INNER_JOIN));
        query.addJoin(new Join("CFGDataToPolicy", "ResourcePolicy",
                new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.INNER_JOIN));
        // only managed computers
        Criteria managedCompCriteria = (new Criteria(Column.getColumn("ResourcePolicy", "RESOURCE_ID"),
                Column.getColumn("ManagedComputer", "RESOURCE_ID"), QueryConstants.EQUAL))
                .and(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), QueryConstants.EQUAL);
        query.addJoin(new Join("ResourcePolicy", "ManagedComputer", managedCompCriteria, Join.INNER_JOIN));
        // The query is handed to SecurityComputerQueryProvider together with the DLP platform
        // constant, and the query it returns is the one that runs. Any extra platform restriction
        // therefore comes from that provider.
        query = SecurityComputerQueryProvider.getSecurityManagedComputerQuery(query, DlpConstants.DLP_SUPPORTED_PLATFORM);

        // This counts distinct ManagedComputer resources. A computer reached through more than
        // one collection or policy row is counted once.
        Column countColumn = new Column("ManagedComputer", "RESOURCE_ID").distinct().count();
        countColumn.setColumnAlias("COUNT");
        query.addSelectColumn(countColumn);

        RelationalAPI relapi = RelationalAPI.getInstance();
        try (Connection conn = relapi.getConnection();
                DataSet dataset = relapi.executeQuery(query, conn);) {

            // The loop keeps the value from the last row read. When no row comes back,
            // memeberCount keeps its initial 0.
            if (dataset != null) {
                while (dataset.next()) {
                    memeberCount = (Integer) dataset.getValue("COUNT");
                }
            }
        } catch(QueryConstructionException | SQLException exception){
        	LOGGER.log(Level.SEVERE, " {0} {1} Exception :: {2}", 
    				new Object[] { SOURCE_CLASS, sourceMethod, exception });
        	throw exception;
        }
        // A null COUNT value is turned into 0, so callers always get a non-null Integer.
        if (memeberCount == null || memeberCount == 0) {
            return 0;
        }
        return memeberCount;
    }

    /**
     * Counts ResourcePolicy rows for one policy that have STATUS_ID 6. Unlike getCGMemberCount,
     * the count is not distinct: rows R1, R1, R2 would give 3.
     */
    public Integer getPolicyDeployedCompCount(Long policyID) throws QueryConstructionException, SQLException {
    	String sourceMethod = "getPolicyDeployedCompCount";
        Integer compCount = 0;

        SelectQuery query = new SelectQueryImpl(Table.getTable("Policy"));

        Criteria plicyCriteria = (new Criteria(Column.getColumn("Policy", "POLICY_ID"),
                Column.getColumn("ResourcePolicy", "POLICY_ID"), QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("Policy", "POLICY_ID"), policyID, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("ResourcePolicy", "STATUS_ID"), Integer.valueOf(6), QueryConstants.EQUAL));
        query.addJoin(new Join("Policy", "ResourcePolicy", plicyCriteria, Join.INNER_JOIN));

        Column countColumn = new Column("ResourcePolicy", "RESOURCE_ID").count();
        countColumn.setColumnAlias("COUNT");
        query.addSelectColumn(countColumn);

        RelationalAPI relapi = RelationalAPI.getInstance();
        try (Connection conn = relapi.getConnection();
                DataSet dataset = relapi.executeQuery(query, conn);) {

            if (dataset != null) {
                while (dataset.next()) {
                    compCount = (Integer) dataset.getValue("COUNT");
                }
            }
        } catch(QueryConstructionException | SQLException exception){
        	LOGGER.log(Level.SEVERE, " {0} {1} Exception :: {2}", 
    				new Object[] { SOURCE_CLASS, sourceMethod, exception });
        	throw exception;
        }
        // Both branches return the same value for non-null counts; the check only guards against a
        // null result and returns 0 in that case.
        if (compCount == null || compCount == 0) {
            return 0;
        } else {
            return compCount;
        }

    }

    /**
     * Fetches the data classification behind each listed DLP policy. The path runs from policy to
     * data group, to rule links, and then through two parallel branches: built-in rules with their
     * categories and custom rules with their custom categories. Inner joins drop any policy
     * without a data group or any data group without rule links. Left joins keep a link row even
     * when its rule ID matches only one branch, leaving the other branch's columns null.
     */
    public DataObject getDataRuleDetails(List<Long> dlpPolicyIDs) throws DataAccessException {

        SelectQuery dlpPolicyQuery = new SelectQueryImpl(Table.getTable("DLPPolicyDetails"));

        Criteria criteria1 = new Criteria(Column.getColumn("DLPPolicyDetails", "DLP_POLICY_ID"), 
                Column.getColumn("DLPPolicyToClassificationRel", "DLP_POLICY_ID"), QueryConstants.EQUAL);
            
          
            // This IN filter is used both in the first join condition and as the query's WHERE
            // criteria. A null list fails at toArray.
            Criteria criteria2 = new Criteria(Column.getColumn("DLPPolicyDetails", "DLP_POLICY_ID"), dlpPolicyIDs.toArray(), QueryConstants.IN);
        dlpPolicyQuery.addJoin(new Join("DLPPolicyDetails", "DLPPolicyToClassificationRel",
                criteria1.and(criteria2), Join.INNER_JOIN));
        
        dlpPolicyQuery.addJoin(new Join("DLPPolicyToClassificationRel", "DataGroup",
                new String[]{"DATAGROUP_ID"}, new String[]{"DATAGROUP_ID"}, Join.INNER_JOIN));
        dlpPolicyQuery.addJoin(new Join("DataGroup", "DataGroupToRuleRel",
                new String[]{"DATAGROUP_ID"}, new String[]{"DATAGROUP_ID"}, Join.INNER_JOIN));
        dlpPolicyQuery.addJoin(new Join("DataGroupToRuleRel", "DataRules",
                new String[]{"DATARULE_ID"}, new String[]{"DATARULE_ID"}, Join.LEFT_JOIN));
        dlpPolicyQuery.addJoin(new Join("DataRules", "DataCategoryToRuleRel",
                new String[]{"DATARULE_ID"}, new String[]{"DATARULE_ID"}, Join.LEFT_JOIN));
        dlpPolicyQuery.addJoin(new Join("DataCategoryToRuleRel", "DataCategory",
                new String[]{"DATACATEGORY_ID"}, new String[]{"DATACATEGORY_ID"}, Join.LEFT_JOIN));
        dlpPolicyQuery.addJoin(new Join("DataGroupToRuleRel", "CustomDataRules",
                new String[]{"DATARULE_ID"}, new String[]{"DATARULE_ID"}, Join.LEFT_JOIN));
        dlpPolicyQuery.addJoin(new Join("CustomDataRules", "CustomDataCategoryToRuleRel",
                new String[]{"DATARULE_ID"}, new String[]{"DATARULE_ID"}, Join.LEFT_JOIN));
        dlpPolicyQuery.addJoin(new Join("CustomDataCategoryToRuleRel", "CustomDataCategory",
                new String[]{"DATACATEGORY_ID"}, new String[]{"DATACATEGORY_ID"}, Join.LEFT_JOIN));
        
        // Full link-table rows are selected so the DataObject keeps the relations between groups,
        // rules and categories alongside the rule and category names.
        dlpPolicyQuery.addSelectColumn(Column.getColumn("DataGroupToRuleRel", "*"));
        dlpPolicyQuery.addSelectColumn(Column.getColumn("DataCategory", "DATACATEGORY_ID"));
        dlpPolicyQuery.addSelectColumn(Column.getColumn("DataCategory", "DATACATEGORY_NAME"));
        dlpPolicyQuery.addSelectColumn(Column.getColumn("DataCategoryToRuleRel", "*"));
        dlpPolicyQuery.addSelectColumn(Column.getColumn("DataRules", "DATARULE_ID"));
        dlpPolicyQuery.addSelectColumn(Column.getColumn("DataRules", "DATARULE_NAME"));
        dlpPolicyQuery.addSelectColumn(Column.getColumn("CustomDataCategory", "DATACATEGORY_ID"));
        dlpPolicyQuery.addSelectColumn(Column.getColumn("CustomDataCategory", "DATACATEGORY_NAME"));
        dlpPolicyQuery.addSelectColumn(Column.getColumn("CustomDataCategoryToRuleRel", "*"));
        dlpPolicyQuery.addSelectColumn(Column.getColumn("CustomDataRules", "DATARULE_ID"));
        dlpPolicyQuery.addSelectColumn(Column.getColumn("CustomDataRules", "DATARULE_NAME"));
        dlpPolicyQuery.addSelectColumn(Column.getColumn("DLPPolicyDetails", "DLP_POLICY_ID"));
        // The policy's own flags are selected so one fetch returns both the rules and the
        // restriction settings for each policy.
        dlpPolicyQuery.addSelectColumn(Column.getColumn("DLPPolicyDetails", "AUTO_CLASSIFY"));
        dlpPolicyQuery.addSelectColumn(Column.getColumn("DLPPolicyDetails", "AUTO_OVERRIDE"));
        dlpPolicyQuery.addSelectColumn(Column.getColumn("DLPPolicyDetails", "MAIL_NOTIFY"));
        dlpPolicyQuery.addSelectColumn(Column.getColumn("DLPPolicyDetails", "PREVIEW_PANE_RESTRICTION"));
        dlpPolicyQuery.addSelectColumn(Column.getColumn("DLPPolicyDetails", "GUEST_BROWSER_RESTRICTION"));
        dlpPolicyQuery.addSelectColumn(Column.getColumn("DLPPolicyDetails", "INCOGNITO_BROWSER_RESTRICTION"));
        dlpPolicyQuery.addSelectColumn(Column.getColumn("DLPPolicyDetails", "CLIPBOARD_RESTRICTION"));
        dlpPolicyQuery.addSelectColumn(Column.getColumn("DLPPolicyDetails", "PASSWORD_FILE_RESTRICTION"));
        dlpPolicyQuery.setCriteria(criteria2);

        DataObject ruleDO = SyMUtil.getPersistence().get(dlpPolicyQuery);

        return ruleDO;
    }
    
    /**
     * Returns the corporate boundary, the policy's modification time and the leak prevention
     * settings for each listed DLP policy. The policy filter is placed in the inner join to
     * Policy, so only IDs that exist in both DLPPolicyDetails and Policy come back.
     */
    public DataObject getCorpBoundaryLeakPreventionDO(List<Long> dlpPolicyIDs) throws DataAccessException {
        SelectQuery corpBoundaryQuery = new SelectQueryImpl(Table.getTable("CorporateBoundary"));
        
        corpBoundaryQuery.addJoin(new Join("CorporateBoundary", "DLPPolicyDetails", new Criteria(new Column("CorporateBoundary", "BOUNDARY_ID"), new Column("DLPPolicyDetails", "BOUNDARY_ID"), QueryConstants.EQUAL), Join.INNER_JOIN));

        Criteria dlpPolicyCriteria = new Criteria(new Column("DLPPolicyDetails", "DLP_POLICY_ID"), new Column("Policy", "POLICY_ID"), QueryConstants.EQUAL);
        
        dlpPolicyCriteria = dlpPolicyCriteria.and(new Criteria(new Column("DLPPolicyDetails", "DLP_POLICY_ID"), dlpPolicyIDs.toArray(), QueryConstants.IN));
        
        corpBoundaryQuery.addJoin(new Join("DLPPolicyDetails", "Policy", dlpPolicyCriteria, Join.INNER_JOIN));
        corpBoundaryQuery.addSelectColumn(Column.getColumn("Policy", "POLICY_ID"));
        corpBoundaryQuery.addSelectColumn(Column.getColumn("Policy", "MODIFIED_TIME"));
        corpBoundaryQuery.addSelectColumn(Column.getColumn("CorporateBoundary", "*"));
        // LEFT JOIN keeps policies that have no LeakPrevention row; those rows simply lack
        // LeakPrevention values in the DataObject.
        corpBoundaryQuery.addJoin(new Join("DLPPolicyDetails", "LeakPrevention", new Criteria(new Column("DLPPolicyDetails", "PREVENTION_ID"), new Column("LeakPrevention", "PREVENTION_ID"), QueryConstants.EQUAL), Join.LEFT_JOIN));
        corpBoundaryQuery.addSelectColumn(Column.getColumn("LeakPrevention", "*"));

        DataObject whitelistsDO = SyMUtil.getPersistence().get(corpBoundaryQuery);
        return whitelistsDO;
    }

    /**
     * Starts from the query built by DlpCommonUtil.getCorpBoundToCGFilterQuery. This method needs
     * that query to already include FilterToCustomGroupRel, because the next join attaches to it.
     */
    public DataObject getDLPManagedResourcesDO(Long customGroupRes) throws DataAccessException {        
        SelectQuery managedResourceQuery = new DlpCommonUtil().getCorpBoundToCGFilterQuery();

        managedResourceQuery.addJoin(new Join("FilterToCustomGroupRel", "CustomGroupMemberRel", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"}, Join.INNER_JOIN));
        
        // The group filter is set with setCriteria rather than inside the join. The inner join
        // then limits results to the members of customGroupRes.
        Criteria criteria2 = new Criteria(new Column("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), customGroupRes, QueryConstants.EQUAL );
        managedResourceQuery.setCriteria(criteria2);
        managedResourceQuery.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "*"));

        DataObject corpBoundaryDO = SyMUtil.getPersistence().get(managedResourceQuery);

        return corpBoundaryDO;
    }
}
