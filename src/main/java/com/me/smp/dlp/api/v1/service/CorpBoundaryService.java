/*
 * Reads and writes corporate boundary configuration. A boundary has a row of its own settings and
 * links to email domains, web domains, browsers, products, devices and network printers. The list
 * getters turn CorpBoundaryUtil query results into beans. getBoundary combines them into one map
 * keyed by field name. addBoundary and updateBoundary take a map of the same shape: updateBoundary
 * first clears every relation table for the boundary, then both rebuild the links through
 * addUpdateBoundary, which creates any entries that still lack an ID. Each write ends by notifying
 * the corp boundary listeners with an added, modified or deleted code.
 */
package com.me.smp.dlp.api.v1.service;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.server.factory.DCMApiFactoryProvider;
import com.me.dc.server.factory.DLPApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.smp.common.util.DIPUtil;
import com.me.smp.dlp.api.v1.model.BrowserBean;
import com.me.smp.dlp.api.v1.model.DeviceBean;
import com.me.smp.dlp.api.v1.model.EmailDomainBean;
import com.me.smp.dlp.api.v1.model.NetworkPrinterBean;
import com.me.smp.dlp.api.v1.model.ProductBean;
import com.me.smp.dlp.api.v1.model.WebDomainBean;
import com.me.smp.dlp.core.constants.DlpBrowserConstants;
import com.me.smp.dlp.core.constants.DlpCorpBoundaryConstants;
import com.me.smp.dlp.core.constants.DlpFalsePositiveConstants;
import com.me.smp.dlp.core.constants.DlpListenerConstants;
import com.me.smp.dlp.core.listener.corpboundary.CorpBoundaryEvent;
import com.me.smp.dlp.core.listener.corpboundary.CorpBoundaryHandler;
import com.me.smp.dlp.core.util.CorpBoundaryUtil;
import com.me.smp.dlp.core.util.DlpCommonUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class CorpBoundaryService {

    /**
     * Shared by every method; each catch block logs the class, the method name and the exception
     * at SEVERE, then rethrows, so callers still see the failure.
     */
    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
    /**
     * Fills the first placeholder of every log message, paired with a per-method sourceMethod
     * string.
     */
    private static final String SOURCE_CLASS = CorpBoundaryService.class.getName();

    /**
     * Returns an empty list, never null, when the util gives back a null or empty DataObject;
     * otherwise one bean per DLPNetworkPrinters row, in row order.
     */
    public List<NetworkPrinterBean> getNetworkPrinter(final Long customerID, final Long boundaryId) throws DataAccessException {
        String sourceMethod = "getNetworkPrinter";

        List<NetworkPrinterBean> printers = new ArrayList<>();
        try {
            CorpBoundaryUtil corpBoundaryUtil = new CorpBoundaryUtil();
            // The third argument is passed as null here and in the other domain getters, so
            // results are filtered only by the customer and boundary IDs given.
            DataObject printersDO = corpBoundaryUtil.getDLPNetworkPrinter(customerID, boundaryId, null);
            if (printersDO != null && !printersDO.isEmpty()) {
                Iterator itr = printersDO.getRows("DLPNetworkPrinters");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    printers.add(new NetworkPrinterBean((Long) row.get("PRINTER_ID"), (String) row.get("PRINTER_NAME")));
                }
            }
            return printers;
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw exception;
        }
    }

    /**
     * Same pattern as getNetworkPrinter: each DLPWebDomains row becomes a bean built from its ID
     * and value, and an empty or null result yields an empty list.
     */
    public List<WebDomainBean> getWebDomains(final Long customerID, final Long boundaryID) throws DataAccessException {
        String sourceMethod = "getWebDomains";
        List<WebDomainBean> domains = new ArrayList<>();
        try {
            CorpBoundaryUtil corpBoundaryUtil = new CorpBoundaryUtil();
            DataObject domainDO = corpBoundaryUtil.getDLPWebDomains(customerID, boundaryID, null);
            if (domainDO != null && !domainDO.isEmpty()) {
                Iterator itr = domainDO.getRows("DLPWebDomains");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    domains.add(new WebDomainBean((Long) row.get("WEB_DOMAIN_ID"), (String) row.get("WEB_DOMAIN_VAL")));
                }
            }
            return domains;
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw exception;
        }
    }

    /**
     * Needs no database access: builds one bean per key of DLP_BROWSERS, in that map's key order.
     * The vendor is looked up by the browser's name, not its ID, so a name missing from
     * DLP_BROWSER_VENDORS gives a bean with a null vendor.
     */
    public List<BrowserBean> getBrowsers() {
        return DlpBrowserConstants.DLP_BROWSERS.keySet().stream()
                .map(browserID -> new BrowserBean(browserID, DlpBrowserConstants.DLP_BROWSERS.get(browserID),
                        DlpBrowserConstants.DLP_BROWSER_VENDORS.get(DlpBrowserConstants.DLP_BROWSERS.get(browserID))))
                .collect(Collectors.toList());
    }

    /**
     * One bean per ACPProductVendorRel row; the product and vendor names come from the detail rows
     * in the same DataObject, matched on PRODUCT_ID and VENDOR_ID.
     */
    public List<ProductBean> getProducts(final Long customerID, final Long boundaryId) throws DataAccessException {
        String sourceMethod = "getProducts";

        List<ProductBean> products = new ArrayList<>();
        try {
            CorpBoundaryUtil corpBoundaryUtil = new CorpBoundaryUtil();
            DataObject productsDO = corpBoundaryUtil.getApps(customerID, boundaryId, null);
            if (productsDO != null && !productsDO.isEmpty()) {
                Iterator itr = productsDO.getRows("ACPProductVendorRel");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    Long productVendorID = (Long) row.get(("PRODUCT_VENDOR_ID"));
                    // The rel row's PRODUCT_ID selects the matching ACPProductDetails row; its
                    // name is trimmed before use.
                    Row productRow = productsDO.getRow("ACPProductDetails", new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_ID"), row.get("PRODUCT_ID"), 0));
                    String productName = productRow.get("PRODUCT_NAME").toString().trim();
                    Row vendorRow = productsDO.getRow("ACPVendorDetails", new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_ID"), row.get("VENDOR_ID"), 0));
                    // A rel row with no matching vendor row is labelled "Unclassified Vendor(s)"
                    // instead of being skipped.
                    String vendorName = vendorRow != null ? (String) vendorRow.get("VENDOR_NAME") : "Unclassified Vendor(s)";
                    products.add(new ProductBean(productVendorID, productName, vendorName));
                }
            }
            return products;
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw exception;
        }

    }

    /**
     * Runs a raw SelectQuery on its own connection and maps each row to a DeviceBean. Column names
     * come from the DCM metadata map rather than constants. As a side effect it deletes DLP device
     * mappings for devices that now also carry a DCM device type.
     */
    public List<DeviceBean> getDevices(final Long customerID, final Long boundaryId, final Long resourceID) throws Exception {
        String sourceMethod = "getDevices";
        Connection conn = null;
        DataSet deviceDS = null;
        List<Long> dlpDuplicateDeviceIDs = new ArrayList<>();
        List<DeviceBean> devices = new ArrayList<>();
        HashMap hashMap = new HashMap();
        try {
            // The DCM metadata map supplies the qualified column names for instance path, type ID,
            // instance ID and parent instance ID; a missing key makes toString throw, which is
            // logged and rethrown.
            hashMap = DCMApiFactoryProvider.getDCMMetaDataApi().getDCMTableColumn();
            String deviceInstancePath = hashMap.get("deviceInstancePath").toString();
            String deviceTypeID = hashMap.get("deviceTypeID").toString();
            String deviceInstanceID = hashMap.get("deviceInstanceID").toString();
            String parentDeviceInstanceID = hashMap.get("parentDeviceInstanceID").toString();
            CorpBoundaryUtil corpBoundaryUtil = new CorpBoundaryUtil();
            SelectQuery selectQuery = corpBoundaryUtil.getDevices(customerID, boundaryId, resourceID);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            // The connection and DataSet are held in locals so the finally block can close them
            // whether the loop finishes or throws.
            conn = relationalAPI.getConnection();
            deviceDS = relationalAPI.executeQuery(selectQuery, conn);
            if (deviceDS != null) {
                while (deviceDS.next()) {
                    final Long deviceID = (Long) deviceDS.getValue(deviceInstanceID);
                    devices.add(new DeviceBean(deviceID,
                            (String) deviceDS.getValue(deviceInstancePath),
                            (String) deviceDS.getValue(parentDeviceInstanceID),
                            deviceDS.getValue(deviceTypeID) != null ? (Long) deviceDS.getValue(deviceTypeID) : (Long) deviceDS.getValue("DLPDeviceTypes.DEVICE_TYPE_ID")));
                    // A row with both type columns set has a DLP-side type that is shadowed by the
                    // DCM one. Its ID is collected so the extra DLP mapping can be removed after
                    // the loop.
                    if (deviceDS.getValue(deviceTypeID) != null && deviceDS.getValue("DLPDeviceTypes.DEVICE_TYPE_ID") != null) {
                        dlpDuplicateDeviceIDs.add(deviceID);
                    }
                }
            }
            if (!dlpDuplicateDeviceIDs.isEmpty()) {
                // Deletes only after the DataSet has been fully read, so the rows being read are
                // not changed while the iteration is still running.
                corpBoundaryUtil.deleteDlpDeviceMappings(dlpDuplicateDeviceIDs);
            }
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});

            throw exception;
        } finally {
            // Errors while closing are logged but not rethrown, so they never replace the result
            // or an exception already thrown from the try block.
            try {
                if (deviceDS != null) {
                    deviceDS.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, " {0} {1} Exception in closing connection :: {2}", new Object[]{SOURCE_CLASS, sourceMethod, ex});

            }
        }
        // Reached only on success, because the catch block rethrows; the list is empty when the
        // query matched nothing.
        return devices;
    }

    /**
     * Each DLPEmailDomains row becomes a bean of ID and domain string; a null or empty DataObject
     * gives an empty list.
     */
    public List<EmailDomainBean> getEmailDomains(final Long customerID, final Long boundaryId) throws Exception {
        String sourceMethod = "getEmailDomains";
        List<EmailDomainBean> emailDomainBeans = new ArrayList<>();
        try {
            CorpBoundaryUtil corpBoundaryUtil = new CorpBoundaryUtil();
            DataObject emailDomainsDO = corpBoundaryUtil.getDLPEmailDomains(customerID, boundaryId, null);
            if (emailDomainsDO != null && !emailDomainsDO.isEmpty()) {
                Iterator itr = emailDomainsDO.getRows("DLPEmailDomains");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    emailDomainBeans.add(new EmailDomainBean((Long) row.get("EMAIL_DOMAIN_ID"), (String) row.get("EMAIL_DOMAIN")));
                }
            }
            return emailDomainBeans;
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw exception;
        }

    }

    /**
     * Builds the map that addBoundary and updateBoundary accept, but not with the same element
     * types. Email domains, web domains, devices and printers are stored as bean lists, while
     * browsers and products are stored as plain ID lists.
     */
    public HashMap<String, Object> getBoundary(final Long boundaryID) throws Exception {
        String sourceMethod = "getBoundary";

        HashMap<String, Object> corpBoundaryMap = new HashMap<>();

        try {
            CorpBoundaryUtil corpBoundaryUtil = new CorpBoundaryUtil();
            DataObject boundaryDO = corpBoundaryUtil.getBoundary(boundaryID);

            // A boundary ID with no stored rows is turned into an exception instead of an empty
            // map.
            if (boundaryDO.isEmpty()) {
                throw new Exception("Error in retrieving corporate boundary :: BoundaryDO is empty");
            }

            Row row = boundaryDO.getRow("CorporateBoundary");
            corpBoundaryMap.put("boundaryID", boundaryID);
            corpBoundaryMap.put("emailClient", row.get("CORPORATE_EMAIL"));
            String watermarkText = (String) row.get("WATERMARK_TEXT");
            // The flag is derived from the text, not stored: "" gives false, any non-empty text
            // gives true. The column value must not be null.
            corpBoundaryMap.put("watermarkEnabled", !watermarkText.isEmpty());
            corpBoundaryMap.put("watermarkText", watermarkText);

            // Each nested getter is called with a null customer ID and this boundary ID. A failure
            // in any of them aborts the whole map.
            corpBoundaryMap.put("emailDomains", getEmailDomains(null, boundaryID));
            corpBoundaryMap.put("webDomains", getWebDomains(null, boundaryID));

            Iterator itr = boundaryDO.getRows("BrowserToBoundaryRel");
            // Collects the BROWSER_ID of every relation row into a list of Longs.
            List<Long> fieldIDs = DBUtil.getColumnValuesAsList(itr, "BROWSER_ID");
            corpBoundaryMap.put("browsers", fieldIDs);

            itr = boundaryDO.getRows("ProductsToBoundaryRel");
            fieldIDs = DBUtil.getColumnValuesAsList(itr, "PRODUCT_VENDOR_ID");
            corpBoundaryMap.put("products", fieldIDs);

            // Passing null as the resource ID means the device list may also trigger the
            // duplicate-mapping cleanup that getDevices performs.
            corpBoundaryMap.put("devices", getDevices(null, boundaryID, null));

            corpBoundaryMap.put("networkPrinters", getNetworkPrinter(null, boundaryID));

        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw exception;
        }
        return corpBoundaryMap;
    }

    /**
     * Creates the boundary and its links, then fires CORP_BOUNDARY_ADDED with the new ID.
     * Listeners run only if every write succeeded, because any exception skips them.
     */
    public Long addBoundary(final HashMap<String, Object> corpBoundaryMap, final Long customerID) throws Exception {
        String sourceMethod = "addBoundary";
        try {
            Long boundaryId = addUpdateBoundary(corpBoundaryMap, customerID);
            final CorpBoundaryEvent corpBoundaryEvent = new CorpBoundaryEvent(boundaryId, customerID);
            // 0 = boundary added
            new CorpBoundaryHandler().invokeCorpBoundaryListeners(corpBoundaryEvent, DlpListenerConstants.CORP_BOUNDARY_ADDED);
            return boundaryId;
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw exception;
        }
    }

    /**
     * Registers devices that have no instance ID yet and returns their IDs. Vendor, product and
     * serial are parsed from the parent instance path when possible, otherwise from the device's
     * own path.
     */
    public List<Long> addDeviceInstances(final List<DeviceBean> newDeviceBeans, final Long customerID) throws Exception {
        String sourceMethod = "addDeviceInstances";
        List<Long> deviceIDs = new ArrayList<>();
        List<HashMap<String, Object>> devicesMap = new ArrayList<>();
        try {
            for (DeviceBean newDeviceBean : newDeviceBeans) {
                String vendorID;
                String productID = "";
                String serialNo = "";
                String deviceTypeClass = "";
                boolean dip = false;
                // Only the CD-ROM, disk drive and printer type IDs get a class name; any other
                // type keeps an empty deviceName.
                if (newDeviceBean.getDeviceTypeID() == DlpCorpBoundaryConstants.CDROM_TYPEID) {
                    deviceTypeClass = "CDROM";
                } else if (newDeviceBean.getDeviceTypeID() == DlpCorpBoundaryConstants.DISKDRIVE_TYPEID) {
                    deviceTypeClass = "DiskDrive";
                } else if (newDeviceBean.getDeviceTypeID() == DlpCorpBoundaryConstants.PRINTER_TYPEID) {
                    deviceTypeClass = "Printer";
                }

                String parentInstancePath = newDeviceBean.getParentDeviceInstance();
                String deviceInstancePath = newDeviceBean.getDeviceInstancePath();
                vendorID = DIPUtil.convertDIPtoVendorID(parentInstancePath);
                // The parent path is used only when it yields both a vendor and a product ID. If
                // either comes back empty, dip is set and all three values are re-parsed from the
                // device's own instance path, so the values never mix the two sources.
                if (!vendorID.isEmpty()) {
                    productID = DIPUtil.convertDIPtoProductID(parentInstancePath);
                    if (!productID.isEmpty()) {
                        // The serial is taken from the parent path only on the branch where both
                        // vendor and product were found there.
                        serialNo = DIPUtil.convertDIPtoSerialNo(parentInstancePath);
                    } else {
                        dip = true;
                    }
                } else {
                    dip = true;
                }
                if (dip) {
                    vendorID = DIPUtil.convertDIPtoVendorID(deviceInstancePath);
                    productID = DIPUtil.convertDIPtoProductID(deviceInstancePath);
                    serialNo = DIPUtil.convertDIPtoSerialNo(deviceInstancePath);
                }
                HashMap newDeviceMap = new HashMap();
                // Every new entry starts with -1 as its instance ID; the IDs returned later are
                // read from the list that getDeviceIDFromDB gives back, not from these maps.
                newDeviceMap.put("deviceInstanceID", -1L);
                newDeviceMap.put("serialNumber", serialNo);
                newDeviceMap.put("customDeviceName", "");
                newDeviceMap.put("supportedDeviceID", newDeviceBean.getDeviceTypeID());
                newDeviceMap.put("trustedType", 0);
                newDeviceMap.put("productHexID", productID);
                newDeviceMap.put("vendorName", "--");
                newDeviceMap.put("deviceName", deviceTypeClass);
                newDeviceMap.put("vendorHexID", vendorID);
                newDeviceMap.put("productName", "--");
                newDeviceMap.put("deviceInstancePath", deviceInstancePath);
                newDeviceMap.put("agentData", false);
                newDeviceMap.put("parentDeviceInstancePath", parentInstancePath);
                devicesMap.add(newDeviceMap);
            }
            // The lookup runs before addDLPDevice and its returned list replaces devicesMap. Both
            // the insert and the returned IDs therefore use the list produced by the lookup.
            devicesMap = DLPApiFactoryProvider.getDLPMetaDataApi().getDeviceIDFromDB(devicesMap, customerID);
            CorpBoundaryUtil corpBoundaryUtil = new CorpBoundaryUtil();
            corpBoundaryUtil.addDLPDevice(devicesMap);
            // Output order follows the list returned by getDeviceIDFromDB.
            devicesMap.forEach(item -> deviceIDs.add((Long) item.get("deviceInstanceID")));
            return deviceIDs;
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw exception;
        }
    }

    /**
     * Writes the boundary row and then each relation set. Items in a set that already have an ID
     * are linked directly; items without one are created first through the util and their new IDs
     * are appended. For example, email domains {ID 5} and {null, "a.com"} end up linked as [5, new
     * ID of a.com].
     */
    public Long addUpdateBoundary(final HashMap<String, Object> corpBoundaryMap, final Long customerID) throws Exception {
        String sourceMethod = "addUpdateBoundary";
        try {
            CorpBoundaryUtil corpBoundaryUtil = new CorpBoundaryUtil();
            Long boundaryId = corpBoundaryUtil.addUpdateBoundary(corpBoundaryMap);
            // Products are passed through as given, with no split into existing and new entries.
            corpBoundaryUtil.addProductRel(boundaryId, (List) corpBoundaryMap.get("products"));

            List<EmailDomainBean> emailDomains = (List) corpBoundaryMap.get("emailDomains");
            // A missing or empty email domain list skips both creating domains and writing
            // relation rows.
            if (emailDomains != null && !emailDomains.isEmpty()) {
                List<Long> emailDomainIDs = new ArrayList();
                List<String> emailDomainVals = new ArrayList();
                for (EmailDomainBean emailDomain : emailDomains) {
                    if (emailDomain.getEmailDomainID() != null) {
                        emailDomainIDs.add(emailDomain.getEmailDomainID());
                    } else {
                        emailDomainVals.add(emailDomain.getEmailDomainVal());
                    }
                }
                if (!emailDomainVals.isEmpty()) {
                    // New IDs are appended after the existing ones, so the relation list holds
                    // known IDs first, then newly created ones.
                    emailDomainIDs.addAll(corpBoundaryUtil.addDLPEmailDomain(emailDomainVals, customerID));
                }
                corpBoundaryUtil.addEmailDomainRel(boundaryId, emailDomainIDs);
            }

            List<WebDomainBean> webDomains = (List) corpBoundaryMap.get("webDomains");
            if (webDomains != null && !webDomains.isEmpty()) {
                List<Long> webDomainIDs = new ArrayList();
                List<String> webDomainVals = new ArrayList();
                for (WebDomainBean webDomain : webDomains) {
                    if (webDomain.getWebDomainID() != null) {
                        webDomainIDs.add(webDomain.getWebDomainID());
                    } else {
                        webDomainVals.add(webDomain.getWebdomainVal());
                    }
                }
                if (!webDomainVals.isEmpty()) {
                    webDomainIDs.addAll(corpBoundaryUtil.addDLPWebDomain(webDomainVals, customerID));
                }
                corpBoundaryUtil.addWebDomainRel(boundaryId, webDomainIDs);
            }

            // Unlike the other keys, browsers has no null check: the map must carry this list, or
            // the exception is logged and rethrown after the earlier writes have already run.
            List<Long> browserIDs = (List) corpBoundaryMap.get("browsers");
            if (!browserIDs.isEmpty()) {
                corpBoundaryUtil.addBrowserRel(boundaryId, browserIDs);
            }

            List<DeviceBean> devices = (List) corpBoundaryMap.get("devices");
            List<DeviceBean> newDevices = new ArrayList<>();
            // Devices with an instance ID are linked as they are; those without one are gathered
            // into newDevices and registered through addDeviceInstances.
            if (devices != null && !devices.isEmpty()) {
                List<Long> deviceIDs = new ArrayList<>();
                for (DeviceBean deviceBean : devices) {
                    Long deviceId = deviceBean.getDeviceInstanceID();
                    if (deviceId != null) {
                        deviceIDs.add(deviceId);
                    } else {
                        newDevices.add(deviceBean);
                    }
                }
                if (!devices.isEmpty()) {
                    // Runs even when every device already had an ID, in which case newDevices is
                    // empty and nothing is registered.
                    deviceIDs.addAll(addDeviceInstances(newDevices, customerID));
                }
                corpBoundaryUtil.addDeviceRel(boundaryId, deviceIDs);
            }

            List<NetworkPrinterBean> networkPrinters = (List) corpBoundaryMap.get("networkPrinters");
            // Printers follow the same split as domains: known IDs are kept, names without an ID
            // are created, and all IDs are linked to the boundary.
            if (networkPrinters != null && !networkPrinters.isEmpty()) {
                List<Long> printerIDs = new ArrayList();
                List<String> printerNames = new ArrayList();
                for (NetworkPrinterBean printer : networkPrinters) {
                    if (printer.getPrinterID() != null) {
                        printerIDs.add(printer.getPrinterID());
                    } else {
                        printerNames.add(printer.getPrinterName());
                    }
                }
                if (!printerNames.isEmpty()) {
                    printerIDs.addAll(corpBoundaryUtil.addDLPNetworkPrinter(printerNames, customerID));
                }
                corpBoundaryUtil.addNetworkPrinterRel(boundaryId, printerIDs);
            }
            return boundaryId;
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw exception;
        }
    }

    /**
     * Replaces every link of an existing boundary. All six relation tables are cleared by boundary
     * ID first, so the re-add in addUpdateBoundary does not stack new links on top of the old
     * ones.
     */
    public Long updateBoundary(final HashMap<String, Object> corpBoundaryMap, final Long customerID) throws Exception {
        String sourceMethod = "updateBoundary";
        try {
            // The ID must be in the map as a Long; it is used only to clear the old relation rows.
            Long boundaryId = (Long) corpBoundaryMap.get("boundaryID");

            DlpCommonUtil dlpCommonUtil = new DlpCommonUtil();
            dlpCommonUtil.deleteRecord("EmailDomainToBoundaryRel", "BOUNDARY_ID", boundaryId);
            dlpCommonUtil.deleteRecord("DeviceToBoundaryRel", "BOUNDARY_ID", boundaryId);
            dlpCommonUtil.deleteRecord("ProductsToBoundaryRel", "BOUNDARY_ID", boundaryId);
            dlpCommonUtil.deleteRecord("WebDomainsToBoundaryRel", "BOUNDARY_ID", boundaryId);
            dlpCommonUtil.deleteRecord("PrinterToBoundaryRel", "BOUNDARY_ID", boundaryId);
            dlpCommonUtil.deleteRecord("BrowserToBoundaryRel", "BOUNDARY_ID", boundaryId);
            // The ID returned by addUpdateBoundary replaces the one read from the map, and that
            // returned ID is the one sent to listeners and to the caller.
            boundaryId = addUpdateBoundary(corpBoundaryMap, customerID);

            // Listeners are notified only after the clear and re-add both finish; an exception at
            // any step skips the event.
            final CorpBoundaryEvent corpBoundaryEvent = new CorpBoundaryEvent(boundaryId, customerID);
            // 1 = boundary updated
            new CorpBoundaryHandler().invokeCorpBoundaryListeners(corpBoundaryEvent, DlpListenerConstants.CORP_BOUNDARY_MODIFIED);

            return boundaryId;
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw exception;
        }
    }

    /**
     * Removes the boundary's own row by ID, then notifies listeners with CORP_BOUNDARY_DELETED.
     * Relation tables are not cleared here.
     */
    public void deleteBoundary(final Long boundaryID, final Long customerID) throws DataAccessException {
        String sourceMethod = "deleteBoundary";
        try {
            DlpCommonUtil dlpCommonUtil = new DlpCommonUtil();
            // The delete happens first, so listeners are called only after the row is gone.
            dlpCommonUtil.deleteRecord("CorporateBoundary", "BOUNDARY_ID", boundaryID);

            final CorpBoundaryEvent corpBoundaryEvent = new CorpBoundaryEvent(boundaryID, customerID);
            // 2 = boundary deleted
            new CorpBoundaryHandler().invokeCorpBoundaryListeners(corpBoundaryEvent, DlpListenerConstants.CORP_BOUNDARY_DELETED);
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw exception;
        }
    }

    /**
     * Removes from boundaryValueIDs every ID already linked to the boundary for the given type. It
     * changes the caller's list in place and returns that same list. For example, IDs [1, 2, 3]
     * against web domains [2, 9] leave [1, 3].
     */
    public List<Long> removeRedundantBoundary(final Long boundaryType, List<Long> boundaryValueIDs, final Long boundaryID) throws Exception {
        String sourceMethod = "removeRedundantBoundary";
        try {
            // Loads the full boundary map even though only one of its lists is used for the chosen
            // type.
            HashMap<String, Object> corpBoundaryMap = getBoundary(boundaryID);
            if (boundaryType.equals(DlpFalsePositiveConstants.CB_WEB_DOMAIN_ID)) {
                List<WebDomainBean> webDomainBeanList = (List) corpBoundaryMap.get("webDomains");
                boundaryValueIDs.removeAll(webDomainBeanList.stream().filter(t -> boundaryValueIDs.contains(t.getWebDomainID())).map(WebDomainBean::getWebDomainID).collect(Collectors.toList()));
            } else if (boundaryType.equals(DlpFalsePositiveConstants.CB_DEVICE_ID) || boundaryType.equals(DlpFalsePositiveConstants.CB_USB_PRINTER_ID)) {
                List<DeviceBean> deviceBeanList = (List) corpBoundaryMap.get("devices");
                boundaryValueIDs.removeAll(deviceBeanList.stream().filter(t -> boundaryValueIDs.contains(t.getDeviceInstanceID())).map(DeviceBean::getDeviceInstanceID).collect(Collectors.toList()));
            } else if (boundaryType.equals(DlpFalsePositiveConstants.CB_EMAIL_ID)) {
                List<EmailDomainBean> emailDomainBeanList = (List) corpBoundaryMap.get("emailDomains");
                boundaryValueIDs.removeAll(emailDomainBeanList.stream().filter(t -> boundaryValueIDs.contains(t.getEmailDomainID())).map(EmailDomainBean::getEmailDomainID).collect(Collectors.toList()));
            } else if (boundaryType.equals(DlpFalsePositiveConstants.CB_NET_PRINTER_ID)) {
                List<NetworkPrinterBean> networkPrinterBeanList = (List) corpBoundaryMap.get("networkPrinters");
                boundaryValueIDs.removeAll(networkPrinterBeanList.stream().filter(t -> boundaryValueIDs.contains(t.getPrinterID())).map(NetworkPrinterBean::getPrinterID).collect(Collectors.toList()));
            }
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw exception;
        }
        // The returned list is the same object that was passed in, not a copy.
        return boundaryValueIDs;
    }
}
