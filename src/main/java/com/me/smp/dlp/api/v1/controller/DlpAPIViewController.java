/*
 * Customizes the database queries behind a set of data loss prevention report views in the API
 * layer, choosing what to do by the view name in the request. updateSelectQuery reshapes the query
 * for a matched view, adding joins, derived tables, computed columns, grouping or customer
 * filters, and then applies that view's default ordering. setCriteria adds filters built from
 * request parameters for five of the views. Each step returns the query it was given or a
 * replacement, and the next step works on that returned query. The per-view helpers catch and log
 * their own exceptions, so a failure inside one leaves whatever changes were made before it.
 */
package com.me.smp.dlp.api.v1.controller;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.me.dc.server.factory.DCMApiFactoryProvider;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.webclient.api.mapper.RequestMapper;
import com.me.devicemanagement.framework.webclient.api.util.APIRequest;
import com.me.devicemanagement.framework.webclient.api.util.ApiViewController;
import com.me.smp.common.dataprovider.RBCAQueryProvider;
import com.me.smp.common.dataprovider.SecurityComputerQueryProvider;
import com.me.smp.dlp.core.constants.DlpConstants;
import com.me.smp.dlp.core.constants.DlpCorpBoundaryConstants;
import com.me.smp.dlp.core.util.DataClassificationUtil;
import com.me.smp.dlp.core.util.DlpWebClientUtil;
import com.me.smp.dlp.core.util.FalsePositiveUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Overrides two hooks of ApiViewController, updateSelectQuery and setCriteria, and passes the
 * SelectQuery along by return value rather than relying only on mutation, because some helpers
 * hand back a different query object.
 */
public class DlpAPIViewController extends ApiViewController
{
    /**
     * View names that the dispatch in updateSelectQuery and setCriteria compares against, ignoring
     * case; a view whose name matches none of them passes through both hooks unchanged.
     */
    private static final String JUSTIFICATION_REPORT = "OverrideAuditTemplate";
    private static final String ENDPOINT_ACTIVITY_REPORT = "EndpointActivityTemplate";
    private static final String NETWORK_RULES_REPORT = "DlpNetworkRulesCv";
    private static final String NETWORK_CB_FP_REPORT = "NetworkCbFpsCv";
    private static final String NETWORK_DC_FP_REPORT = "NetworkDcFpsCv";
    private static final String NETWORK_EMAIL_REPORT = "NetworkEmailDomainsCv";
    private static final String NETWORK_WEB_DOMAIN_REPORT = "NetworkWebDomainsCv";
    private static final String NETWORK_PRODUCTS_REPORT = "NetworkProductsCv";
    private static final String NETWORK_PRINTERS_REPORT = "NetworkPrintersCv";
    private static final String NETWORK_DEVICES_REPORT = "NetworkDevicesCv";
    private static final String NETWORK_USBPRINTERS_REPORT = "NetworkUsbPrinterCv";
    /**
     * Shared logger for every branch; exceptions swallowed by the helpers are visible only here.
     */
    private static final Logger LOGGER = Logger.getLogger("SMPAPILogger");
    
