/*
 * Builds the option lists shown in the DLP lite filters. fetchValuesForFilter reads a view ID from
 * the request parameters, picks a private builder by filter name, and wraps the value list it
 * returns in a LiteFilter with a localized title. Some builders return fixed lists of constant
 * keys with labels looked up through I18N. Two read rows from the DataClass and DLPJustification
 * tables, and one asks SMPResourceService for the logged-in user's custom groups. The event status
 * and event type builders change their entries by view ID, and no state is shared between calls
 * apart from the logger.
 */
package com.me.smp.dlp.core.webclient.filter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.v1.model.LiteFilter;
import com.me.ems.framework.common.api.v1.model.LiteFilterValue;
import com.me.ems.framework.common.api.v1.service.LiteFilterFetchValue;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.smp.common.api.v1.model.helpermodel.CustomGroupBean;
import com.me.smp.common.api.v1.service.SMPResourceService;
import com.me.smp.dlp.core.constants.DlpFalsePositiveConstants;
import com.me.smp.dlp.core.constants.DlpWebClientConstants;
import com.me.smp.dlp.core.util.DlpCommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.MultivaluedMap;

public class DlpLiteFilterFetchValue implements LiteFilterFetchValue{
    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");

    @Override
    public LiteFilter fetchValuesForFilter(String filterName, User dcuser, MultivaluedMap paramMap) {
        try {
            // The viewID parameter is parsed before the switch, so every filter needs a numeric
            // first value under "viewID", including those that never use it. A missing key or
            // non-numeric text throws, is logged below, and ends in a null return.
            Long viewID = Long.parseLong(((List) paramMap.get("viewID")).get(0).toString());
            switch (filterName) {
                case "ruleClassFilter":
                    List<LiteFilterValue> ruleClassFilterList = fetchRuleClassList();
                    // Each case passes filterName as both the first and second LiteFilter
                    // arguments, with the localized title third and the value list last.
                    return new LiteFilter(filterName, filterName, I18N.getMsg("smp.dlp.rule_class"), ruleClassFilterList);

                case "boundaryCategoryFilter":
                    List<LiteFilterValue> boundaryCategoryFilterList = fetchBoundaryCategoryList();
                    return new LiteFilter(filterName, filterName, I18N.getMsg("smp.dlp.Boundary_Category"), boundaryCategoryFilterList);


                // Uses the same labels as boundaryCategoryFilter, but its keys come from
                // DlpFalsePositiveConstants and it has no enterprise apps entry, giving five
                // values instead of six.
                case "fpBoundaryTypeFilter":
                    List<LiteFilterValue> fpBoundaryTypeList = fetchFPBoundaryTypeList();
                    return new LiteFilter(filterName, filterName, I18N.getMsg("smp.dlp.boundary_category"), fpBoundaryTypeList);

                case "policyCompAssociationFilter":
                    List<LiteFilterValue> policyCompFilterList = fetchAssociationList();
                    return new LiteFilter(filterName, filterName, I18N.getMsg("smp.dlp.policy.resource.association"), policyCompFilterList);

                case "justificationFilter":
                    List<LiteFilterValue> justificationFilterList = fetchJustificationList();
                    return new LiteFilter(filterName, filterName, I18N.getMsg("smp.dlp.justifications"), justificationFilterList);

                case "eventStatusFilter":
                    List<LiteFilterValue> eventStatusFilterList = fetchEventStatusList(viewID);
                    return new LiteFilter(filterName, filterName, I18N.getMsg("smp.dlp.mickey.event_status"), eventStatusFilterList);

                case "eventTypeFilter":
                    List<LiteFilterValue> eventTypeList = fetchEventTypeList(viewID);
                    return new LiteFilter(filterName, filterName, I18N.getMsg("smp.dlp.mickey.event_type"), eventTypeList);

                case "customGroupFilter":
                    // The groups are looked up for the login ID held by DMUserHandler, not for the
                    // dcuser argument passed in.
                    List<LiteFilterValue> falsePositiveIn = fetchCustomGroups();
                    return new LiteFilter(filterName, filterName, I18N.getMsg("smp.dlp.customgroup"), falsePositiveIn);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "DlpLiteFilterFetchValue : fetchValuesForFilter : Exception :", ex);
        }
        // Reached for any filter name not matched above, or after any exception, so the caller
        // gets null rather than an empty LiteFilter.
        return null;
    }
    
