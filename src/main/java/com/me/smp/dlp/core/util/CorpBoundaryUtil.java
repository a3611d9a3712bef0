/*
 * Reads and writes the persistence rows that make up a DLP corporate boundary: network printers,
 * email domains, web domains, browsers, apps, devices and the boundary row itself. Each read
 * either joins the element table to its boundary relation table when a boundary ID is given, or to
 * its per-resource relation table when only a resource ID is given. Writes follow a two-step
 * order: an addDLP method returns the element IDs, reusing existing rows and inserting only the
 * missing values, and the matching add relation method then links those IDs to a boundary. The
 * class keeps no instance state, and every method builds its own query or DataObject.
 */
package com.me.smp.dlp.core.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.server.factory.DCMApiFactoryProvider;
import com.me.dc.server.factory.DLPApiFactoryProvider;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.dlp.api.v1.model.ProductBean;
import com.me.smp.dlp.core.constants.DlpBrowserConstants;
import com.me.smp.dlp.core.constants.DlpCorpBoundaryConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Stateless helper, so callers can create a new instance per use. The only fields are static and
 * are not changed after class initialisation.
 */
public class CorpBoundaryUtil {

    private static final String SOURCE_CLASS = CorpBoundaryUtil.class.getName();
    private static Logger logger = Logger.getLogger("DataLossPreventionLogger");

    /**
     * Builds the name by plain string concatenation, so resourceID 42 gives
     * "Default_DlpCorpBoundary_42" and a null ID gives "Default_DlpCorpBoundary_null".
     */
    public String getDefaultBoundaryName(Long resourceID) {
        return "Default_DlpCorpBoundary_" + resourceID;
    }

    /**
     * The boundary ID takes precedence over the resource ID. For example, boundaryID 5 and
     * resourceID 9 join only PrinterToBoundaryRel. When neither ID is positive, no join is added
     * and every printer row is returned, optionally narrowed by customer.
     */
    public DataObject getDLPNetworkPrinter(Long customerID, Long boundaryID, Long resourceID) throws DataAccessException {
        Criteria criteria = null;
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DLPNetworkPrinters"));
        selectQuery.addSelectColumn(Column.getColumn("DLPNetworkPrinters", "*"));
        
        // The boundary ID test sits inside the join condition rather than in the WHERE criteria,
        // so setting the customer criteria below does not replace it.
        if (boundaryID != null && boundaryID > 0) {
            selectQuery.addJoin(new Join("DLPNetworkPrinters", "PrinterToBoundaryRel", new Criteria(
                    Column.getColumn("PrinterToBoundaryRel", "BOUNDARY_ID"), boundaryID, 0)
                    .and(new Criteria(Column.getColumn("DLPNetworkPrinters", "PRINTER_ID"),
                            Column.getColumn("PrinterToBoundaryRel", "PRINTER_ID"), 0)),
                    2));
        } else if (resourceID != null && resourceID > 0) {
            selectQuery.addJoin(new Join("DLPNetworkPrinters", "ResPolicyToPrinterRel", new Criteria(
                    Column.getColumn("ResPolicyToPrinterRel", "RESOURCE_ID"), resourceID, 0)
                    .and(new Criteria(Column.getColumn("DLPNetworkPrinters", "PRINTER_ID"),
                            Column.getColumn("ResPolicyToPrinterRel", "PRINTER_ID"), 0)),
                    2));
        }

        // A null, zero or negative customer ID adds no customer filter at all; it does not match
        // customer 0.
        if (customerID != null && customerID > 0) {
            criteria = new Criteria(Column.getColumn("DLPNetworkPrinters", "CUSTOMER_ID"), customerID, 0);
            selectQuery.setCriteria(criteria);
        }

        // Only DLPNetworkPrinters columns are selected, so the returned DataObject carries no
        // relation rows.
        return SyMUtil.getPersistence().get(selectQuery);
    }