    @Override
    public SelectQuery updateSelectQuery(SelectQuery selectQuery, APIRequest apiRequest) throws Exception {
        // With no view configuration the query is returned exactly as received.
        RequestMapper.Entity.Request.ViewConfiguration viewConfiguration = apiRequest.getRequest().getViewConfiguration();
        try {
            if (viewConfiguration != null) {
                String viewName = viewConfiguration.getCvName();
                // Each branch runs the reshaping step before the ordering step, since the ordering
                // checks the sort columns of the query the first step returns, and the DC
                // false-positive step may return a different query altogether.
                if (viewName.equalsIgnoreCase(JUSTIFICATION_REPORT)) {
                    selectQuery = updateJustificationSq(selectQuery);
                    selectQuery = verifyAndAddJustificationReportOrderByClause(selectQuery);
                }
                else if (viewName.equalsIgnoreCase(ENDPOINT_ACTIVITY_REPORT)) {
                    selectQuery = updateEndpointActivitySq(selectQuery);
                    selectQuery = verifyAndAddJustificationReportOrderByClause(selectQuery);
                }
                else if (viewName.equalsIgnoreCase(NETWORK_RULES_REPORT)) {
                    selectQuery = updateNetworkRulesSq(selectQuery);
                    selectQuery = verifyAndAddNetworkRulesOrderByClause(selectQuery);
                }
                else if (viewName.equalsIgnoreCase(NETWORK_CB_FP_REPORT)) {
                    selectQuery = updateNetworkCBFPSq(selectQuery);
                    selectQuery = verifyAndAddNetworkCBFPOrderByClause(selectQuery);
                }
                else if (viewName.equalsIgnoreCase(NETWORK_DC_FP_REPORT)) {
                    selectQuery = updateNetworkDCFPSq(selectQuery);
                    selectQuery = verifyAndAddNetworkDCFPOrderByClause(selectQuery);
                }
                else if (viewName.equalsIgnoreCase(NETWORK_EMAIL_REPORT)) {
                    selectQuery = updateNetworkEmailSq(selectQuery);
                    selectQuery = verifyAndAddNetworkEmailOrderByClause(selectQuery);
                }
                else if (viewName.equalsIgnoreCase(NETWORK_WEB_DOMAIN_REPORT)) {
                    selectQuery = updateNetworkWebDomainSq(selectQuery);
                    selectQuery = verifyAndAddNetworkWebDomainOrderByClause(selectQuery);
                }
                else if (viewName.equalsIgnoreCase(NETWORK_PRODUCTS_REPORT)) {
                    selectQuery = updateNetworkProductsSq(selectQuery);
                    selectQuery = verifyAndAddNetworkProductsOrderByClause(selectQuery);
                }
                else if (viewName.equalsIgnoreCase(NETWORK_PRINTERS_REPORT)) {
                    selectQuery = updateNetworkPrintersSq(selectQuery);
                    selectQuery = verifyAndAddNetworkPrintersOrderByClause(selectQuery);
                }
                else if (viewName.equalsIgnoreCase(NETWORK_DEVICES_REPORT)) {
                    // For devices and USB printers the default ordering comes from the DCM
                    // metadata API; that call has no local catch, so its exceptions reach the
                    // catch below and are rethrown.
                    selectQuery = updateNetworkDevicesSq(selectQuery);
                    selectQuery = DCMApiFactoryProvider.getDCMMetaDataApi().verifyAndAddNetworkDevicesOrderByClause(selectQuery);
                }
                else if(viewName.equalsIgnoreCase(NETWORK_USBPRINTERS_REPORT))
                {
                    selectQuery = updateNetworkUsbPrintersSq(selectQuery);
                    selectQuery = DCMApiFactoryProvider.getDCMMetaDataApi().verifyAndAddNetworkUsbPrintersOrderByClause(selectQuery);
                }
            }
        }
        catch (Exception ex) {
            // Logs the view name with the exception and rethrows it; helper failures are already
            // swallowed, so the rethrown exceptions come from the view-name checks or the two DCM
            // ordering calls.
            LOGGER.log(Level.SEVERE, "Exception while updateSelectQuery {0} {1}", new Object[] { viewConfiguration.getCvName(),ex});
            throw ex;
        }
        return selectQuery;
    }
    
    /**
     * Adds request-driven filters for the justification, endpoint activity, network rules and the
     * two false-positive views; every other view gets its query back untouched.
     */
    public SelectQuery setCriteria(SelectQuery selectQuery, APIRequest apiRequest) {
        final String method = "setCriteria";
        RequestMapper.Entity.Request request = apiRequest.getRequest();
        // Raw parameter map from the request, read by key inside each per-view criteria helper.
        HashMap parameterList = apiRequest.getParameterList();
        RequestMapper.Entity.Request.ViewConfiguration viewConfiguration = request.getViewConfiguration();
        if (viewConfiguration != null) {
            final String cvName = viewConfiguration.getCvName();
            LOGGER.log(Level.INFO, "CV Name {0} method name {1} invoked", new Object[]{cvName, method});
            if (cvName.equalsIgnoreCase(JUSTIFICATION_REPORT)) {
                selectQuery = setCriteriaForJustificationReport(selectQuery, parameterList);
            }
            else if (cvName.equalsIgnoreCase(ENDPOINT_ACTIVITY_REPORT)) {
                selectQuery = setCriteriaForEndpointActivityReport(selectQuery, parameterList);
            }
            else if (cvName.equalsIgnoreCase(NETWORK_RULES_REPORT)) {
                selectQuery = setCriteriaForNetworkRulesReport(selectQuery, parameterList);
            }
            else if (cvName.equalsIgnoreCase(NETWORK_CB_FP_REPORT)) {
                selectQuery = setCriteriaForNetworkCBFPReport(selectQuery, parameterList);
            }
            else if (cvName.equalsIgnoreCase(NETWORK_DC_FP_REPORT)) {
                selectQuery = setCriteriaForNetworkDCFPReport(selectQuery, parameterList);
            }
        }
        return selectQuery;
    }
    
