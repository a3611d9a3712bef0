/*
 * Builds the subqueries (derived tables) and select queries that the DLP web client uses for its
 * counts. These cover members per policy, data groups per policy, custom groups per boundary item
 * or per rule, and false-positive counts per policy, custom group, rule or boundary value. Each
 * public method returns a new DerivedTable or SelectQuery, which callers join into their own query
 * by the table's alias and its grouped key column. Several methods get the login ID from the auth
 * API and pass the query through RBCAQueryProvider with it. The false-positive counters share
 * getPolicyRuleDerivedTable, and getNetworkRules and getDGFP combine derived tables from this
 * class and from DataClassificationUtil.
 */
package com.me.smp.dlp.core.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.common.dataprovider.RBCAQueryProvider;
import com.me.smp.common.dataprovider.SecurityComputerQueryProvider;
import com.me.smp.dlp.core.constants.DlpConstants;
import com.me.smp.dlp.core.constants.DlpFalsePositiveConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Holds no state that any method reads or writes, so every call builds fresh query objects.
 * Creating a new instance for each use, as this class does with its own helpers, is therefore
 * harmless.
 */
public class DlpWebClientUtil
{
    private static final String SOURCE_CLASS = DlpWebClientUtil.class.getName();
    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");

    /**
     * Gives one row per ResourcePolicy.POLICY_ID, with COUNT holding the number of distinct
     * RESOURCE_IDs. Example: rows (policy 5, resource 10), (5, 10) and (5, 11) give COUNT 2,
     * because distinct keeps the repeated resource 10 from being counted twice. Callers must refer
     * to the result by the alias "cGMemberCount".
     */
    public DerivedTable getCGMemberCountTable() throws Exception
    {
    	String derivedTableName = "cGMemberCount";
    	SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ResourcePolicy"));
    	Column countColumn = new Column("ResourcePolicy", "RESOURCE_ID").distinct().count();
    	Column policyIdColumn = new Column("ResourcePolicy", "POLICY_ID");
    	countColumn.setColumnAlias("COUNT");
    	selectQuery.addSelectColumn(countColumn);
    	selectQuery.addSelectColumn(policyIdColumn);
    	List grpByList = new ArrayList();
    	grpByList.add(policyIdColumn);
    	GroupByClause grpBY = new GroupByClause(grpByList);
    	selectQuery.setGroupByClause(grpBY);
    	DerivedTable derivedTable = new DerivedTable(derivedTableName,selectQuery);
        return derivedTable;
	}
	