    private List<LiteFilterValue> fetchBoundaryCategoryList() throws Exception{
        // Values are fixed string keys kept in the order added, each labelled through I18N when
        // the method runs.
        List<LiteFilterValue> boundaryCategoryFilterList = new ArrayList<>();
        boundaryCategoryFilterList.add(new LiteFilterValue("products",I18N.getMsg("smp.dlp.boundary.enterpriseapps")));
        boundaryCategoryFilterList.add(new LiteFilterValue("webDomains",I18N.getMsg("smp.dlp.boundary.webdomains")));
        boundaryCategoryFilterList.add(new LiteFilterValue("emailDomains",I18N.getMsg("smp.dlp.boundary.emaildomains")));
        boundaryCategoryFilterList.add(new LiteFilterValue("networkPrinters",I18N.getMsg("smp.dlp.boundary.networkprinters")));
        boundaryCategoryFilterList.add(new LiteFilterValue("usbPrinters",I18N.getMsg("smp.dlp.boundary.usbprinters")));
        boundaryCategoryFilterList.add(new LiteFilterValue("devices",I18N.getMsg("smp.dlp.boundary.stoarge.devices")));
        return boundaryCategoryFilterList;
    }
    
    private List<LiteFilterValue> fetchRuleClassList() throws Exception {
        List<LiteFilterValue> ruleClassFilterList = new ArrayList<>();
        // Asks DlpCommonUtil for DataClass records with null criteria. A null or empty DataObject
        // leaves the list empty instead of failing.
        DataObject ruleClassDO = new DlpCommonUtil().getRecord("DataClass", null, null);
        if (ruleClassDO != null && !ruleClassDO.isEmpty()) {
            Iterator itr = ruleClassDO.getRows("DataClass");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                // Each row becomes one value keyed by DATACLASS_ID and labelled with
                // DATACLASS_NAME, in the order the rows are returned.
                ruleClassFilterList.add(new LiteFilterValue(row.get("DATACLASS_ID"), row.get("DATACLASS_NAME")));
            }
        }
        return ruleClassFilterList;
    }

    private List<LiteFilterValue> fetchFPBoundaryTypeList() throws Exception {
        // Keys here are the DlpFalsePositiveConstants boundary IDs, so selections match data keyed
        // on those constants rather than the string keys used by fetchBoundaryCategoryList.
        List<LiteFilterValue> boundaryCategoryFilterList = new ArrayList<>();
        boundaryCategoryFilterList.add(new LiteFilterValue(DlpFalsePositiveConstants.CB_EMAIL_ID, I18N.getMsg("smp.dlp.boundary.emaildomains")));
        boundaryCategoryFilterList.add(new LiteFilterValue(DlpFalsePositiveConstants.CB_WEB_DOMAIN_ID, I18N.getMsg("smp.dlp.boundary.webdomains")));
        boundaryCategoryFilterList.add(new LiteFilterValue(DlpFalsePositiveConstants.CB_NET_PRINTER_ID, I18N.getMsg("smp.dlp.boundary.networkprinters")));
        boundaryCategoryFilterList.add(new LiteFilterValue(DlpFalsePositiveConstants.CB_USB_PRINTER_ID, I18N.getMsg("smp.dlp.boundary.usbprinters")));
        boundaryCategoryFilterList.add(new LiteFilterValue(DlpFalsePositiveConstants.CB_DEVICE_ID, I18N.getMsg("smp.dlp.boundary.stoarge.devices")));
        return boundaryCategoryFilterList;
    }

    private List<LiteFilterValue> fetchAssociationList() throws Exception {
        List<LiteFilterValue> policyCompFilterList = new ArrayList<>();
        // Always exactly two values, associated first and unassociated second.
        policyCompFilterList.add(new LiteFilterValue(DlpWebClientConstants.ASSOCIATED, I18N.getMsg("smp.dlp.associated")));
        policyCompFilterList.add(new LiteFilterValue(DlpWebClientConstants.UNASSOCIATED, I18N.getMsg("smp.dlp.unassociated")));
        return policyCompFilterList;
    }

    private List<LiteFilterValue> fetchJustificationList() throws Exception {
        List<LiteFilterValue> justificationList = new ArrayList<>();
        // The query sets no criteria, so rows of every IS_DELETED value are included. It sorts on
        // IS_DELETED first and then JUSTICATION_VALUE, both ascending, to group rows by that flag
        // and list them alphabetically within each group.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DLPJustification"));
        selectQuery.addSelectColumn(Column.getColumn("DLPJustification", "*"));
        List sortColumns = new ArrayList();
        sortColumns.add(new SortColumn(Column.getColumn("DLPJustification", "IS_DELETED"), true));
        sortColumns.add(new SortColumn(Column.getColumn("DLPJustification", "JUSTICATION_VALUE"), true));
        selectQuery.addSortColumns(sortColumns);
        DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
        if (dataObject != null && !dataObject.isEmpty()) {
            Iterator itr = dataObject.getRows("DLPJustification");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                // JUSTICATION_ID is the value key and JUSTICATION_VALUE the label. A null or empty
                // result yields an empty list.
                justificationList.add(new LiteFilterValue(row.get("JUSTICATION_ID"), row.get("JUSTICATION_VALUE")));
            }
        }
        return justificationList;
    }

    /**
     * Worked through: for view 18008 the list holds three entries, allowed, business override and
     * FP override. For any other view it holds five, with blocked second and report-FP last.
     */
    private List<LiteFilterValue> fetchEventStatusList(Long viewID) {
        List<LiteFilterValue> fetchEventStatusList = new ArrayList<>();
        fetchEventStatusList.add(new LiteFilterValue(DlpFalsePositiveConstants.ALLOWED_ACTION, I18N.getMsg("smp.dlp.allowed")));
        // view 18008 offers no blocked or report-false-positive statuses
        if (viewID.longValue() != 18008L)
            fetchEventStatusList.add(new LiteFilterValue(DlpFalsePositiveConstants.BLOCKED_ACTION, I18N.getMsg("smp.dlp.blocked")));
        fetchEventStatusList.add(new LiteFilterValue(DlpFalsePositiveConstants.BUSINESS_OVERRIDE_ACTION, I18N.getMsg("smp.dlp.business.override")));
        fetchEventStatusList.add(new LiteFilterValue(DlpFalsePositiveConstants.FP_OVERRIDE_ACTION, I18N.getMsg("smp.dlp.fp.override")));
        // The same view test as above is repeated, so both omitted statuses are added or skipped
        // together.
        if (viewID.longValue() != 18008L)
            fetchEventStatusList.add(new LiteFilterValue(DlpFalsePositiveConstants.REPORT_FP_ACTION, I18N.getMsg("smp.dlp.report.fp")));
        return fetchEventStatusList;
    }

    private List<LiteFilterValue> fetchEventTypeList(Long viewID) {
        List<LiteFilterValue> eventTypeFilterList = new ArrayList<>();
        // event type codes: 0 file upload, 1 file transfer, 2 print, 3 e-mail upload, 4 file access
        if (viewID.longValue() != 18008L)
            eventTypeFilterList.add(new LiteFilterValue(Integer.valueOf(3), I18N.getMsg("smp.dlp.email.upload")));
        // Worked through: view 18006 gives e-mail upload, file access, file upload, file transfer,
        // print. View 18008 gives file access followed by the three file entries. Any other view
        // gives e-mail upload followed by the three file entries.
        if (viewID.longValue() == 18006L
                || viewID.longValue() == 18008L) {
            eventTypeFilterList.add(new LiteFilterValue(Integer.valueOf(4), I18N.getMsg("smp.dlp.file.access")));
        }
        // These three entries are added for every view and always come last, after any
        // view-dependent ones.
        eventTypeFilterList.add(new LiteFilterValue(Integer.valueOf(0), I18N.getMsg("smp.dlp.file.upload")));
        eventTypeFilterList.add(new LiteFilterValue(Integer.valueOf(1), I18N.getMsg("smp.dlp.file.transfer")));
        eventTypeFilterList.add(new LiteFilterValue(Integer.valueOf(2), I18N.getMsg("smp.dlp.file.print")));
        return eventTypeFilterList;
    }

    private List<LiteFilterValue> fetchCustomGroups() throws Exception{
        List<LiteFilterValue> customGroupList = new ArrayList<>();
        // The login ID comes from DMUserHandler, which ties the result to the current session's
        // user rather than to any method argument.
        Long loginId = DMUserHandler.getLoginId();
        // The custom groups are requested from SMPResourceService with the literal arguments
        // shown. If it returned null, the loop below would throw, and fetchValuesForFilter would
        // log that and return null.
        List<CustomGroupBean> dlpManagedCGList = new SMPResourceService().getCustomGroupForUser(null, loginId, 0L, 0L, false, null, 4, true);
        for(CustomGroupBean element : dlpManagedCGList){
            // Each CustomGroupBean becomes one value keyed by group ID and labelled with group
            // name, keeping the service's order.
            customGroupList.add(new LiteFilterValue(element.getGroupId(), element.getGroupName()));
        }
        return customGroupList;
    }
}