    /**
     * Same selection rules as the printer lookup: the boundary takes precedence over the resource,
     * and non-positive IDs are ignored.
     */
    public DataObject getDLPEmailDomains(Long customerID, Long boundaryID, Long resourceID) throws DataAccessException {
        Criteria criteria = null;
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DLPEmailDomains"));
        selectQuery.addSelectColumn(Column.getColumn("DLPEmailDomains", "*"));
        if (boundaryID != null && boundaryID > 0) {
            // The relation table links on EMAIL_DOMAIN_ID, and the boundary ID is matched inside
            // the join condition so the later customer criteria cannot overwrite it.
            selectQuery.addJoin(new Join("DLPEmailDomains", "EmailDomainToBoundaryRel", new Criteria(
                    Column.getColumn("EmailDomainToBoundaryRel", "BOUNDARY_ID"), boundaryID, 0)
                    .and(new Criteria(Column.getColumn("DLPEmailDomains", "EMAIL_DOMAIN_ID"),
                            Column.getColumn("EmailDomainToBoundaryRel", "EMAIL_DOMAIN_ID"), 0)),
                    2));
        } else if (resourceID != null && resourceID > 0) {
            selectQuery.addJoin(new Join("DLPEmailDomains", "ResPolicyToEmailDomainRel", new Criteria(
                    Column.getColumn("ResPolicyToEmailDomainRel", "RESOURCE_ID"), resourceID, 0)
                    .and(new Criteria(Column.getColumn("DLPEmailDomains", "EMAIL_DOMAIN_ID"),
                            Column.getColumn("ResPolicyToEmailDomainRel", "EMAIL_DOMAIN_ID"), 0)), 2));
        }
        
        if (customerID != null && customerID > 0) {
            criteria = new Criteria(Column.getColumn("DLPEmailDomains", "CUSTOMER_ID"), customerID, 0);
            selectQuery.setCriteria(criteria);
        }

        return SyMUtil.getPersistence().get(selectQuery);
    }

    /**
     * Same pattern as the printer and email lookups. The relation tables here name the key
     * DLP_WEB_DOMAIN_ID, while the element table names it WEB_DOMAIN_ID.
     */
    public DataObject getDLPWebDomains(Long customerID, Long boundaryID, Long resourceID) throws DataAccessException {
        Criteria criteria = null;
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DLPWebDomains"));
        selectQuery.addSelectColumn(Column.getColumn("DLPWebDomains", "*"));
        
        if (boundaryID != null && boundaryID > 0) {
            selectQuery.addJoin(new Join("DLPWebDomains", "WebDomainsToBoundaryRel", new Criteria(
                    Column.getColumn("WebDomainsToBoundaryRel", "BOUNDARY_ID"), boundaryID, 0)
                    .and(new Criteria(Column.getColumn("DLPWebDomains", "WEB_DOMAIN_ID"),
                            Column.getColumn("WebDomainsToBoundaryRel", "DLP_WEB_DOMAIN_ID"), 0)), 2));
        } else if (resourceID != null && resourceID > 0) {
            selectQuery.addJoin(new Join("DLPWebDomains", "ResPolicyToWebDomainRel", new Criteria(
                    Column.getColumn("ResPolicyToWebDomainRel", "RESOURCE_ID"), resourceID, 0)
                    .and(new Criteria(Column.getColumn("DLPWebDomains", "WEB_DOMAIN_ID"),
                            Column.getColumn("ResPolicyToWebDomainRel", "DLP_WEB_DOMAIN_ID"), 0)), 2));
        }
        
        // Applied as the whole WHERE clause. The boundary or resource restriction lives in the
        // join condition, so both filters hold together.
        if (customerID != null && customerID > 0) {
            criteria = new Criteria(Column.getColumn("DLPWebDomains", "CUSTOMER_ID"), customerID , 0);
            selectQuery.setCriteria(criteria);
        }

        return SyMUtil.getPersistence().get(selectQuery);
    }

    /**
     * A null or zero ID returns every browser key from DLP_BROWSERS. This is that map's own key
     * set, not a copy. A negative ID is not treated as "all" and is queried like any other value.
     */
    public Set<Long> getDLPBrowsersForBoundary(Long boundaryId) throws Exception {
        if (boundaryId == null || boundaryId == 0) {
            return DlpBrowserConstants.DLP_BROWSERS.keySet();
        } else {
    		SelectQuery sQ = new SelectQueryImpl(Table.getTable("BrowserToBoundaryRel"));
        	Column column = Column.getColumn("BrowserToBoundaryRel", "BROWSER_ID");
        	sQ.addSelectColumn(column);
    		sQ.setCriteria(new Criteria(Column.getColumn("BrowserToBoundaryRel", "BOUNDARY_ID"), boundaryId, 0));
        	List<Column> groupByColumns = new ArrayList<>();
        	groupByColumns.add(column);
			// Grouping on BROWSER_ID returns each browser once even if it is linked to the
			// boundary more than once. The HashSet would also drop repeats.
			sQ.setGroupByClause(new GroupByClause(groupByColumns));
        	Set<Long> browserIds = new HashSet<>();
        	DMDataSetWrapper dataSet = DMDataSetWrapper.executeQuery(sQ);
           	while (dataSet.next()) {
           		// Column index 1 is the only selected column, BROWSER_ID, read as a Long.
           		browserIds.add((Long)dataSet.getValue(1));
           	}
        	return browserIds;
        }
    }