	/**
	 * Has the same shape as getCGMemberCountTable, but keeps only the rows that pass the STATUS_ID
	 * filter, and the count has no distinct. Example: the same rows (5, 10), (5, 10) and (5, 11),
	 * all passing the filter, give COUNT 3 here.
	 */
	public DerivedTable getPolicyAppliedMemberCountTable()
	{
	String derivedTableName = "PolicyAppliedMemberCount";
	SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ResourcePolicy"));
	// The filter is applied before grouping, so a policy with no matching rows gets no row at all
	// rather than a zero. A caller joining on POLICY_ID must allow for that missing row.
	Criteria criteria = new Criteria(Column.getColumn("ResourcePolicy", "STATUS_ID"),Integer.valueOf(6),0);
	selectQuery.setCriteria(criteria);
	Column countColumn = new Column("ResourcePolicy", "RESOURCE_ID").count();
	Column joinColumn = new Column("ResourcePolicy", "POLICY_ID");
	countColumn.setColumnAlias("COUNT");
	selectQuery.addSelectColumn(countColumn);
	selectQuery.addSelectColumn(joinColumn);
	List grpByList = new ArrayList();
	grpByList.add(joinColumn);
	GroupByClause grpBY = new GroupByClause(grpByList);
	selectQuery.setGroupByClause(grpBY);
	DerivedTable derivedTable = new DerivedTable(derivedTableName, selectQuery);
	return derivedTable;
	}
/**
 * Lists the resources reached by DLP policies through their custom-group filters. Grouping on
 * RESOURCE_ID alone makes each resource appear once, however many policies or groups lead to it,
 * so the table acts as a distinct resource list aliased "DlpManagedCompTable".
 */
public DerivedTable getDlpManagedComputers() throws Exception
	{
	Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
	SelectQuery selectQuery = new DlpCommonUtil().getDlpPolicyToCGFilterQuery();
	// Links each policy from the filter query to its ResourcePolicy rows on POLICY_ID. This join
	// supplies the RESOURCE_ID column that is selected and grouped below.
	selectQuery.addJoin(new Join("Policy", "ResourcePolicy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 2));
	
	Column memberResourceCol = new Column("ResourcePolicy","RESOURCE_ID");
	selectQuery.addSelectColumn(memberResourceCol);
	// The login-based provider gets the query after its select column is added but before the
	// group-by is set. The returned query replaces the local reference, so every later step works
	// on it.
	selectQuery = RBCAQueryProvider.getRBCGQueryUsingCG(selectQuery, loginId);
	List grpByList = new ArrayList();
	grpByList.add(memberResourceCol);
	GroupByClause grpBY = new GroupByClause(grpByList);
	selectQuery.setGroupByClause(grpBY);
	DerivedTable derivedTable = new DerivedTable("DlpManagedCompTable", selectQuery);
	return derivedTable;
	}
	
	/**
	 * Counts DATAGROUP_ID rows in DLPPolicyToClassificationRel for each DLP_POLICY_ID, without
	 * distinct and without any login filter. Example: a policy linked to data groups 1, 2 and 3
	 * gets COUNT 3.
	 */
	public DerivedTable getDerivedDataGroupCount()
    {
    	SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DLPPolicyToClassificationRel"));
    	 Column countColumn = new Column("DLPPolicyToClassificationRel", "DATAGROUP_ID").count();
         countColumn.setColumnAlias("COUNT");
         Column policyIDColumn = new Column("DLPPolicyToClassificationRel", "DLP_POLICY_ID");
         selectQuery.addSelectColumn(countColumn);
         selectQuery.addSelectColumn(policyIDColumn);
         List grpByList = new ArrayList();
         grpByList.add(policyIDColumn);
         GroupByClause grpBY = new GroupByClause(grpByList);
         selectQuery.setGroupByClause(grpBY);
    	DerivedTable countTable = new DerivedTable("DataGroupCountTable", selectQuery);
        return countTable;
    }
	/**
	 * Counts FilterToCustomGroupRel.GROUP_RESOURCE_ID rows, without distinct, for each
	 * DataGroup.DATAGROUP_ID, starting from the data-group-to-custom-group filter query. In this
	 * method the group-by is set before the query is handed to RBCAQueryProvider, which is the
	 * reverse of the order used in the other login-filtered methods.
	 */
	public DerivedTable getDerivedDataGroupAssociatedCGCount() throws Exception
    {

    	Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
    	SelectQuery selectQuery = new DlpCommonUtil().getDataGroupToCGFilterQuery();
    	Column countColumn = new Column("FilterToCustomGroupRel", "GROUP_RESOURCE_ID").count();
        countColumn.setColumnAlias("COUNT");
        selectQuery.addSelectColumn(countColumn);
        List grpByList = new ArrayList();
        Column dataGroupIDColumn = new Column("DataGroup", "DATAGROUP_ID");
        // The alias lets callers read the column from "CustomGroupCountTable" under the plain name
        // DATAGROUP_ID.
        dataGroupIDColumn.setColumnAlias("DATAGROUP_ID");
        selectQuery.addSelectColumn(dataGroupIDColumn);
        grpByList.add(dataGroupIDColumn);
        GroupByClause grpBY = new GroupByClause(grpByList);
        selectQuery.setGroupByClause(grpBY);
        selectQuery = RBCAQueryProvider.getRBCGQueryUsingCG(selectQuery, loginID);
    	DerivedTable countTable = new DerivedTable("CustomGroupCountTable", selectQuery);
        return countTable;
    }    
	
	/**
	 * For the current customer's corporate boundaries, counts the distinct custom groups per
	 * boundary item, with the item type chosen by category. Example: "webDomains" joins
	 * WebDomainsToBoundaryRel and gives one CGCOUNT row per DLP_WEB_DOMAIN_ID. "usbPrinters" and
	 * "devices" share the device relation and both group by DEVICE_INSTANCE_ID. The result is
	 * aliased "cgCountTable".
	 */
	public DerivedTable getGCcountForCorpBoundaryCategory(String category) throws Exception
	{
	Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
	Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
	SelectQuery selectQuery = new DlpCommonUtil().getCorpBoundToCGFilterQuery();
	// Limits the boundaries to those whose CUSTOMER_ID is compared against the customer ID
	// returned by CustomerInfoUtil.
	selectQuery.setCriteria(new Criteria(Column.getColumn("CorporateBoundary", "CUSTOMER_ID"),customerID, 0));
	// Distinct counts each custom group once per item. Example: domain D sits in boundaries B1 and
	// B2, and both are assigned to group G, so D gets CGCOUNT 1, not 2.
	Column countColumn = new Column("FilterToCustomGroupRel", "GROUP_RESOURCE_ID").distinct().count();
	countColumn.setColumnAlias("CGCOUNT");
	Column joinColumn = null;
	// Calls equals on category itself, so a null category throws NullPointerException before any
	// join is added.
	if(category.equals("emailDomains"))
	{
	selectQuery.addJoin(new Join("CorporateBoundary", "EmailDomainToBoundaryRel", new String[]{"BOUNDARY_ID"}, new String[]{"BOUNDARY_ID"}, 2));
	joinColumn = new Column("EmailDomainToBoundaryRel", "EMAIL_DOMAIN_ID");
	}
	else if(category.equals("webDomains"))
	{
	selectQuery.addJoin(new Join("CorporateBoundary", "WebDomainsToBoundaryRel", new String[]{"BOUNDARY_ID"}, new String[]{"BOUNDARY_ID"}, 2));
	joinColumn = new Column("WebDomainsToBoundaryRel", "DLP_WEB_DOMAIN_ID");
	}
	else if(category.equals("products"))
	{
	// Products need two extra hops, from boundary to product-vendor pair and then to product.
	// Grouping on ACPProductDetails.PRODUCT_ID merges all vendors of the same product into one
	// row.
	selectQuery.addJoin(new Join("CorporateBoundary", "ProductsToBoundaryRel", new String[]{"BOUNDARY_ID"}, new String[]{"BOUNDARY_ID"}, 2));
	selectQuery.addJoin(new Join("ProductsToBoundaryRel", "ACPProductVendorRel", new String[]{"PRODUCT_VENDOR_ID"}, new String[]{"PRODUCT_VENDOR_ID"}, 2));
	selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPProductDetails", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 2));
	joinColumn = new Column("ACPProductDetails", "PRODUCT_ID");
	}
	else if(category.equals("networkPrinters"))
	{
	selectQuery.addJoin(new Join("CorporateBoundary", "PrinterToBoundaryRel", new String[]{"BOUNDARY_ID"}, new String[]{"BOUNDARY_ID"}, 2));
	joinColumn = new Column("PrinterToBoundaryRel", "PRINTER_ID");
	}
	else if(category.equals("usbPrinters") || category.equals("devices"))
	{
	selectQuery.addJoin(new Join("CorporateBoundary", "DeviceToBoundaryRel", new String[]{"BOUNDARY_ID"}, new String[]{"BOUNDARY_ID"}, 2));
	joinColumn = new Column("DeviceToBoundaryRel", "DEVICE_INSTANCE_ID");
	}
	selectQuery.addSelectColumn(countColumn);
	// The item ID column is both selected and grouped, so callers can join this table on that ID.
	selectQuery.addSelectColumn(joinColumn);
	selectQuery = RBCAQueryProvider.getRBCGQueryUsingCG(selectQuery, loginID);
	List grpByList = new ArrayList();
	grpByList.add(joinColumn);
	GroupByClause grpBY = new GroupByClause(grpByList);
	selectQuery.setGroupByClause(grpBY);
	DerivedTable derivedTable = new DerivedTable("cgCountTable", selectQuery);
	return derivedTable;
	}
	
	/**
	 * Counts distinct custom groups per DataGroupToRuleRel.DATARULE_ID, reached through each
	 * rule's data groups. getNetworkRules refers to the alias "ruleCgCountTable" by its literal
	 * name, so the two must stay the same.
	 */
	public DerivedTable getGCcountForRules() throws Exception
	{
	Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
	SelectQuery selectQuery = new DlpCommonUtil().getDataGroupToCGFilterQuery();
	selectQuery.addJoin(new Join("DataGroup", "DataGroupToRuleRel",new String[]{"DATAGROUP_ID"}, new String[]{"DATAGROUP_ID"}, 2));
	Column countColumn = new Column("FilterToCustomGroupRel", "GROUP_RESOURCE_ID").distinct().count();
	countColumn.setColumnAlias("CGCOUNT");
	Column ruleIDColumn = new Column("DataGroupToRuleRel", "DATARULE_ID");
	selectQuery.addSelectColumn(countColumn);
	selectQuery.addSelectColumn(ruleIDColumn);
	selectQuery = RBCAQueryProvider.getRBCGQueryUsingCG(selectQuery, loginID);
	List grpByList = new ArrayList();
	grpByList.add(ruleIDColumn);
	GroupByClause grpBY = new GroupByClause(grpByList);
	selectQuery.setGroupByClause(grpBY);
	DerivedTable derivedTable = new DerivedTable("ruleCgCountTable", selectQuery);
	return derivedTable;
	}
	
	/**
	 * Counts the distinct ResFileAudit.RESOURCE_IDs that carry false-positive overrides. Module 0
	 * follows corporate-boundary overrides and groups by ResFileAudit.BOUNDARY_VALUE. Module 1
	 * follows data-classification overrides and groups by EventRules.DATARULE_ID. getDGFP calls
	 * this with 1 and joins the result on DATARULE_ID.
	 */
	public DerivedTable getResourceCountForFPValue(int module) throws Exception
	{
	Criteria joinCriteria = null;
	Column joinColumn = null;
	SelectQuery selectQuery = null;
	Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
    if(module == 0)
	{
	selectQuery = new SelectQueryImpl(Table.getTable("ResFPCorporateBoundary"));
	// The OVERRIDE_TYPE test against FALSE_POSITIVE_CRITERIA is part of the join condition,
	// together with the FILE_ID match, so only overridden rows enter the join chain.
	joinCriteria = new Criteria(Column.getColumn("ResFPCorporateBoundary", "OVERRIDE_TYPE"),
			 		DlpFalsePositiveConstants.FALSE_POSITIVE_CRITERIA,8).and(new Criteria(Column
			 		.getColumn("ResFPCorporateBoundary", "FILE_ID"),Column.getColumn("EventFiles", "FILE_ID"),0));
	selectQuery.addJoin(new Join("ResFPCorporateBoundary", "EventFiles", joinCriteria, 2));
	selectQuery.addJoin(new Join("EventFiles", "ResFileAudit", new String[]{"FILE_AUDIT_ID"}, new String[]{"FILE_AUDIT_ID"}, 2));
	joinColumn = new Column("ResFileAudit", "BOUNDARY_VALUE");
	}
	else if(module == 1)
	{
	selectQuery = new SelectQueryImpl(Table.getTable("ResFPDataClassification"));
	joinCriteria = new Criteria(Column.getColumn("ResFPDataClassification","OVERRIDE_TYPE"),
			DlpFalsePositiveConstants.FALSE_POSITIVE_CRITERIA,8).and(new Criteria(Column
					.getColumn("ResFPDataClassification","EVENT_RULE_ID"),Column.getColumn("EventRules","EVENT_RULE_ID"),0));
	 
	selectQuery.addJoin(new Join("ResFPDataClassification", "EventRules", joinCriteria, 2));
	selectQuery.addJoin(new Join("EventRules", "EventFiles", new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, 2));
	selectQuery.addJoin(new Join("EventFiles", "ResFileAudit", new String[]{"FILE_AUDIT_ID"}, new String[]{"FILE_AUDIT_ID"}, 2));             	  
	joinColumn = new Column("EventRules", "DATARULE_ID");
	}
	// This method uses getRBCAQueryUsingCG, not the getRBCGQueryUsingCG used elsewhere, and then
	// adds the security-managed-computer filter for DLP_SUPPORTED_PLATFORM. Both return a query
	// that replaces the local one, and both run before the count and group-by are added.
	selectQuery = RBCAQueryProvider.getRBCAQueryUsingCG(selectQuery, loginID);
	selectQuery = SecurityComputerQueryProvider.getSecurityManagedComputerQuery(selectQuery, DlpConstants.DLP_SUPPORTED_PLATFORM);
	// Distinct counts each computer once per group. Example: rule R has overrides on 3 files from
	// computer C1 and 1 file from C2, so R gets RESOURCECOUNT 2.
	Column countColumn = new Column("ResFileAudit", "RESOURCE_ID").distinct().count();
	countColumn.setColumnAlias("RESOURCECOUNT");
	selectQuery.addSelectColumn(countColumn);
	selectQuery.addSelectColumn(joinColumn);
	List grpByList = new ArrayList();
	grpByList.add(joinColumn);
	GroupByClause grpBY = new GroupByClause(grpByList);
	selectQuery.setGroupByClause(grpBY);
	DerivedTable derivedTable = new DerivedTable("fpValueResourceCountTable", selectQuery);
	return derivedTable;
	}
	
	/**
	 * Counts false-positive rows per DLPPolicyDetails.DLP_POLICY_ID as FPCOUNT. It follows each
	 * policy to its resources, their file audits and event files, then to boundary overrides,
	 * event rules, classification overrides and the policy-rule pairs. The rule-level joins use
	 * their own conditions, and the filter below decides which joined rows count.
	 */
	public DerivedTable getFPCountForCG()
	{
	 SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DLPPolicyDetails"));
     selectQuery.addJoin(new Join("DLPPolicyDetails", "ResourcePolicy", new String[]{"DLP_POLICY_ID"}, new String[]{"POLICY_ID"}, 2));
     selectQuery.addJoin(new Join("ResourcePolicy", "ResFileAudit", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"},2));
     selectQuery.addJoin(new Join("ResFileAudit", "EventFiles", new String[]{"FILE_AUDIT_ID"}, new String[]{"FILE_AUDIT_ID"}, 2));
     selectQuery.addJoin(new Join("EventFiles", "ResFPCorporateBoundary", new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, 1));    
     // The event-rule join needs a matching FILE_ID and also a FILE_ID-to-null test on
     // ResFPCorporateBoundary. Both conditions are combined into a single join criteria.
     Criteria fileIdCriteria = new Criteria(Column.getColumn("EventFiles", "FILE_ID"), Column.getColumn("EventRules", "FILE_ID"), 0);
     Criteria cbFpOmitingCriteria = new Criteria(Column.getColumn("ResFPCorporateBoundary", "FILE_ID"), (Object)null, 0);
     Criteria joinCriteria = fileIdCriteria.and(cbFpOmitingCriteria);
	 selectQuery.addJoin(new Join("EventFiles", "EventRules", joinCriteria, 1));
     selectQuery.addJoin(new Join("EventRules", "ResFPDataClassification", new String[]{"EVENT_RULE_ID"}, new String[]{"EVENT_RULE_ID"}, 1));
	 DerivedTable policyRuleRelation = getPolicyRuleDerivedTable();
	 // Links each event rule to its policy-rule pairs on DATARULE_ID. dataRuleCriteria below then
	 // checks that the pair's policy is the row's own policy, by using the derived table's alias.
	 selectQuery.addJoin(new Join(Table.getTable("EventRules"), policyRuleRelation, new String[]{"DATARULE_ID"}, new String[]{"DATARULE_ID"}, 1));
     Criteria cbOverrideTypeCriteria = new Criteria(Column.getColumn("ResFPCorporateBoundary", "OVERRIDE_TYPE"), DlpFalsePositiveConstants.FALSE_POSITIVE_CRITERIA, 8);
     Criteria dgOverrideTypeCriteria = new Criteria(Column.getColumn("ResFPDataClassification", "OVERRIDE_TYPE"), DlpFalsePositiveConstants.FALSE_POSITIVE_CRITERIA, 8);
     Criteria cbCriteria = new Criteria(Column.getColumn("ResFPCorporateBoundary", "FILE_ID"), (Object)null, 1);
     Criteria contextRuleCriteria = new Criteria(Column.getColumn("EventRules", "DATARULE_ID"), (Object)null, 0);
     Criteria dataRuleCriteria = new Criteria(Column.getColumn(policyRuleRelation.getTableAlias(), "DLP_POLICY_ID"), Column.getColumn("DLPPolicyDetails", "DLP_POLICY_ID"), 0);                                                                                                                                                                                
     Criteria overrideTypeCriteria = cbOverrideTypeCriteria.or(dgOverrideTypeCriteria); 
     Criteria ruleCriteria = cbCriteria.or(contextRuleCriteria).or(dataRuleCriteria);
     // The filter reads as (boundary override OR classification override) AND (boundary FILE_ID
     // test OR rule-ID null test OR policy-rule match). The nesting of the and and or calls fixes
     // this grouping.
     Criteria criteria = overrideTypeCriteria.and(ruleCriteria);
     selectQuery.setCriteria(criteria);
     Column policyIdColumn = Column.getColumn("DLPPolicyDetails", "DLP_POLICY_ID");
     // Counts joined rows rather than distinct files. Example: a file that joins to two event
     // rules that both pass the filter adds 2 to its policy's FPCOUNT.
     Column fpCountColumn = policyIdColumn.count();
     fpCountColumn.setColumnAlias("FPCOUNT");
     selectQuery.addSelectColumn(policyIdColumn);
     selectQuery.addSelectColumn(fpCountColumn);
     List<Column> groupBy = new ArrayList<Column>();
     groupBy.add(policyIdColumn);
     selectQuery.setGroupByClause(new GroupByClause(groupBy));
     return new DerivedTable("FPCountTable", selectQuery);
	}
	
	/**
	 * Counts data-classification false-positive audit rows per ResourcePolicy.POLICY_ID as
	 * FPDCCOUNT. The policy-rule table must match both the rule and the policy, so an override
	 * counts for a policy only when one of that policy's data groups contains the overridden rule.
	 */
	public DerivedTable getFPDCCountForCG()
	{
	DerivedTable policyRuleTable = getPolicyRuleDerivedTable();
	SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ResFPDataClassification"));           
	selectQuery.addJoin(new Join("ResFPDataClassification", "EventRules", new String[]{"EVENT_RULE_ID"}, new String[]{"EVENT_RULE_ID"}, 2));
	selectQuery.addJoin(new Join("EventRules", "EventFiles", new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, 2));
	selectQuery.addJoin(new Join("EventFiles", "ResFileAudit", new String[]{"FILE_AUDIT_ID"}, new String[]{"FILE_AUDIT_ID"}, 2));
  	selectQuery.addJoin(new Join("ResFileAudit", "ResourcePolicy", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
	// Rule equality and policy equality go into one join condition, so a rule that belongs to some
	// other policy does not produce a match here.
	Criteria joinCriteria = new Criteria(Column.getColumn("EventRules", "DATARULE_ID"), new Column(policyRuleTable.getTableName(), "DATARULE_ID"), 0);
	joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("ResourcePolicy", "POLICY_ID"), new Column(policyRuleTable.getTableName(), "DLP_POLICY_ID"), 0));
	selectQuery.addJoin(new Join(Table.getTable("EventRules"), policyRuleTable, joinCriteria, 2));
	Criteria criteria = new Criteria(Column.getColumn("ResFPDataClassification", "OVERRIDE_TYPE"), DlpFalsePositiveConstants.FALSE_POSITIVE_CRITERIA, 8);
	selectQuery.setCriteria(criteria);
	Column countColumn = new Column("ResFileAudit", "FILE_AUDIT_ID").count();
	countColumn.setColumnAlias("FPDCCOUNT");
	Column joinColumn = Column.getColumn("ResourcePolicy", "POLICY_ID");
	selectQuery.addSelectColumn(countColumn);
	selectQuery.addSelectColumn(joinColumn);
	List<Column> groupBy = new ArrayList<Column>();
	groupBy.add(joinColumn);
	selectQuery.setGroupByClause(new GroupByClause(groupBy));
	return new DerivedTable("FPDCCountTable", selectQuery);
	}
	
	/**
	 * Counts corporate-boundary false-positive audit rows per ResourcePolicy.POLICY_ID as
	 * FPCBCOUNT, with no policy-rule check. Example: a computer in policies P1 and P2 that has one
	 * overridden file adds 1 to both policies.
	 */
	public DerivedTable getFPCBCountForCG()
	{
	SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ResFPCorporateBoundary"));
	selectQuery.addJoin(new Join("ResFPCorporateBoundary", "EventFiles", new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, 2));
	selectQuery.addJoin(new Join("EventFiles", "ResFileAudit", new String[]{"FILE_AUDIT_ID"}, new String[]{"FILE_AUDIT_ID"}, 2));
	selectQuery.addJoin(new Join("ResFileAudit", "ResourcePolicy", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
	Criteria criteria = new Criteria(Column.getColumn("ResFPCorporateBoundary", "OVERRIDE_TYPE"), DlpFalsePositiveConstants.FALSE_POSITIVE_CRITERIA, 8);
	selectQuery.setCriteria(criteria);
	Column countColumn = new Column("ResFileAudit", "FILE_AUDIT_ID").count();
	countColumn.setColumnAlias("FPCBCOUNT");
	Column joinColumn = Column.getColumn("ResourcePolicy", "POLICY_ID");
	selectQuery.addSelectColumn(countColumn);
	selectQuery.addSelectColumn(joinColumn);
	List<Column> groupBy = new ArrayList<Column>();
	groupBy.add(joinColumn);
	selectQuery.setGroupByClause(new GroupByClause(groupBy));
	return new DerivedTable("FPCBCountTable", selectQuery);
	}
	
	
	/**
	 * Gives each distinct (DATARULE_ID, DLP_POLICY_ID) pair once, by grouping on both columns,
	 * built from the policies' data groups and the groups' rules. getDCFPCountTable refers to its
	 * alias "policyRuleTable" as a literal, so renaming it breaks that method.
	 */
	private  DerivedTable getPolicyRuleDerivedTable()
	{
    SelectQuery subQuery = new SelectQueryImpl(Table.getTable("DLPPolicyToClassificationRel"));            
    subQuery.addJoin(new Join("DLPPolicyToClassificationRel", "DataGroupToRuleRel", new String[]{"DATAGROUP_ID"}, new String[]{"DATAGROUP_ID"}, 2));
    Column ruleIDColumn = new Column("DataGroupToRuleRel", "DATARULE_ID");

    Column policyIDColumn = new Column("DLPPolicyToClassificationRel", "DLP_POLICY_ID");
    subQuery.addSelectColumn(ruleIDColumn);
    subQuery.addSelectColumn(policyIDColumn);
    List grpByList = new ArrayList();
    grpByList.add(ruleIDColumn);
    grpByList.add(policyIDColumn);
    GroupByClause grpBY = new GroupByClause(grpByList);
    subQuery.setGroupByClause(grpBY);
    return new DerivedTable("policyRuleTable", subQuery);
	}
	
	
	/**
	 * Counts boundary false-positive FILE_ID rows per FilterToCustomGroupRel.GROUP_RESOURCE_ID as
	 * FPCB, under the alias "corpBoundaryFPCountTable". The grouping column exists only after
	 * DlpCommonUtil adds the custom-group association, so that call must come before the group-by.
	 */
	public DerivedTable getCBFPCountTable()
    {
    	SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ResFPCorporateBoundary"));
    	Criteria joinCriteria = 
    			new Criteria(Column.getColumn("ResFPCorporateBoundary", "FILE_ID"),Column.getColumn("EventFiles", "FILE_ID"),0).and(new Criteria(Column.getColumn("ResFPCorporateBoundary","OVERRIDE_TYPE"),DlpFalsePositiveConstants.FALSE_POSITIVE_CRITERIA,8));
    	selectQuery.addJoin(new Join("ResFPCorporateBoundary", "EventFiles", joinCriteria, 2));
    	selectQuery.addJoin(new Join("EventFiles", "ResFileAudit", new String[]{"FILE_AUDIT_ID"}, new String[]{"FILE_AUDIT_ID"}, 2));
    	selectQuery.addJoin(new Join("ResFileAudit", "ResourcePolicy", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
    	selectQuery = new DlpCommonUtil().getAssociatedCustomGroupResourcesSQ(selectQuery,null);
    	// Sets the WHERE filter from FalsePositiveUtil for the boundary table, on top of the
    	// override-type test already in the first join.
    	selectQuery.setCriteria(new FalsePositiveUtil().getFalsePositiveCriteria("ResFPCorporateBoundary"));
        Column countColumn = Column.getColumn("ResFPCorporateBoundary", "FILE_ID").count();
        countColumn.setColumnAlias("FPCB");
        selectQuery.addSelectColumn(countColumn);
        Column customGroupColumn = Column.getColumn("FilterToCustomGroupRel", "GROUP_RESOURCE_ID");
        List<Column> groupBy = new ArrayList<Column>();
        groupBy.add(customGroupColumn);
        GroupByClause groupByClause = new GroupByClause(groupBy);
        selectQuery.setGroupByClause(groupByClause);
        selectQuery.addSelectColumn(customGroupColumn);
        return new DerivedTable("corpBoundaryFPCountTable", selectQuery);
    }
	
	/**
	 * Counts data-classification false-positive rows per DLPPolicyDetails.DLP_POLICY_ID as FPDC,
	 * under the alias "dataClassFPCountTable". The same criteria is used in the policy-rule join
	 * and as the WHERE filter.
	 */
	public DerivedTable getDCFPCountTable()
    {
        DerivedTable policyRuleTable = getPolicyRuleDerivedTable();
    	SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ResFPDataClassification"));
    	Criteria joinCriteria =  new Criteria(Column.getColumn("ResFPDataClassification", "OVERRIDE_TYPE"),DlpFalsePositiveConstants.FALSE_POSITIVE_CRITERIA,8).and(new Criteria(Column.getColumn("ResFPDataClassification", "EVENT_RULE_ID"), Column.getColumn("EventRules", "EVENT_RULE_ID"), 0));
    	selectQuery.addJoin(new Join("ResFPDataClassification", "EventRules", joinCriteria, 2));
    	selectQuery.addJoin(new Join("EventRules", "EventFiles", new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, 2));
    	selectQuery.addJoin(new Join("EventFiles", "ResFileAudit", new String[]{"FILE_AUDIT_ID"}, new String[]{"FILE_AUDIT_ID"}, 2));
    	selectQuery.addJoin(new Join("ResFileAudit", "ResourcePolicy", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
    	selectQuery.addJoin(new Join("ResourcePolicy","DLPPolicyDetails", new String[]{"POLICY_ID"}, new String[]{"DLP_POLICY_ID"}, 2));
    	// Refers to the derived table by the literal name "policyRuleTable", which ties this
    	// method to the name set in getPolicyRuleDerivedTable. A row passes if its DATARULE_ID
    	// null test holds or if the pair's policy equals the details' policy.
    	Criteria criteria = new Criteria(Column.getColumn("EventRules", "DATARULE_ID"), (Object)null, 0).or(new Criteria(Column.getColumn("policyRuleTable", "DLP_POLICY_ID"), Column.getColumn("DLPPolicyDetails", "DLP_POLICY_ID"), 0));
    	joinCriteria = new Criteria(Column.getColumn("EventRules", "DATARULE_ID"), Column.getColumn("policyRuleTable", "DATARULE_ID"), 0).and(criteria);
    	selectQuery.addJoin(new Join(Table.getTable("EventRules"), policyRuleTable, joinCriteria, 1));
    	selectQuery.setCriteria(criteria);
        Column countColumn = new Column("DLPPolicyDetails", "DLP_POLICY_ID").count();
        countColumn.setColumnAlias("FPDC");
        Column joinColumn = Column.getColumn("DLPPolicyDetails", "DLP_POLICY_ID");
        selectQuery.addSelectColumn(countColumn);
        selectQuery.addSelectColumn(joinColumn);
        List<Column> groupBy = new ArrayList<Column>();
        groupBy.add(joinColumn);
        selectQuery.setGroupByClause(new GroupByClause(groupBy));
        return new DerivedTable("dataClassFPCountTable", selectQuery);
    }
	
	/**
	 * Builds and returns a new query over the customer's data-rule union instead of extending sQ.
	 * It joins getGCcountForRules on DATARULE_ID and selects each rule name with its CGCOUNT.
	 */
	public SelectQuery getNetworkRules(SelectQuery sQ, Long customerId) throws Exception{
	DerivedTable dataRuleUnion = new DataClassificationUtil().getDataRuleTillDataClassUnion(null,customerId);
	sQ = new SelectQueryImpl(dataRuleUnion);
	sQ.addJoin(new Join(dataRuleUnion,getGCcountForRules(),new String[]{"DATARULE_ID"}, new String[]{"DATARULE_ID"}, 2));
	sQ.addSelectColumn(Column.getColumn(dataRuleUnion.getTableAlias(), "DATARULE_NAME"));
	sQ.addSelectColumn(new Column("ruleCgCountTable", "CGCOUNT","CGCOUNT"));
	return sQ;
	}	
	
	/**
	 * Lists data-classification false-positive rules by DATARULE name, each with the number of
	 * distinct computers from getResourceCountForFPValue(1). A value other than null or "all" is
	 * read as a data-class ID. Example: "12" builds the union for class 12 and filters on
	 * DATACLASS_ID. A non-numeric value such as "x" makes Long.parseLong throw
	 * NumberFormatException.
	 */
	public SelectQuery getDGFP(String ruleClassFilterVal) throws Exception
	{
		SelectQuery sQ = new SelectQueryImpl(Table.getTable("ResFPDataClassification"));
		Criteria joinCriteria = new Criteria(Column.getColumn("ResFPDataClassification","EVENT_RULE_ID"),Column.getColumn("EventRules","EVENT_RULE_ID"),0);
		Criteria fpCriteria = new FalsePositiveUtil().getFalsePositiveCriteria("ResFPDataClassification");
		// The FalsePositiveUtil criteria is merged into the first join's condition, so rules
		// without overrides never enter the query.
		sQ.addJoin(new Join("ResFPDataClassification","EventRules",joinCriteria.and(fpCriteria),2));
		sQ.addJoin(new Join("EventRules", "EventFiles", new String[] {
				"FILE_ID" }, new String[] { "FILE_ID" }, 2));
		sQ.addJoin(new Join("EventFiles", "ResFileAudit", new String[] {
				"FILE_AUDIT_ID" }, new String[] { "FILE_AUDIT_ID" }, 2));
		
		DerivedTable dataRuleUnion = null;
		Criteria criteria = null;
		DataClassificationUtil dataClassificationUtil = new DataClassificationUtil();
		if (ruleClassFilterVal != null && !ruleClassFilterVal.equals("all")) {
			dataRuleUnion = dataClassificationUtil.getDataRuleTillDataClassUnion(
					Long.parseLong(ruleClassFilterVal), null);
			// Compares DATACLASS_ID with the original string, not with the parsed long.
			criteria = new Criteria(Column.getColumn(
					dataRuleUnion.getTableAlias(), "DATACLASS_ID"),
					ruleClassFilterVal, 0);

		} else {
			dataRuleUnion = dataClassificationUtil
					.getDataRuleTillDataClassUnion(null, null);
		}
		sQ.addJoin(new Join(Table.getTable("EventRules"), dataRuleUnion,
				new String[] { "DATARULE_ID" }, new String[] { "DATARULE_ID" },
				2));
		if (criteria != null) {
			sQ.setCriteria(criteria);
		}
		Column ruleColumn = new Column(dataRuleUnion.getTableAlias(),
				"DATARULE_NAME", "DATARULE");
		sQ.addSelectColumn(ruleColumn);

		// Joined on EventRules.DATARULE_ID, which is the column module 1 groups by, so each rule
		// matches exactly one count row.
		DerivedTable fpValueResourceCountTable = getResourceCountForFPValue(1);
		sQ.addJoin(new Join(Table.getTable("EventRules"),
				fpValueResourceCountTable, new String[] { "DATARULE_ID" },
				new String[] { "DATARULE_ID" }, 2));
		Column resourceColumn = new Column("fpValueResourceCountTable",
				"RESOURCECOUNT", "RESOURCECOUNT");
		
		sQ.addSelectColumn(resourceColumn);
		
		// Grouping collapses the many override rows of a rule into one row. RESOURCECOUNT is
		// already a single value per rule, so it does not split the groups further. Example: rule
		// R with 5 overrides on 2 computers gives one row (R, 2).
		List<Column> grpByList = new ArrayList<Column>();
		grpByList.add(ruleColumn);
		grpByList.add(resourceColumn);
		GroupByClause grpBY = new GroupByClause(grpByList);
		sQ.setGroupByClause(grpBY);
		return sQ;
	}
	
	/**
	 * Returns a new Properties on each call, so callers may change it freely. Its one key,
	 * help.url, holds a relative help path.
	 */
	public Properties getServerInfo(){
		Properties properties = new Properties();
		properties.put("help.url", "endpoint-dlp/help");
		return properties;

	}
}