    /**
     * Chains ResBusinessOverride to EventFiles on FILE_ID and EventFiles to ResFileAudit on
     * FILE_AUDIT_ID, so each override row carries the boundary, event type, event time and
     * boundary value of its audited file event.
     */
    private SelectQuery updateJustificationSq(SelectQuery selectQuery) {
        try {
            selectQuery.addJoin(new Join("ResBusinessOverride", "EventFiles", new String[] { "FILE_ID" }, new String[] { "FILE_ID" }, 2));
            selectQuery.addJoin(new Join("EventFiles", "ResFileAudit", new String[] { "FILE_AUDIT_ID" }, new String[] { "FILE_AUDIT_ID" }, 2));
            selectQuery.addSelectColumn(Column.getColumn("ResFileAudit", "BOUNDARY_TYPE"));
            selectQuery.addSelectColumn(Column.getColumn("ResFileAudit", "EVENT_TYPE"));
            selectQuery.addSelectColumn(Column.getColumn("ResFileAudit", "EVENT_TIME"));
            selectQuery.addSelectColumn(Column.getColumn("ResFileAudit", "BOUNDARY_VALUE"));
            // FILE_ID is only dropped from the output; the join on it added above still uses it.
            selectQuery.removeSelectColumn(Column.getColumn("ResBusinessOverride", "FILE_ID"));
        }
        catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while removing unwanted column of JustificationReport {0}", ex);
        }
        return selectQuery;
    }
    
    private SelectQuery updateEndpointActivitySq(SelectQuery selectQuery) {
        try {
            // Login ID is read first because the role-based scoping at the end of this method
            // needs it.
            Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            // Starts from the audit record and reaches overrides and their justification through
            // EventFiles; the later joins use a different join type from this first one.
            selectQuery.addJoin(new Join("ResFileAudit", "EventFiles", new String[] { "FILE_AUDIT_ID" }, new String[] { "FILE_AUDIT_ID" }, 2));
            selectQuery.addJoin(new Join("EventFiles", "ResBusinessOverride", new String[] { "FILE_ID" }, new String[] { "FILE_ID" }, 1));
            selectQuery.addJoin(new Join("ResBusinessOverride", "DLPJustification", new String[] { "JUSTICATION_ID" }, new String[] { "JUSTICATION_ID" }, 1));
            // Subquery over EventRules limited to rows with PRIORITY equal to 1, exposing the
            // file, data rule and source of each rule hit; it is wrapped as a derived table
            // aliased DerivedTable.
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("EventRules"));
            subQuery.setCriteria(new Criteria(Column.getColumn("EventRules", "PRIORITY"), 1, 0));
            subQuery.addSelectColumn(Column.getColumn("EventRules", "FILE_ID"));
            subQuery.addSelectColumn(Column.getColumn("EventRules", "DATARULE_ID"));
            subQuery.addSelectColumn(Column.getColumn("EventRules", "SOURCE_TYPE"));
            subQuery.addSelectColumn(Column.getColumn("EventRules", "SOURCE_VALUE"));
            DerivedTable derivedTable = new DerivedTable("DerivedTable", subQuery);
            // Links each event file to its priority rule rows on FILE_ID, and the next join then
            // links those rows by DATARULE_ID to the data rule and data class names of the current
            // customer.
            selectQuery.addJoin(new Join(Table.getTable("EventFiles"), derivedTable, new String[] { "FILE_ID" }, new String[] { "FILE_ID" }, 1));
            final DataClassificationUtil dataClassificationUtil = new DataClassificationUtil();
            DerivedTable dataRulesUnion = dataClassificationUtil.getDataRuleTillDataClassUnion(null, CustomerInfoUtil.getInstance().getCustomerId());
            selectQuery.addJoin(new Join(derivedTable, dataRulesUnion, new String[] { "DATARULE_ID" }, new String[] { "DATARULE_ID" }, 1));
            selectQuery.addSelectColumn(Column.getColumn("ResBusinessOverride", "OVERRIDE_COMMENT"));
            selectQuery.addSelectColumn(Column.getColumn("DLPJustification", "JUSTICATION_VALUE"));
            // The three-argument getColumn renames output columns, so the report sees
            // CLASSIFICATION_CATEGORY and CLASSIFICATION_RULE instead of the union's own column
            // names.
            selectQuery.addSelectColumn(Column.getColumn(dataRulesUnion.getTableAlias(), "DATACLASS_NAME", "CLASSIFICATION_CATEGORY"));
            selectQuery.addSelectColumn(Column.getColumn(dataRulesUnion.getTableAlias(), "DATARULE_NAME", "CLASSIFICATION_RULE"));
            selectQuery.addSelectColumn((new Column(derivedTable.getTableAlias(), "SOURCE_TYPE", "CLASSIFICATION_TYPE")));
            // SOURCE_VALUE from the derived table is given the CHAR data type explicitly before
            // being selected as CLASSIFICATION_SOURCE.
            Column sourceValueColumn = new Column(derivedTable.getTableAlias(), "SOURCE_VALUE", "CLASSIFICATION_SOURCE");
            sourceValueColumn.setDataType("CHAR");
            selectQuery.addSelectColumn(sourceValueColumn);
            selectQuery.addSelectColumn(Column.getColumn("EventFiles", "FILE_NAME", "FILE_PATH"));
            // The resource and audit IDs are removed from the output only; joins that already
            // reference them remain in place.
            selectQuery.removeSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            selectQuery.removeSelectColumn(Column.getColumn("ResFileAudit", "FILE_AUDIT_ID"));
            // Role-based scoping by login goes first, and the result is then narrowed to
            // security-managed computers of the DLP supported platform; both return a query that
            // replaces the current one.
            selectQuery = RBCAQueryProvider.getRBCAQueryUsingCG(selectQuery, loginId);
            selectQuery = SecurityComputerQueryProvider.getSecurityManagedComputerQuery(selectQuery, DlpConstants.DLP_SUPPORTED_PLATFORM);
        }
        catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while removing unwanted column of JustificationReport {0}", ex);
        }
        return selectQuery;
    }
    
    /**
     * Adds a default order on ResFileAudit.EVENT_TIME, passing false as the flag, but only when
     * the request supplied no sort columns; a sort chosen by the caller always wins. Used for both
     * the justification and the endpoint activity views, since both queries carry ResFileAudit.
     */
    private SelectQuery verifyAndAddJustificationReportOrderByClause(SelectQuery selectQuery) {
        try {
            final List sortColumns = selectQuery.getSortColumns();
            if (sortColumns.size() < 1) {
                selectQuery.addSortColumn(new SortColumn("ResFileAudit", "EVENT_TIME", false));
                LOGGER.log(Level.INFO, "SortColumn added manually");
            }
        }
        catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while adding orderby column of JustificationReport {0}", ex);
        }
        return selectQuery;
    }
    
    private SelectQuery setCriteriaForJustificationReport(SelectQuery selectQuery, HashMap parameterList) {
        try {
            // A justification message of null, empty or exactly "all" adds no filter; a non-String
            // value throws ClassCastException, which is caught and logged and leaves the query
            // unfiltered.
            String justificatioValue = (parameterList.get("justificationmsg") != null) ? ((String) parameterList.get("justificationmsg")) : null;
            Criteria criteria = null;
            if (justificatioValue != null && !justificatioValue.isEmpty() && !justificatioValue.equals("all")) {
                criteria = new Criteria(new Column("DLPJustification", "JUSTICATION_VALUE"), justificatioValue, 0);
            }
            if (criteria != null) {
                // setCriteria replaces any criteria already on the query rather than combining
                // with it.
                selectQuery.setCriteria(criteria);
            }
        }
        catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while removing unwanted column of JustificationReport {0}", ex);
        }
        return selectQuery;
    }
    
    private SelectQuery setCriteriaForEndpointActivityReport(SelectQuery selectQuery, HashMap parameterList) {
        try {
            Criteria criteria = null;
            // actionfilter is parsed as a long; for example "3" filters EVENT_TYPE equal to 3,
            // while "abc" raises NumberFormatException, which is caught and logged, so no filter
            // is applied.
            Long action = (parameterList.get("actionfilter") != null) ? Long.parseLong(parameterList.get("actionfilter").toString()) : null;
            if (action != null) {
                criteria = new Criteria(new Column("ResFileAudit", "EVENT_TYPE"), action, 0);
            }
            if (criteria != null) {
                selectQuery.setCriteria(criteria);
            }
        }
        catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while removing unwanted column of EndpointActivityReport {0}", ex);
        }
        return selectQuery;
    }
    
    /**
     * Hands the query and the current customer ID to DlpWebClientUtil.getNetworkRules and keeps
     * whatever query that call returns.
     */
    private SelectQuery updateNetworkRulesSq(SelectQuery selectQuery) {
        try {
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            selectQuery = new DlpWebClientUtil().getNetworkRules(selectQuery, customerId);
        }
        catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while removing unwanted column of NetworkRulesReport {0}", ex);
        }
        return selectQuery;
    }
    
    private SelectQuery verifyAndAddNetworkRulesOrderByClause(SelectQuery selectQuery) {
        try {
            final List sortColumns = selectQuery.getSortColumns();
            if (sortColumns.size() < 1) {
                // Assumes the query built by getNetworkRules exposes the DataRulesUnion alias; the
                // name is sorted with the flag true when no sort was requested.
                selectQuery.addSortColumn(new SortColumn("DataRulesUnion", "DATARULE_NAME", true));
                LOGGER.log(Level.INFO, "SortColumn added manually");
            }
        }
        catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while adding orderby column of NetworkRulesReport {0}", ex);
        }
        return selectQuery;
    }
    
    private SelectQuery setCriteriaForNetworkRulesReport(SelectQuery selectQuery, HashMap parameterList) {
        try {
            String ruleClassFilterVal = (parameterList.get("ruleclass") != null) ? parameterList.get("ruleclass").toString() : null;
            if (ruleClassFilterVal != null) {
                Criteria classCriteria = new Criteria(Column.getColumn("DataRulesUnion", "DATACLASS_NAME"), ruleClassFilterVal, 0);
                // Combines with existing criteria instead of replacing them, so a customer or
                // scope filter set earlier survives; for an existing filter F and ruleclass "PII"
                // the result is F AND DATACLASS_NAME = "PII".
                selectQuery.setCriteria((selectQuery.getCriteria() == null) ? classCriteria : selectQuery.getCriteria().and(classCriteria));
            }
        }
        catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while removing unwanted column of NetworkRulesReport {0}", ex);
        }
        return selectQuery;
    }
    
    private SelectQuery updateNetworkCBFPSq(SelectQuery selectQuery) {
        try {
            // Swaps the audit row ID for the boundary value, so rows are aggregated per value
            // instead of listed per event.
            selectQuery.removeSelectColumn(Column.getColumn("ResFileAudit", "FILE_AUDIT_ID"));
            final Column valueColumn = new Column("ResFileAudit", "BOUNDARY_VALUE");
            // The derived table carries a resource count per BOUNDARY_VALUE and is joined on that
            // value, and later columns refer to it by the alias fpValueResourceCountTable, which
            // must be the alias this derived table carries.
            final DerivedTable fpValueResourceCountTable = new DlpWebClientUtil().getResourceCountForFPValue(0);
            selectQuery.addJoin(new Join(Table.getTable("ResFileAudit"), fpValueResourceCountTable, new String[] { "BOUNDARY_VALUE" }, new String[] { "BOUNDARY_VALUE" }, 2));
            final Column resourceColumn = new Column("fpValueResourceCountTable", "RESOURCECOUNT", "RESOURCECOUNT");
            selectQuery.addSelectColumn(valueColumn);
            selectQuery.addSelectColumn(resourceColumn);
            // Grouping on both selected columns makes each distinct boundary value appear once
            // with its resource count; the count column is grouped because it already holds one
            // value per boundary value.
            List grpByList = new ArrayList<>();
            grpByList.add(valueColumn);
            grpByList.add(resourceColumn);
            GroupByClause grpBY = new GroupByClause(grpByList);
            selectQuery.setGroupByClause(grpBY);
        }
        catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while removing unwanted column of NetworkCBFPReport {0}", ex);
        }
        return selectQuery;
    }
    
    /**
     * No default order is applied for this view; the method only logs and returns the query it was
     * given.
     */
    private SelectQuery verifyAndAddNetworkCBFPOrderByClause(SelectQuery selectQuery) {
        try {
            LOGGER.log(Level.SEVERE, "No Sort Added");
        }
        catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while adding orderby column of NetworkCBFPReport {0}", ex);
        }
        return selectQuery;
    }
    
    private SelectQuery setCriteriaForNetworkCBFPReport(SelectQuery selectQuery, HashMap parameterList) {
        try {
            // boundarytype is parsed as a long and filters ResFileAudit.BOUNDARY_TYPE; a
            // non-numeric value is caught and logged, leaving the query unfiltered, and a valid
            // one replaces any existing criteria.
            Long boundaryType = (parameterList.get("boundarytype") != null) ? Long.parseLong(parameterList.get("boundarytype").toString()) : null;
            Criteria criteria = null;
            if (boundaryType != null) {
                criteria = new Criteria(Column.getColumn("ResFileAudit", "BOUNDARY_TYPE"), boundaryType, 0);
            }
            if (criteria != null) {
                selectQuery.setCriteria(criteria);
            }
        }
        catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while removing unwanted column of NetworkCBFPReport {0}", ex);
        }
        return selectQuery;
    }
    
    private SelectQuery updateNetworkDCFPSq(SelectQuery selectQuery) {
        try {
            // The incoming query is discarded and the one built by getDGFP is returned; if that
            // call throws, the caught exception leaves the original query in place.
            selectQuery = new DlpWebClientUtil().getDGFP(null);
        }
        catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while removing unwanted column of NetworkDCFPReport {0}", ex);
        }
        return selectQuery;
    }
    
    /**
     * Like the CB false-positive view, this view gets no default order.
     */
    private SelectQuery verifyAndAddNetworkDCFPOrderByClause(SelectQuery selectQuery) {
        try {
            LOGGER.log(Level.SEVERE, "No Sort Added");
        }
        catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while adding orderby column of NetworkDCFPReport {0}", ex);
        }
        return selectQuery;
    }
    
    private SelectQuery setCriteriaForNetworkDCFPReport(SelectQuery selectQuery, HashMap parameterList) {
        try {
            
            // The false-positive criteria for ResFPDataClassification are always applied, with the
            // optional data class filter ANDed onto them, and the whole result is then ANDed onto
            // any criteria already on the query.
            String ruleClassFilterVal = (parameterList.get("ruleclass") != null) ? parameterList.get("ruleclass").toString() : null;
            Criteria criteria = new FalsePositiveUtil().getFalsePositiveCriteria("ResFPDataClassification");
            if (ruleClassFilterVal != null) {
                Criteria classCriteria = new Criteria(Column.getColumn("DataRulesUnion", "DATACLASS_NAME"), ruleClassFilterVal, 0);
                criteria = criteria.and(classCriteria);
            }
            selectQuery.setCriteria((selectQuery.getCriteria() == null) ? criteria : selectQuery.getCriteria().and(criteria));
        }
        catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while removing unwanted column of NetworkCBFPReport {0}", ex);
        }
        return selectQuery;
    }
    
    /**
     * Restricts email domains to the current customer, replacing any existing criteria, and adds a
     * count per domain from a derived table joined on EMAIL_DOMAIN_ID.
     */
    private SelectQuery updateNetworkEmailSq(SelectQuery selectQuery) {
        try {
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            Column cgCountColumn = null;
            DerivedTable cgCountTable = null;
            selectQuery.setCriteria(new Criteria(Column.getColumn("DLPEmailDomains", "CUSTOMER_ID"), customerID, 0));
            cgCountTable = new DlpWebClientUtil().getGCcountForCorpBoundaryCategory("emailDomains");
            selectQuery.addJoin(new Join(Table.getTable("DLPEmailDomains"), cgCountTable, new String[]{"EMAIL_DOMAIN_ID"}, new String[]{"EMAIL_DOMAIN_ID"}, 2));
            // Refers to the derived table by the alias cgCountTable, which must match the alias
            // the helper assigns; the same alias is assumed by the other count-adding helpers
            // below.
            cgCountColumn = new Column("cgCountTable", "CGCOUNT", "CGCOUNT");
            selectQuery.addSelectColumn(cgCountColumn);
        }
        catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while removing unwanted column of NetworkEmailDomainsReport {0}", ex);
        }
        return selectQuery;
    }
    
    /**
     * The email domain view gets no default order either; this method only logs.
     */
    private SelectQuery verifyAndAddNetworkEmailOrderByClause(SelectQuery selectQuery) {
        try {
            LOGGER.log(Level.SEVERE, "No Sort Added");
        }
        catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while adding orderby column of NetworkEmailDomainsReport {0}", ex);
        }
        return selectQuery;
    }
    
    /**
     * Same shape as the email domain branch, for DLPWebDomains and the webDomains category.
     */
    private SelectQuery updateNetworkWebDomainSq(SelectQuery selectQuery) {
        try {
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            Column cgCountColumn = null;
            DerivedTable cgCountTable = null;
            selectQuery.setCriteria(new Criteria(Column.getColumn("DLPWebDomains", "CUSTOMER_ID"), customerID, 0));
            cgCountTable = new DlpWebClientUtil().getGCcountForCorpBoundaryCategory("webDomains");
            // The join pairs columns with different names: WEB_DOMAIN_ID on DLPWebDomains against
            // DLP_WEB_DOMAIN_ID on the derived count table.
            selectQuery.addJoin(new Join(Table.getTable("DLPWebDomains"), cgCountTable, new String[]{"WEB_DOMAIN_ID"}, new String[]{"DLP_WEB_DOMAIN_ID"}, 2));
            cgCountColumn = new Column("cgCountTable", "CGCOUNT", "CGCOUNT");
            selectQuery.addSelectColumn(cgCountColumn);
        }
        catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while removing unwanted column of NetworkWebDomainsReport {0}", ex);
        }
        return selectQuery;
    }
    
    /**
     * Sorts by the domain value with the flag true when the caller gave no sort column.
     */
    private SelectQuery verifyAndAddNetworkWebDomainOrderByClause(SelectQuery selectQuery) {
        try {
            final List sortColumns = selectQuery.getSortColumns();
            if (sortColumns.size() < 1) {
                selectQuery.addSortColumn(new SortColumn("DLPWebDomains", "WEB_DOMAIN_VAL", true));
                LOGGER.log(Level.INFO, "SortColumn added manually");
            }
        }
        catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while adding orderby column of NetworkWebDomainsReport {0}", ex);
        }
        return selectQuery;
    }

    /**
     * Adds the count for the products category, joined to ACPProductDetails on PRODUCT_ID; unlike
     * the other corporate boundary branches, this method adds no customer criteria of its own.
     */
    private SelectQuery updateNetworkProductsSq(SelectQuery selectQuery) {
        try {
            Column cgCountColumn = null;
            DerivedTable cgCountTable = null;
            cgCountTable = new DlpWebClientUtil().getGCcountForCorpBoundaryCategory("products");
            selectQuery.addJoin(new Join(Table.getTable("ACPProductDetails"), cgCountTable, new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 2));
            cgCountColumn = new Column("cgCountTable", "CGCOUNT", "CGCOUNT");
            selectQuery.addSelectColumn(cgCountColumn);
        }
        catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while removing unwanted column of NetworkProductsReport {0}", ex);
        }
        return selectQuery;
    }
    
    /**
     * Default order is the product name, applied only when no sort was requested.
     */
    private SelectQuery verifyAndAddNetworkProductsOrderByClause(SelectQuery selectQuery) {
        try {
            final List sortColumns = selectQuery.getSortColumns();
            if (sortColumns.size() < 1) {
                selectQuery.addSortColumn(new SortColumn("ACPProductDetails", "PRODUCT_NAME", true));
                LOGGER.log(Level.INFO, "SortColumn added manually");
            }
        }
        catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while adding orderby column of NetworkProductsReport {0}", ex);
        }
        return selectQuery;
    }

    /**
     * Restricts network printers to the current customer, replacing existing criteria, and adds a
     * count per printer joined on PRINTER_ID.
     */
    private SelectQuery updateNetworkPrintersSq(SelectQuery selectQuery) {
        try {
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            Column cgCountColumn = null;
            DerivedTable cgCountTable = null;
            selectQuery.setCriteria(new Criteria(Column.getColumn("DLPNetworkPrinters", "CUSTOMER_ID"), customerID, 0));
            cgCountTable = new DlpWebClientUtil().getGCcountForCorpBoundaryCategory("networkPrinters");
            selectQuery.addJoin(new Join(Table.getTable("DLPNetworkPrinters"), cgCountTable, new String[]{"PRINTER_ID"}, new String[]{"PRINTER_ID"}, 2));
            cgCountColumn = new Column("cgCountTable", "CGCOUNT", "CGCOUNT");
            selectQuery.addSelectColumn(cgCountColumn);
        }
        catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while removing unwanted column of NetworkProductsReport {0}", ex);
        }
        return selectQuery;
    }

    /**
     * Default order is the printer name, applied only when no sort was requested.
     */
    private SelectQuery verifyAndAddNetworkPrintersOrderByClause(SelectQuery selectQuery) {
        try {
            final List sortColumns = selectQuery.getSortColumns();
            if (sortColumns.size() < 1) {
                selectQuery.addSortColumn(new SortColumn("DLPNetworkPrinters", "PRINTER_NAME", true));
                LOGGER.log(Level.INFO, "SortColumn added manually");
            }
        }
        catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while adding orderby column of NetworkPrintersReport {0}", ex);
        }
        return selectQuery;
    }   
    
    private SelectQuery updateNetworkDevicesSq(SelectQuery selectQuery)
    {
        try
        {
            // Table and column names come from the DCM metadata API at run time; a key missing
            // from the returned map causes a NullPointerException on toString, which is caught
            // below and leaves the query partly built.
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            DerivedTable dcmTable = DCMApiFactoryProvider.getDCMMetaDataApi().getDCMTable();
            HashMap columnNames = DCMApiFactoryProvider.getDCMMetaDataApi().getDCMTableColumn();
            String deviceInstanceDetailsTypeID = columnNames.get("deviceInstanceDetailsTypeID").toString();
            String deviceInstanceID = columnNames.get("deviceInstanceID").toString();
            String deviceInstanceCustomerID=columnNames.get("deviceInstanceCustomerID").toString();
            Column cgCountColumn = null;
            DerivedTable cgCountTable = null;
            // Links each DCM device instance to its DLPDevices row on the device instance ID
            // column that the metadata map names.
            selectQuery.addJoin(new Join(dcmTable, Table.getTable("DLPDevices"), new String[]{deviceInstanceID}, new String[]{"DEVICE_INSTANCE_ID"}, 1));
            Criteria criteria=null;
            List<Long> typeIDs=new ArrayList<>();
            typeIDs.add(DlpCorpBoundaryConstants.CDROM_TYPEID);
            typeIDs.add(DlpCorpBoundaryConstants.DISKDRIVE_TYPEID);
            // The combined filter is (DCM type ID in the CD-ROM and disk drive type IDs, OR
            // DLPDevices.DEVICE_TYPE_ID in the same IDs) AND DCM customer ID equal to the current
            // customer, because or is applied before and.
            criteria=new Criteria(Column.getColumn("dcmTable", deviceInstanceDetailsTypeID),typeIDs.toArray(),8);
            criteria=criteria.or(new Criteria(Column.getColumn("DLPDevices", "DEVICE_TYPE_ID"),typeIDs.toArray(),8));
            criteria=criteria.and(new Criteria(Column.getColumn("dcmTable", deviceInstanceCustomerID),customerID,0));
            // The count table here is requested for the usbPrinters category and joined on the
            // device instance ID.
            cgCountTable = new DlpWebClientUtil().getGCcountForCorpBoundaryCategory("usbPrinters");
            selectQuery.addJoin(new Join(Table.getTable("dcmTable"), cgCountTable, new String[]{deviceInstanceID}, new String[]{"DEVICE_INSTANCE_ID"}, 2));
            cgCountColumn = new Column("cgCountTable", "CGCOUNT", "CGCOUNT");
            selectQuery.addSelectColumn(cgCountColumn);
            // Criteria are set last and replace any criteria already on the query.
            selectQuery.setCriteria(criteria);

        }
        catch(Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Exception while removing unwanted column of NetworkDevicesReport {0}", ex);
        } 
        return selectQuery;
    }

    /**
     * Mirrors the devices branch, but filters on a single printer type ID by equality instead of a
     * list of type IDs.
     */
    private SelectQuery updateNetworkUsbPrintersSq(SelectQuery selectQuery) {
        try {
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            DerivedTable dcmTable = DCMApiFactoryProvider.getDCMMetaDataApi().getDCMTable();
            HashMap columnNames = DCMApiFactoryProvider.getDCMMetaDataApi().getDCMTableColumn();
            String deviceInstanceCustomerID = columnNames.get("deviceInstanceCustomerID").toString();
            String deviceInstanceDetailsTypeID = columnNames.get("deviceInstanceDetailsTypeID").toString();
            String deviceInstanceID = columnNames.get("deviceInstanceID").toString();
            Column cgCountColumn = null;
            DerivedTable cgCountTable = null;
            selectQuery.addJoin(new Join(dcmTable, Table.getTable("DLPDevices"), new String[]{deviceInstanceID}, new String[]{"DEVICE_INSTANCE_ID"}, 1));
            Criteria criteria=null;
            criteria=new Criteria(Column.getColumn("dcmTable", deviceInstanceDetailsTypeID),DlpCorpBoundaryConstants.PRINTER_TYPEID,0);
            criteria=criteria.or(new Criteria(Column.getColumn("DLPDevices", "DEVICE_TYPE_ID"),DlpCorpBoundaryConstants.PRINTER_TYPEID,0));
            // Result is (DCM type equal to PRINTER_TYPEID OR DLPDevices type equal to
            // PRINTER_TYPEID) AND customer equal to the current customer.
            criteria=criteria.and(new Criteria(Column.getColumn("dcmTable", deviceInstanceCustomerID),customerID,0));
            cgCountTable = new DlpWebClientUtil().getGCcountForCorpBoundaryCategory("usbPrinters");
            selectQuery.addJoin(new Join(Table.getTable("dcmTable"), cgCountTable, new String[]{deviceInstanceID}, new String[]{"DEVICE_INSTANCE_ID"}, 2));
            cgCountColumn = new Column("cgCountTable", "CGCOUNT", "CGCOUNT");
            selectQuery.addSelectColumn(cgCountColumn);
            // Replaces any existing criteria, as in the devices branch; any failure above is
            // logged and the partly changed query is returned.
            selectQuery.setCriteria(criteria);

        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while removing unwanted column of NetworkDevicesReport {0}", ex);
        }
        return selectQuery;
    }

}