    /**
     * Same as the boundary variant, but reads links from ResPolicyToBrowserRel keyed by
     * RESOURCE_ID. A null or zero ID returns the full constant key set.
     */
    public Set<Long> getDLPBrowsersForResource(Long resourceId) throws Exception {
        if (resourceId == null || resourceId == 0) {
            return DlpBrowserConstants.DLP_BROWSERS.keySet();
        } else {
    		SelectQuery sQ = new SelectQueryImpl(Table.getTable("ResPolicyToBrowserRel"));
        	Column column = Column.getColumn("ResPolicyToBrowserRel", "BROWSER_ID");
        	sQ.addSelectColumn(column);
    		sQ.setCriteria(new Criteria(Column.getColumn("ResPolicyToBrowserRel", "RESOURCE_ID"), resourceId, 0));
        	List<Column> groupByColumns = new ArrayList<>();
        	groupByColumns.add(column);
			sQ.setGroupByClause(new GroupByClause(groupByColumns));
        	Set<Long> browserIds = new HashSet<>();
        	DMDataSetWrapper dataSet = DMDataSetWrapper.executeQuery(sQ);
           	while (dataSet.next()) {
           		browserIds.add((Long)dataSet.getValue(1));
           	}
        	return browserIds;
        }
    }

    /**
     * Returns product rows together with their vendor-relation and vendor rows, restricted to
     * PLATFORM_ID 1 and filtered against the cached unknown product and vendor IDs. Rows are
     * sorted by vendor name, then by product name within each vendor.
     */
    public DataObject getApps(Long customerID, Long boundaryID, Long resourceId) throws DataAccessException {
        // The unknown-app IDs come from a cache keyed by the current customer from
        // CustomerInfoUtil. The map must hold "PRODUCT_ID" and "VENDOR_ID" entries, because both
        // are read below.
        HashMap unknownApps = DLPApiFactoryProvider.getDLPMetaDataApi().getUnknownAppIDsFromCache(1, CustomerInfoUtil.getInstance().getCustomerId());
        Criteria criteria = null;
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ACPProductDetails"));
        selectQuery.addSelectColumn(Column.getColumn("ACPProductDetails", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ACPProductVendorRel", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ACPVendorDetails", "*"));
        selectQuery.addJoin(new Join("ACPProductDetails", "ACPProductVendorRel", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 2));
        selectQuery.addJoin(new Join("ACPProductVendorRel", "ACPVendorDetails", new String[]{"VENDOR_ID"}, new String[]{"VENDOR_ID"}, 2));
        if (boundaryID != null && boundaryID > 0) { // Boundary uses Corporate Boundary Ids
            // Links go through PRODUCT_VENDOR_ID in ACPProductVendorRel, so a boundary or resource
            // selects product-vendor pairs rather than bare product IDs.
            selectQuery.addJoin(new Join("ACPProductVendorRel", "ProductsToBoundaryRel", new Criteria(Column.getColumn("ProductsToBoundaryRel", "BOUNDARY_ID"), boundaryID, 0).and(new Criteria(
                    Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"), Column.getColumn("ProductsToBoundaryRel", "PRODUCT_VENDOR_ID"), 0)), 2));
        } else if (resourceId != null && resourceId > 0) {
            selectQuery.addJoin(new Join("ACPProductVendorRel", "ResPolicyToProductsRel", new Criteria(Column.getColumn("ResPolicyToProductsRel", "RESOURCE_ID"), resourceId, 0).and(new Criteria(
                    Column.getColumn("ACPProductVendorRel", "PRODUCT_VENDOR_ID"), Column.getColumn("ResPolicyToProductsRel", "PRODUCT_VENDOR_ID"), 0)), 2));
        }
        Criteria unknownProdIDCrit = new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_ID"), unknownApps.get("PRODUCT_ID"), 1);
        Criteria unknownVendIDCrit = new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_ID"), unknownApps.get("VENDOR_ID"), 1);
        Criteria platformCriteria = new Criteria(Column.getColumn("ACPProductDetails", "PLATFORM_ID"), Integer.valueOf(1), 0);
        // All three conditions are combined with AND and set once as the WHERE clause. The
        // boundary or resource filter stays in the join condition above.
        criteria = unknownProdIDCrit.and(unknownVendIDCrit).and(platformCriteria);
        selectQuery.setCriteria(criteria);
        List sortList = new ArrayList();
        sortList.add(new SortColumn(Column.getColumn("ACPVendorDetails", "VENDOR_NAME"), true));
        sortList.add(new SortColumn(Column.getColumn("ACPProductDetails", "PRODUCT_NAME"), true));
        selectQuery.addSortColumns(sortList);

        return SyMUtil.getPersistence().get(selectQuery);

    }

    /**
     * Builds and returns the device query without running it; the caller executes it. The base
     * table and its column names come from the DCM metadata API, so no device column name is
     * hard-coded here.
     */
    public SelectQuery getDevices(Long customerID, Long boundaryID, Long resourceID) throws Exception {

        DerivedTable dcmTable = DCMApiFactoryProvider.getDCMMetaDataApi().getDCMTable();
        HashMap columnNames = DCMApiFactoryProvider.getDCMMetaDataApi().getDCMTableColumn();
        String deviceInstanceID = columnNames.get("deviceInstanceID").toString();
        String deviceInstanceDetailsTypeID = columnNames.get("deviceInstanceDetailsTypeID").toString();
        String deviceInstanceCustomerID = columnNames.get("deviceInstanceCustomerID").toString();
        SelectQuery selectQuery = new SelectQueryImpl(((Table) dcmTable));
        // Columns of the derived table are addressed through the name "dcmTable", so this string
        // has to match the alias that the DCM API gives its derived table.
        selectQuery.addSelectColumn(Column.getColumn("dcmTable", "*"));
        // The device type is selected under the alias "DLPDeviceTypes.DEVICE_TYPE_ID", and readers
        // of the result look it up by that alias.
        selectQuery.addSelectColumn(Column.getColumn("DLPDevices", "DEVICE_TYPE_ID", "DLPDeviceTypes.DEVICE_TYPE_ID"));
        selectQuery.addJoin(new Join((Table) dcmTable, Table.getTable("DLPDevices"), new String[] { deviceInstanceID }, new String[] { "DEVICE_INSTANCE_ID" }, 1));
        Criteria criteria = new Criteria(Column.getColumn("dcmTable", deviceInstanceDetailsTypeID), DlpCorpBoundaryConstants.DLPDEVICES, 8);
        // A device qualifies through either its DCM detail type or its DLPDevices type. The
        // customer condition below is ANDed onto the combined pair, not onto the second term
        // alone.
        criteria = criteria.or(new Criteria(Column.getColumn("DLPDevices", "DEVICE_TYPE_ID"), DlpCorpBoundaryConstants.DLPDEVICES, 8));
        if (customerID != null && customerID > 0) {
            criteria = criteria.and(new Criteria(Column.getColumn("dcmTable", deviceInstanceCustomerID), customerID, 0));
        }
        // Unlike the other lookups, this only checks for null. A boundaryID of 0 still adds the
        // relation join and matches BOUNDARY_ID 0, and the resource branch is then skipped.
        if (boundaryID != null) {
            selectQuery.addJoin(new Join((Table) dcmTable, Table.getTable("DeviceToBoundaryRel"), new Criteria(Column.getColumn("DeviceToBoundaryRel", "BOUNDARY_ID"), boundaryID, 0).and(new Criteria(Column.getColumn("dcmTable", deviceInstanceID), Column.getColumn("DeviceToBoundaryRel", "DEVICE_INSTANCE_ID"), 0)), 2));
         }
         else if (resourceID != null) {
            selectQuery.addJoin(new Join((Table) dcmTable, Table.getTable("ResPolicyToDeviceRel"), new Criteria(Column.getColumn("ResPolicyToDeviceRel", "RESOURCE_ID"), resourceID, 0).and(new Criteria(Column.getColumn("dcmTable", deviceInstanceID), Column.getColumn("ResPolicyToDeviceRel", "DEVICE_INSTANCE_ID"), 0)), 2));
         }
        // Set after both join branches so that the type and customer conditions apply whichever
        // relation join was added.
        selectQuery.setCriteria(criteria);

        return selectQuery;

    }

    /**
     * Fetches one boundary row along with its product and browser relation rows in a single
     * DataObject, keyed by the given boundary ID.
     */
    public DataObject getBoundary(Long boundaryID) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CorporateBoundary"));
        selectQuery.addSelectColumn(Column.getColumn("CorporateBoundary", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ProductsToBoundaryRel", "*"));
        selectQuery.addSelectColumn(Column.getColumn("BrowserToBoundaryRel", "*"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("CorporateBoundary", "BOUNDARY_ID"), boundaryID, 0));
        selectQuery.addJoin(new Join("CorporateBoundary", "ProductsToBoundaryRel", new String[] { "BOUNDARY_ID" }, new String[] { "BOUNDARY_ID" }, 1));
        selectQuery.addJoin(new Join("CorporateBoundary", "BrowserToBoundaryRel", new String[] { "BOUNDARY_ID" }, new String[] { "BOUNDARY_ID" }, 1));
        return SyMUtil.getPersistence().get(selectQuery);
    }

    /**
     * Creates the boundary when no row exists for "boundaryID", and otherwise updates only the
     * modifying user, modified time, email client and watermark text. Name, customer and creator
     * are set only at creation. Returns the boundary ID read back from the persisted DataObject.
     */
    public Long addUpdateBoundary(HashMap<String,Object> boundaryMap) throws DataAccessException {
        // The map must hold a Boolean "watermarkEnabled", and a String "watermarkText" whenever
        // that flag is true; a missing value fails on unboxing or on isEmpty. Text is kept only
        // when it is enabled and non-empty. For example, enabled=false with "Confidential" stores
        // "".
        String watermarkText = ((Boolean)boundaryMap.get("watermarkEnabled")) && !((String)boundaryMap.get("watermarkText")).isEmpty() ? (String)boundaryMap.get("watermarkText") : "";
		DataObject dataObject = new DlpCommonUtil().getRecord("CorporateBoundary", "BOUNDARY_ID",
				boundaryMap.get("boundaryID"));
        Row row;
        if (dataObject == null || dataObject.isEmpty()) {
            row = new Row("CorporateBoundary");
            // A fresh DataObject is needed because getRecord may have returned null, and the new
            // row has to be added to a usable container.
            dataObject = SyMUtil.getPersistence().constructDataObject();
            row.set("BOUNDARY_NAME", boundaryMap.get("boundaryName"));
            row.set("CUSTOMER_ID", boundaryMap.get("customerID"));
            row.set("CREATED_USERID", boundaryMap.get("createdUserID"));
            row.set("MODIFIED_USERID", boundaryMap.get("modifiedUserID"));
            row.set("CREATED_TIME", boundaryMap.get("createdTime"));
            row.set("MODIFIED_TIME", boundaryMap.get("modifiedTime"));
            row.set("CORPORATE_EMAIL", boundaryMap.get("emailClient"));
            row.set("WATERMARK_TEXT", watermarkText);
            dataObject.addRow(row);
        } else {
            row = dataObject.getFirstRow("CorporateBoundary");
            row.set("MODIFIED_USERID", boundaryMap.get("modifiedUserID"));
            row.set("MODIFIED_TIME", boundaryMap.get("modifiedTime"));
            row.set("CORPORATE_EMAIL", boundaryMap.get("emailClient"));
            row.set("WATERMARK_TEXT", watermarkText);
            dataObject.updateRow(row);
        }
        // One update call persists either the added row or the changed row. The returned
        // DataObject is then read, so a newly created boundary yields its stored ID.
        dataObject = SyMUtil.getPersistence().update(dataObject);
        return (Long) dataObject.getRow("CorporateBoundary").get("BOUNDARY_ID");
    }

    /**
     * Only the modified user and modified time are changed; every other boundary column is left as
     * stored.
     */
    public void updateBoundaryModifiedDetails(Long boundaryID, Long modifiedTime, Long modifiedUserID) throws DataAccessException{
    	DataObject dataObject = new DlpCommonUtil().getRecord("CorporateBoundary", "BOUNDARY_ID",
				boundaryID);
    	// When no boundary row is found, nothing is changed in memory before the update call
    	// below.
    	if (dataObject!=null && !dataObject.isEmpty()) {
		    Row row = dataObject.getFirstRow("CorporateBoundary");
		    row.set("MODIFIED_USERID", modifiedUserID);
		    row.set("MODIFIED_TIME", modifiedTime);
		    dataObject.updateRow(row);
    	}
    	SyMUtil.getPersistence().update(dataObject);
    }
    
    /**
     * Returns one ID per distinct value: IDs of values that already exist come first, then IDs of
     * newly inserted rows. Existing rows are matched by WEB_DOMAIN_VAL alone; the customer ID is
     * written only onto new rows. For example, input [a.com, b.com] with a.com stored as ID 7
     * returns [7, the new ID of b.com].
     */
    public List<Long> addDLPWebDomain(List<String> webDomainVals, Long customerID ) throws DataAccessException{
        // Copied because matched values are removed below, and the caller's list must not be
        // changed.
        webDomainVals = new ArrayList<>(webDomainVals);
        List<Long> webDomainIDs = new ArrayList<Long>();
        DataObject dataObject = new DlpCommonUtil()
				.getRecordINCriteria("DLPWebDomains", "WEB_DOMAIN_VAL", webDomainVals.toArray());
        Row row;
        if (dataObject != null && !dataObject.isEmpty()) {
			Iterator itr = dataObject.getRows("DLPWebDomains");
			while (itr.hasNext()) {
				row = (Row) itr.next();
				webDomainIDs.add((Long) row.get("WEB_DOMAIN_ID"));
				// Each matched row removes one equal entry, so whatever remains in the list is
				// what still needs inserting.
				webDomainVals.remove((String) row.get("WEB_DOMAIN_VAL"));
			}
        }
        // When every value already exists, the method returns without building an empty insert.
        if (webDomainVals.isEmpty()) {
			return webDomainIDs;
        }
        dataObject = SyMUtil.getPersistence().constructDataObject();
        for (String webDomain : webDomainVals) {
            row = new Row("DLPWebDomains");
            row.set("WEB_DOMAIN_VAL", webDomain);
            row.set("CUSTOMER_ID", customerID);
            dataObject.addRow(row);
        }
        dataObject = SyMUtil.getPersistence().add(dataObject);
        // The IDs are read from the DataObject returned by add, which holds the newly stored rows.
        webDomainIDs.addAll(DBUtil.getColumnValuesAsList(dataObject.getRows("DLPWebDomains"), "WEB_DOMAIN_ID"));
         return webDomainIDs;
    }
    
    /**
     * Inserts one DLPDevices row per map using the keys "deviceInstanceID" and
     * "supportedDeviceID", without checking for rows that already exist. All rows are written in
     * one add call.
     */
    public void addDLPDevice(List<HashMap<String,Object>> devicesMap) throws DataAccessException {
        DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
        Row row;
        for (Map<String, Object> addedDevice : devicesMap) {
            row = new Row("DLPDevices");
            row.set("DEVICE_INSTANCE_ID", addedDevice.get("deviceInstanceID"));
            row.set("DEVICE_TYPE_ID", addedDevice.get("supportedDeviceID"));
            dataObject.addRow(row);
        }
        SyMUtil.getPersistence().add(dataObject);
    }

    /**
     * Links each ID to the boundary in one add call. The IDs are expected to come from
     * addDLPWebDomain and are stored in DLP_WEB_DOMAIN_ID, the column that getDLPWebDomains joins
     * on.
     */
    public void addWebDomainRel(Long boundaryID, List<Long> dlpWebDomainIDs) throws DataAccessException {
        DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
        Row row;
        for (Long webDomaindID : dlpWebDomainIDs) {
            row = new Row("WebDomainsToBoundaryRel");
            row.set("BOUNDARY_ID", boundaryID);
            row.set("DLP_WEB_DOMAIN_ID", webDomaindID);
            dataObject.addRow(row);
        }
        SyMUtil.getPersistence().add(dataObject);
    }

    /**
     * Browser IDs are stored as given; getDLPBrowsersForBoundary reads them back from the same
     * BROWSER_ID column.
     */
    public void addBrowserRel(Long boundaryID, List<Long> browserIDs) throws DataAccessException {
        DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
        Row row;
        for (Long browserID : browserIDs) {
            row = new Row("BrowserToBoundaryRel");
            row.set("BOUNDARY_ID", boundaryID);
			row.set("BROWSER_ID", browserID);
            dataObject.addRow(row);
        }
        SyMUtil.getPersistence().add(dataObject);
    }

    /**
     * Stores device instance IDs against the boundary in DeviceToBoundaryRel, the table that
     * getDevices joins when given a boundary ID.
     */
    public void addDeviceRel(Long boundaryID, List<Long> deviceInstanceIds) throws DataAccessException {
        DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
        Row row;
        for (Long deviceInstanceId : deviceInstanceIds) {
            row = new Row("DeviceToBoundaryRel");
            row.set("BOUNDARY_ID", boundaryID);
            row.set("DEVICE_INSTANCE_ID", deviceInstanceId);
            dataObject.addRow(row);
        }
        SyMUtil.getPersistence().add(dataObject);
    }

    /**
     * Although the parameter is named productIDs, each value goes into PRODUCT_VENDOR_ID, so
     * callers must pass product-vendor IDs like those returned by getProductVendorId4Predefined.
     */
    public void addProductRel(Long boundaryID, List<Long> productIDs) throws DataAccessException {
        DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
        Row row;
        for (Long productID : productIDs) {
            row = new Row("ProductsToBoundaryRel");
            row.set("BOUNDARY_ID", boundaryID);
            row.set("PRODUCT_VENDOR_ID", productID);
            dataObject.addRow(row);
        }
        SyMUtil.getPersistence().add(dataObject);
    }

    /**
     * Same reuse-then-insert flow as addDLPWebDomain. Existing EMAIL_DOMAIN values supply their
     * IDs first, and only the remaining values become new rows tagged with customerID.
     */
    public List<Long> addDLPEmailDomain(List<String> emailDomains, Long customerID) throws DataAccessException{
        emailDomains = new ArrayList<>(emailDomains);
        List<Long> emailDomainIDs = new ArrayList<Long>();
        DataObject dataObject = new DlpCommonUtil()
				.getRecordINCriteria("DLPEmailDomains", "EMAIL_DOMAIN", emailDomains.toArray());
        Row row;
        if (dataObject != null && !dataObject.isEmpty()) {
            Iterator itr = dataObject.getRows("DLPEmailDomains");
            while (itr.hasNext()) {
                row = (Row)itr.next();
                emailDomainIDs.add((Long)row.get("EMAIL_DOMAIN_ID"));
                // Removes one matching entry, so the list ends up holding only the domains that
                // have no stored row yet.
                emailDomains.remove((String)row.get("EMAIL_DOMAIN"));
            }
        }
        if (emailDomains.isEmpty()) {
            return emailDomainIDs;
        }
        dataObject = SyMUtil.getPersistence().constructDataObject();
        for (String emailDomain : emailDomains) {
            row = new Row("DLPEmailDomains");
            row.set("EMAIL_DOMAIN", emailDomain);
            row.set("CUSTOMER_ID", customerID);
            dataObject.addRow(row);
        }
        // The IDs of the new rows are appended after the reused ones, so the order of the returned
        // list does not follow the input order.
        dataObject = SyMUtil.getPersistence().add(dataObject);
        emailDomainIDs.addAll(DBUtil.getColumnValuesAsList(dataObject.getRows("DLPEmailDomains"), "EMAIL_DOMAIN_ID"));
         return emailDomainIDs;
    }

    /**
     * Writes one EmailDomainToBoundaryRel row per ID in a single add call. The IDs are normally
     * the output of addDLPEmailDomain.
     */
    public void addEmailDomainRel(Long boundaryID, List<Long> emailDomainIDs) throws DataAccessException {
        DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
        Row row;
        for (Long emailDomainID : emailDomainIDs) {
            row = new Row("EmailDomainToBoundaryRel");
            row.set("BOUNDARY_ID", boundaryID);
            row.set("EMAIL_DOMAIN_ID", emailDomainID);
            dataObject.addRow(row);
        }
        SyMUtil.getPersistence().add(dataObject);
    }

    /**
     * Same reuse-then-insert flow, keyed on PRINTER_NAME. Names already stored return their
     * PRINTER_ID, and the rest are inserted with the given customer ID.
     */
    public List<Long> addDLPNetworkPrinter(List<String> printerNames, Long customerID) throws DataAccessException{
        printerNames = new ArrayList<>(printerNames);
        List<Long> printerIDs = new ArrayList<Long>();
        DataObject dataObject = new DlpCommonUtil()
				.getRecordINCriteria("DLPNetworkPrinters", "PRINTER_NAME", printerNames.toArray());
        Row row;
        if (dataObject != null && !dataObject.isEmpty()) {
            Iterator itr = dataObject.getRows("DLPNetworkPrinters");
            while (itr.hasNext()) {
                row = (Row)itr.next();
                printerIDs.add((Long)row.get("PRINTER_ID"));
                printerNames.remove((String)row.get("PRINTER_NAME"));
            }
        }
        // When every name already exists, the method returns without an insert.
        if (printerNames.isEmpty()) {
            return printerIDs;
        }
        dataObject = SyMUtil.getPersistence().constructDataObject();
        for (String printerName : printerNames) {
            row = new Row("DLPNetworkPrinters");
            row.set("PRINTER_NAME", printerName);
            row.set("CUSTOMER_ID", customerID);
            dataObject.addRow(row);
        }
        dataObject = SyMUtil.getPersistence().add(dataObject);
        printerIDs.addAll(DBUtil.getColumnValuesAsList(dataObject.getRows("DLPNetworkPrinters"), "PRINTER_ID"));
         return printerIDs;
    }

    /**
     * Links printer IDs, normally those from addDLPNetworkPrinter, to the boundary in one add
     * call.
     */
    public void addNetworkPrinterRel(Long boundaryID, List<Long> printerIDs) throws DataAccessException {
        DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
        Row row;
        for (Long printerID : printerIDs) {
            row = new Row("PrinterToBoundaryRel");
            row.set("BOUNDARY_ID", boundaryID);
            row.set("PRINTER_ID", printerID);
            dataObject.addRow(row);
        }
        SyMUtil.getPersistence().add(dataObject);
    }

    /**
     * Deletes the DLPDevices rows selected by DEVICE_INSTANCE_ID against the given IDs. Relation
     * rows in DeviceToBoundaryRel are not touched here.
     */
    public void deleteDlpDeviceMappings(List<Long> deviceIDs) throws DataAccessException {
        DeleteQuery deleteQuery = new DeleteQueryImpl("DLPDevices");
        deleteQuery.setCriteria(new Criteria(Column.getColumn("DLPDevices", "DEVICE_INSTANCE_ID"), deviceIDs.toArray(), 8));
        SyMUtil.getPersistence().delete(deleteQuery);
    }

    /**
     * Flattens the boundary elements associated with a policy into one list of display strings, in
     * this order: web domain values, printer names, device paths, then email domains. The device
     * table name and its path column come from DCM metadata, because they are not fixed names.
     */
    public List<String> getCGAssociatedFPBoundaries(Long policyID) throws Exception {

        List<String> boundaryList = new ArrayList<>();
        HashMap dcmTableColumns = DCMApiFactoryProvider.getDCMMetaDataApi().getDCMTableColumn();
        String deviceInstanceTable = dcmTableColumns.get("deviceInstanceTable").toString();
        String deviceInstancePath = dcmTableColumns.get("deviceInstancePath").toString();

        // The select query is built by DlpDeploymentSummaryUtil and run here, so the DataObject
        // holds rows of all four element tables at once.
        DataObject dataObject = SyMUtil.getPersistence().get(new DlpDeploymentSummaryUtil().getCGAssociatedBoundariesDO(policyID));

        Iterator devicesItr = dataObject.getRows(deviceInstanceTable);
        Iterator netPrinterItr = dataObject.getRows("DLPNetworkPrinters");
        Iterator webItr = dataObject.getRows("DLPWebDomains");
        Iterator emailItr = dataObject.getRows("DLPEmailDomains");

        boundaryList.addAll(DBUtil.getColumnValuesAsList(webItr, "WEB_DOMAIN_VAL"));
        boundaryList.addAll(DBUtil.getColumnValuesAsList(netPrinterItr, "PRINTER_NAME"));
        boundaryList.addAll(DBUtil.getColumnValuesAsList(devicesItr, deviceInstancePath));
        boundaryList.addAll(DBUtil.getColumnValuesAsList(emailItr, "EMAIL_DOMAIN"));

        return boundaryList;
    }
    
	/**
	 * Resolves a browser to its product-vendor ID, checking the per-customer cache first. On a
	 * miss the ID is fetched or created through the metadata API and then cached, so later calls
	 * for the same browser and customer skip the API.
	 */
	public Long getProductVendorId4Predefined(Long browserId, Long customerId, Long userId) throws Exception {
		Long productVendorId = DlpCacheUtil.getBrowsersProductVendorIdFromCache(browserId, customerId);
		if (productVendorId == null) {
			String productName = "";
			String vendorName = "";
			// The browser ID is unboxed for this comparison, so a null ID fails here, but only on
			// a cache miss. The value -1 is handled apart from the browser map and uses fixed
			// product and vendor names.
			if (browserId == -1) {
				productName = "Microsoft Outlook";
				vendorName = "Microsoft Corporation";
			} else {
				productName = DlpBrowserConstants.DLP_BROWSERS.get(browserId);
				// The vendor is looked up by product name, not by browser ID, so both constant
				// maps have to agree on the product's name.
				vendorName = DlpBrowserConstants.DLP_BROWSER_VENDORS.get(productName);
			}
			ProductBean productBean = new ProductBean(null, productName, vendorName);
			// The API returns the ID as a String. A non-numeric value makes parseLong throw, and
			// in that case nothing is cached.
			productVendorId = Long.parseLong(
					DLPApiFactoryProvider.getDLPMetaDataApi().getOrAddProductVendorID(customerId, userId, productBean.fetchAsJSON()));
			DlpCacheUtil.setBrowsersProductVendorIdToCache(browserId, customerId, productVendorId);
		}
		return productVendorId;
	}
}
