// Stand-in for the host server's DLP meta-data API (returned by DLPApiFactoryProvider); host-side services for the DLP module: configuration collections, archive settings, the application catalogue, device instances and host parameters, all on the host tables.
package com.me.dc.server.factory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.UniqueValueHolder;
import com.adventnet.sym.server.config.CollectionUtilCore;
import com.adventnet.sym.server.config.ConfigHandlerCore;
import com.adventnet.sym.server.util.HostTableSupport;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.model.ConfigCollection;
import com.me.dc.configuration.api.v1.util.ConfigurationUtilCore;
import com.me.dc.configuration.core.SingleConfigUtilCore;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.csv.CustomerParamsHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.examplehost.HostConfig;
import com.me.smp.examplehost.HostSession;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Host-side services the DLP module calls through {@code DLPApiFactoryProvider.getDLPMetaDataApi()}.
 * <p><b>Configuration collections.</b> {@link #persistConfiguration} turns the module's config field map into a
 * ConfigCollection (configDetails[..].configName gives the config id, 2030 for "DLP"; details[..].policyID the
 * policies; platform name to id; targetData to JSON text; other scalar fields kept as settings), takes the
 * module's ConfigAPIFactory bound as {@code config.api.<configId>} in dlp-module.properties (DLPConfigImplement)
 * and calls constructSingleConfigProps then persistAndDeployCollection; the module's handler (DlpConfigHandler on
 * com.adventnet.sym.server.config.ConfigHandlerCore) writes the collection rows (Collection, CollnToCustomerRel,
 * ConfigData 2030, CfgDataToCollection, CFGDataToPolicy for the policy row the module created, Filter,
 * FilterToCollection, FilterToCustomGroupRel for the target group) and deploys it. {@link #persistModifiedSingleConfig}
 * does the same for an existing collection (persistAndDeployModifiedCollection), {@link #getCollectionDetails}
 * rebuilds the field map of a stored collection, {@link #handleRequest} (operation {@value #DELETE_COLLECTION})
 * deletes one through the factory.
 * <p><b>Archive settings</b> are AuditSetting rows (one per customer and MODULE_ID): IS_REPORT_ENABLED = archiving
 * on, DAYS_TO_MAINTAIN = days archived files are kept, ARCHIVE_PATH, UNIT_OF_TIME "days". Read back as maps with
 * keys isEnabled (Boolean), daysToRetain (Integer), path (String), customerID, moduleId.
 * <p><b>Application catalogue</b>: ACPProductDetails / ACPVendorDetails / ACPProductVendorRel; product JSON keys
 * productName and vendorName (also accepted: PRODUCT_NAME / VENDOR_NAME, name / vendor), optional platformId
 * (default 1). The "unknown" entries are the product {@value #UNKNOWN_PRODUCT} and vendor {@value #UNKNOWN_VENDOR}.
 * <p><b>Devices</b>: DCMDeviceInstance (see DCMMetaDataApi).
 * <p><b>Host parameters</b> (SyMParameter): {@value #INTEGRATION_PARAM}, {@value #ACP_DEPENDENT_MODULES},
 * {@value #DCP_DEPENDENT_MODULES}; customer parameter {@value #USER_LOGON_TRACKING_PARAM}; master meta parameters
 * of the agents' meta data (DcMetaDataAPI).
 */
public class DLPMetaDataApi {

    /** handleRequest operation: delete a collection (props collectionId, the configuration's flag, userName). */
    public static final int DELETE_COLLECTION = 6;
    public static final String UNKNOWN_PRODUCT = "Unclassified Product(s)";
    public static final String UNKNOWN_VENDOR = "Unclassified Vendor(s)";
    public static final String INTEGRATION_PARAM = "DLP_SDP_INTEGRATION_ENABLED";
    public static final String ACP_DEPENDENT_MODULES = "ACP_DEPENDENT_MODULES";
    public static final String DCP_DEPENDENT_MODULES = "DCP_DEPENDENT_MODULES";
    public static final String USER_LOGON_TRACKING_PARAM = "USER_LOGON_TRACKING";

    private static final Logger LOGGER = Logger.getLogger(DLPMetaDataApi.class.getName());
    private static final Map<String, ConfigAPIFactory> FACTORIES = new ConcurrentHashMap<>();
    private static final Object CATALOGUE_LOCK = new Object();
    private static final Object DEVICE_LOCK = new Object();

    DLPMetaDataApi() {
    }

    // ============================================== configuration collections ===================================

    /** Creates, persists and deploys a new collection from the module's config field map. */
    public void persistConfiguration(Long customerId, Map configFields, DCUser user) throws DCAPIException {
        ConfigCollection collection = toConfigCollection(customerId, configFields, user);
        ConfigAPIFactory factory = factoryFor(collection.configId);
        Properties props = factory.constructSingleConfigProps(collection, "create", loginIdOf(user));
        if (props == null || props.isEmpty()) {
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INVALID_INPUT_DATA, "dc.config.errormsg.input_missing");
        }
        props = factory.persistAndDeployCollection(props);
        if (props == null || props.get("collectionId") == null || props.get("deployedTime") == null) {
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Unable to create the configuration collection " + collection.label);
        }
        LOGGER.log(Level.INFO, "Collection {0} ({1}) created for customer {2}",
                new Object[]{props.get("collectionId"), collection.label, customerId});
    }

    /**
     * Persists and deploys the modified collection; returns collectionId, CONFIG_ID, collectionVersion,
     * deployedTime and status "success".
     */
    public Hashtable persistModifiedSingleConfig(Long collectionId, Long customerId, Map configFields, DCUser user)
            throws DCAPIException {
        checkCollection(collectionId, customerId);
        ConfigCollection collection = toConfigCollection(customerId, configFields, user);
        if (collection.configId == null) {
            Object configId = CollectionUtilCore.getConfigIdForCollectionId(collectionId);
            collection.configId = configId instanceof Integer ? (Integer) configId : null;
        }
        ConfigAPIFactory factory = factoryFor(collection.configId);
        Properties props = factory.constructSingleConfigProps(collection, "modify", loginIdOf(user));
        if (props == null || props.isEmpty()) {
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INVALID_INPUT_DATA, "dc.config.errormsg.input_missing");
        }
        props.put("collectionId", collectionId);
        props = factory.persistAndDeployModifiedCollection(props);
        if (props == null || props.get("deployedTime") == null) {
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Unable to modify the configuration collection " + collectionId);
        }
        Hashtable<String, Object> result = new Hashtable<>();
        result.put("collectionId", collectionId);
        result.put("CONFIG_ID", collection.configId);
        result.put("collectionVersion", props.get("collectionVersion"));
        result.put("deployedTime", props.get("deployedTime"));
        result.put("status", "success");
        return result;
    }

    /**
     * The config field map of a stored collection, as the module builds it for a new one: the given seed entries,
     * label, configType, platform (name), targetType, configCategory, collectionType, the stored scalar settings
     * (applyAlways, ...), configDetails [{configName, details:[{policyID}..]}] with the collection's policies and
     * targetData {cgList:[..]} with its target groups.
     */
    public Map getCollectionDetails(Long collectionId, Hashtable seed, DCUser user) throws DCAPIException {
        JSONObject settings = CollectionUtilCore.getCollectionSettings(collectionId);
        if (settings == null) {
            throw new DCAPIException(DCAPIErrorCodes.INVALID_DATA, "No configuration collection " + collectionId);
        }
        if (user != null) {
            checkCollection(collectionId, customerOfUser());
        }
        HashMap<String, Object> fields = new HashMap<>();
        JSONObject stored = settings.optJSONObject("settings");
        if (stored != null) {
            for (String key : stored.keySet()) {
                Object value = stored.get(key);
                if (value != JSONObject.NULL && !(value instanceof JSONObject) && !(value instanceof JSONArray)) {
                    fields.put(key, value);
                }
            }
        }
        copy(settings, "label", fields, "label");
        copy(settings, "description", fields, "description");
        copy(settings, "configType", fields, "configType");
        copy(settings, "targetType", fields, "targetType");
        copy(settings, "configCategory", fields, "configCategory");
        copy(settings, "collectionType", fields, "collectionType");
        if (settings.has("platform")) {
            String platform = ConfigurationUtilCore.getInstance().getPlatformInStr(settings.getInt("platform"));
            if (platform != null) {
                fields.put("platform", platform);
            }
        }
        try {
            LinkedHashMap<String, Object> configDetail = new LinkedHashMap<>();
            configDetail.put("configName", settings.optString("configName", SingleConfigUtilCore.getConfigName(settings.optInt("configId"))));
            List<Object> details = new ArrayList<>();
            for (Long policyId : CollectionUtilCore.getPolicyIds(collectionId)) {
                LinkedHashMap<String, Object> detail = new LinkedHashMap<>();
                detail.put("policyID", policyId);
                details.add(detail);
            }
            configDetail.put("details", details);
            List<Object> configDetails = new ArrayList<>();
            configDetails.add(configDetail);
            fields.put("configDetails", configDetails);
            LinkedHashMap<String, Object> targetData = new LinkedHashMap<>();
            targetData.put("cgList", new ArrayList<>(CollectionUtilCore.getTargetGroupIds(collectionId)));
            fields.put("targetData", targetData);
        } catch (DataAccessException e) {
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Cannot read configuration collection " + collectionId);
        }
        if (seed != null) {
            for (Object key : seed.keySet()) {
                fields.put(key.toString(), seed.get(key));
            }
        }
        return fields;
    }

    /**
     * Runs a collection operation; only {@value #DELETE_COLLECTION} (delete) exists: props collectionId and the
     * configuration's flag (e.g. isDLPConfig=true; else the collection's stored config id is used).
     */
    public void handleRequest(int operation, Properties props) throws SyMException {
        if (operation != DELETE_COLLECTION) {
            throw new SyMException("Unsupported collection operation " + operation);
        }
        Long collectionId = HostTableSupport.toLong(props.get("collectionId"));
        if (collectionId == null) {
            throw new SyMException("No collectionId given");
        }
        Integer configId = SingleConfigUtilCore.getConfigIdFromFlags(props);
        if (configId == null) {
            Object stored = CollectionUtilCore.getConfigIdForCollectionId(collectionId);
            configId = stored instanceof Integer ? (Integer) stored : null;
        }
        ConfigAPIFactory factory;
        try {
            factory = factoryFor(configId);
        } catch (DCAPIException e) {
            throw new SyMException(e.getErrorMsg());
        }
        Properties result = factory.deleteCollection(collectionId);
        LOGGER.log(Level.INFO, "Collection {0} deleted by {1}: {2}", new Object[]{collectionId, props.get("userName"), result});
    }

    /**
     * A custom group of collections changed: publishes the collection to the newly added domains
     * (newlyAddedDomains) and withdraws it from removed ones (removedDomains), marking those domains changed in the
     * agents' meta data. Nothing happens for a collection id that is null or not above 0.
     */
    public void updateCollectionMetaDataDuringCGModify(Long collectionId, Long customerId, Properties cgProperties) throws SyMException {
        if (collectionId == null || collectionId <= 0 || cgProperties == null) {
            return;
        }
        String path = "client-data" + File.separator + customerId + File.separator + "collections" + File.separator + collectionId;
        ConfigHandlerCore handler = new ConfigHandlerCore();
        if (Boolean.parseBoolean(String.valueOf(cgProperties.get("newDomainAdded")))) {
            for (String domain : strings(cgProperties.get("newlyAddedDomains"))) {
                handler.addorUpdateCollectionMetaData(collectionId, path, domain);
            }
        }
        if (Boolean.parseBoolean(String.valueOf(cgProperties.get("domainRemoved")))) {
            List<String> removed = strings(cgProperties.get("removedDomains"));
            synchronized (CollectionUtilCore.class) {
                JSONObject settings = CollectionUtilCore.getCollectionSettings(collectionId);
                JSONObject domains = settings == null ? null : settings.optJSONObject("domains");
                if (domains != null) {
                    for (String domain : removed) {
                        domains.remove(domain);
                    }
                    saveSettings(collectionId, settings);
                }
            }
            for (String domain : removed) {
                SoMApiFactoryProvider.getDcMetaDataAPI().addOrUpdateMetaData(ConfigHandlerCore.COLLECTION_META_KEY, customerId, domain);
            }
        }
    }

    /**
     * Raises the target version of the collection (its targets changed). With the first flag TRUE the collection
     * version is raised too; with the second TRUE every domain it is published to is marked changed. Nothing
     * happens for a collection id that is null or not above 0.
     */
    public void updateTargetVersion(Long collectionId, Boolean raiseCollectionVersion, Boolean notifyDomains) throws SyMException {
        if (collectionId == null || collectionId <= 0) {
            return;
        }
        JSONObject settings;
        synchronized (CollectionUtilCore.class) {
            settings = CollectionUtilCore.getCollectionSettings(collectionId);
            if (settings == null) {
                throw new SyMException("No configuration collection " + collectionId);
            }
            long now = System.currentTimeMillis();
            settings.put("targetVersion", Math.max(now, settings.optLong("targetVersion") + 1));
            if (Boolean.TRUE.equals(raiseCollectionVersion)) {
                settings.put("version", Math.max(now, settings.optLong("version") + 1));
            }
            saveSettings(collectionId, settings);
        }
        if (Boolean.TRUE.equals(notifyDomains)) {
            JSONObject domains = settings.optJSONObject("domains");
            Long customerId;
            try {
                customerId = CollectionUtilCore.getCustomerId(collectionId);
            } catch (DataAccessException e) {
                throw new SyMException("Cannot read collection " + collectionId, e);
            }
            if (domains != null) {
                for (String domain : domains.keySet()) {
                    SoMApiFactoryProvider.getDcMetaDataAPI().addOrUpdateMetaData(ConfigHandlerCore.COLLECTION_META_KEY, customerId, domain);
                }
            }
        }
    }

    // ============================================== archive settings ============================================

    /** The customer's settings of the archive module (empty map when none are stored). */
    public HashMap<String, Object> getArchiveSettings(Long customerId, Integer moduleId) {
        HashMap<String, Object> result = new HashMap<>();
        try {
            Row row = SyMUtil.getPersistence().get("AuditSetting",
                    new Criteria(Column.getColumn("AuditSetting", "CUSTOMER_ID"), customerId, 0)
                            .and(new Criteria(Column.getColumn("AuditSetting", "MODULE_ID"), moduleId, 0))).getFirstRow("AuditSetting");
            if (row != null) {
                result.putAll(archiveMap(row));
            }
        } catch (DataAccessException e) {
            throw new IllegalStateException("Cannot read the archive settings of customer " + customerId, e);
        }
        return result;
    }

    /** Settings of the archive module for every customer that has them: customer id -> settings map. */
    public HashMap<Long, HashMap<String, Object>> getArchiveSettings(Integer moduleId) {
        HashMap<Long, HashMap<String, Object>> result = new HashMap<>();
        try {
            Iterator it = SyMUtil.getPersistence().get("AuditSetting",
                    new Criteria(Column.getColumn("AuditSetting", "MODULE_ID"), moduleId, 0)).getRows("AuditSetting");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                result.put((Long) row.get("CUSTOMER_ID"), archiveMap(row));
            }
        } catch (DataAccessException e) {
            throw new IllegalStateException("Cannot read the archive settings of module " + moduleId, e);
        }
        return result;
    }

    /** True when the customer has archive settings with archiving on. */
    public boolean isArchiveEnabled(HashMap<Long, HashMap<String, Object>> archiveSettings, Long customerId) {
        if (archiveSettings == null) {
            return false;
        }
        HashMap<String, Object> settings = archiveSettings.get(customerId);
        return settings != null && settings.get("isEnabled") != null && Boolean.parseBoolean(settings.get("isEnabled").toString());
    }

    /**
     * Adds or updates the archive settings row of (customerID, moduleId) from the map keys moduleId (required),
     * customerID (0 or absent: the current customer), isArchieveEnabled, daysToRetainArchivedFiles, archievePath (the
     * spellings of the module's settings bean; isEnabled / daysToRetain / path are accepted too). Missing values keep
     * the stored ones (a new row: off, 0 days, no path).
     */
    public void addupdateArchiveSetting(HashMap<String, Object> settings) throws DataAccessException {
        Object moduleValue = settings.get("moduleId");
        if (moduleValue == null) {
            throw new DataAccessException("Archive settings without moduleId");
        }
        Integer moduleId = Integer.valueOf(moduleValue.toString());
        Long customerId = HostTableSupport.toLong(settings.get("customerID"));
        if (customerId == null || customerId <= 0) {
            customerId = CustomerInfoUtil.getInstance().getCustomerId();
        }
        Object enabled = first(settings, "isArchieveEnabled", "isEnabled");
        Object days = first(settings, "daysToRetainArchivedFiles", "daysToRetain");
        Object path = first(settings, "archievePath", "path");
        Persistence persistence = SyMUtil.getPersistence();
        DataObject dobj = persistence.get("AuditSetting",
                new Criteria(Column.getColumn("AuditSetting", "CUSTOMER_ID"), customerId, 0)
                        .and(new Criteria(Column.getColumn("AuditSetting", "MODULE_ID"), moduleId, 0)));
        Row row = dobj.getFirstRow("AuditSetting");
        boolean isNew = row == null;
        if (isNew) {
            dobj = persistence.constructDataObject();
            row = new Row("AuditSetting");
            row.set("CUSTOMER_ID", customerId);
            row.set("MODULE_ID", moduleId);
            row.set("IS_REPORT_ENABLED", Boolean.FALSE);
            row.set("DAYS_TO_MAINTAIN", 0);
        }
        if (enabled != null) {
            row.set("IS_REPORT_ENABLED", Boolean.parseBoolean(enabled.toString()));
        }
        if (days != null) {
            row.set("DAYS_TO_MAINTAIN", Integer.valueOf(days.toString().trim()));
        }
        if (path != null) {
            row.set("ARCHIVE_PATH", path.toString());
        }
        row.set("UNIT_OF_TIME", "days");
        if (isNew) {
            dobj.addRow(row);
            persistence.add(dobj);
        } else {
            dobj.updateRow(row);
            persistence.update(dobj);
        }
    }

    /** True when the path is an existing directory in which a file can be created. */
    public boolean isArchiveLocationReachable(String path) {
        if (path == null || path.trim().isEmpty()) {
            return false;
        }
        Path dir = Paths.get(path.trim());
        if (!Files.isDirectory(dir)) {
            return false;
        }
        try {
            Path probe = Files.createTempFile(dir, ".archive-check", ".tmp");
            Files.deleteIfExists(probe);
            return true;
        } catch (IOException | SecurityException e) {
            return false;
        }
    }

    // ============================================== application catalogue =======================================

    /**
     * PRODUCT_VENDOR_ID (as text) of the product/vendor pair of the JSON (productName and vendorName required),
     * added to the catalogue when missing; DCAPIException INVALID_DATA for a missing name, INTERNAL_ERROR when the
     * catalogue cannot be read or written.
     */
    public String getProductVendorID(Long customerId, Long userId, JSONObject product) throws DCAPIException {
        if (product == null || productName(product).isEmpty() || vendorName(product).isEmpty()) {
            throw new DCAPIException(DCAPIErrorCodes.INVALID_DATA, "Product name and vendor name are required");
        }
        try {
            return getOrAddProductVendorID(customerId, userId, product);
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Cannot add product " + product, e);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Unable to add the product " + productName(product));
        }
    }

    /**
     * PRODUCT_VENDOR_ID (as text) of the product/vendor pair of the JSON (names compared case-insensitively, product
     * on its platform); the product, the vendor and their relation are added when missing. An empty vendor name
     * means a product without vendor.
     */
    public String getOrAddProductVendorID(Long customerId, Long userId, JSONObject product) throws DataAccessException {
        String productName = product == null ? "" : productName(product);
        if (productName.isEmpty()) {
            throw new DataAccessException("No product name given: " + product);
        }
        String vendorName = vendorName(product);
        int platform = product.optInt("platformId", product.optInt("PLATFORM_ID", 1));
        synchronized (CATALOGUE_LOCK) {
            try {
                return HostTableSupport.inTransaction(() -> {
                    Persistence persistence = SyMUtil.getPersistence();
                    DataObject dobj = persistence.constructDataObject();
                    Object productId = findId("ACPProductDetails", "PRODUCT_ID",
                            new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_NAME"), productName, 0, false)
                                    .and(new Criteria(Column.getColumn("ACPProductDetails", "PLATFORM_ID"), platform, 0)));
                    if (productId == null) {
                        Row row = HostTableSupport.newRow("ACPProductDetails", "PRODUCT_ID");
                        row.set("PRODUCT_NAME", productName);
                        row.set("PLATFORM_ID", platform);
                        dobj.addRow(row);
                        productId = row.get("PRODUCT_ID");
                    }
                    Object vendorId = null;
                    if (!vendorName.isEmpty()) {
                        vendorId = findId("ACPVendorDetails", "VENDOR_ID",
                                new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_NAME"), vendorName, 0, false));
                        if (vendorId == null) {
                            Row row = HostTableSupport.newRow("ACPVendorDetails", "VENDOR_ID");
                            row.set("VENDOR_NAME", vendorName);
                            dobj.addRow(row);
                            vendorId = row.get("VENDOR_ID");
                        }
                    }
                    Object relId = null;
                    if (!(productId instanceof UniqueValueHolder) && !(vendorId instanceof UniqueValueHolder)) {
                        relId = findId("ACPProductVendorRel", "PRODUCT_VENDOR_ID",
                                new Criteria(Column.getColumn("ACPProductVendorRel", "PRODUCT_ID"), productId, 0)
                                        .and(new Criteria(Column.getColumn("ACPProductVendorRel", "VENDOR_ID"), vendorId, 0)));
                    }
                    if (relId == null) {
                        Row rel = HostTableSupport.newRow("ACPProductVendorRel", "PRODUCT_VENDOR_ID");
                        rel.set("PRODUCT_ID", productId);
                        rel.set("VENDOR_ID", vendorId);
                        dobj.addRow(rel);
                        relId = rel.get("PRODUCT_VENDOR_ID");
                    }
                    if (!dobj.isEmpty()) {
                        persistence.add(dobj);
                    }
                    return String.valueOf(relId instanceof UniqueValueHolder ? ((UniqueValueHolder) relId).getValue() : relId);
                });
            } catch (DataAccessException e) {
                throw e;
            } catch (Exception e) {
                throw new DataAccessException("Cannot add product " + productName, e);
            }
        }
    }

    /**
     * Ids of the catalogue's "unknown" entries: PRODUCT_ID of the product {@value #UNKNOWN_PRODUCT} on the platform
     * and VENDOR_ID of the vendor {@value #UNKNOWN_VENDOR}; a key is absent when the entry does not exist. The host
     * caches these; the stand-in reads the tables on each call.
     */
    public HashMap getUnknownAppIDsFromCache(int platform, Long customerId) throws DataAccessException {
        HashMap<String, Object> ids = new HashMap<>();
        Object productId = findId("ACPProductDetails", "PRODUCT_ID",
                new Criteria(Column.getColumn("ACPProductDetails", "PRODUCT_NAME"), UNKNOWN_PRODUCT, 0, false)
                        .and(new Criteria(Column.getColumn("ACPProductDetails", "PLATFORM_ID"), platform, 0)));
        Object vendorId = findId("ACPVendorDetails", "VENDOR_ID",
                new Criteria(Column.getColumn("ACPVendorDetails", "VENDOR_NAME"), UNKNOWN_VENDOR, 0, false));
        if (productId != null) {
            ids.put("PRODUCT_ID", productId);
        }
        if (vendorId != null) {
            ids.put("VENDOR_ID", vendorId);
        }
        return ids;
    }

    // ============================================== devices =====================================================

    /**
     * Fills "deviceInstanceID" of each device map from DCMDeviceInstance (matched by deviceInstancePath and
     * customer); a device not known yet is added (DEVICE_INSTANCE_PATH, PARENT_DEVICE_INSTANCE_ID from
     * parentDeviceInstancePath, DEVICE_NAME, SERIAL_NUMBER, VENDOR_HEX_ID, PRODUCT_HEX_ID, CUSTOMER_ID; device-control
     * types left empty). Returns the same list.
     */
    public List<HashMap<String, Object>> getDeviceIDFromDB(List<HashMap<String, Object>> devices, Long customerId)
            throws DataAccessException {
        if (devices == null) {
            return null;
        }
        synchronized (DEVICE_LOCK) {
            for (HashMap<String, Object> device : devices) {
                Object pathValue = device.get("deviceInstancePath");
                String path = pathValue == null ? "" : pathValue.toString().trim();
                if (path.isEmpty()) {
                    throw new DataAccessException("Device without instance path: " + device);
                }
                Criteria c = new Criteria(Column.getColumn(DCMMetaDataApi.TABLE, "DEVICE_INSTANCE_PATH"), path, 0);
                if (customerId != null) {
                    c = c.and(new Criteria(Column.getColumn(DCMMetaDataApi.TABLE, "CUSTOMER_ID"), customerId, 0));
                }
                Object id = findId(DCMMetaDataApi.TABLE, "DEVICE_INSTANCE_ID", c);
                if (id == null) {
                    Persistence persistence = SyMUtil.getPersistence();
                    DataObject dobj = persistence.constructDataObject();
                    Row row = HostTableSupport.newRow(DCMMetaDataApi.TABLE, "DEVICE_INSTANCE_ID");
                    row.set("DEVICE_INSTANCE_PATH", path);
                    row.set("PARENT_DEVICE_INSTANCE_ID", text(device.get("parentDeviceInstancePath")));
                    row.set("DEVICE_NAME", text(device.get("deviceName")));
                    row.set("SERIAL_NUMBER", text(device.get("serialNumber")));
                    row.set("VENDOR_HEX_ID", text(device.get("vendorHexID")));
                    row.set("PRODUCT_HEX_ID", text(device.get("productHexID")));
                    row.set("CUSTOMER_ID", customerId);
                    dobj.addRow(row);
                    persistence.add(dobj);
                    id = row.get("DEVICE_INSTANCE_ID");
                    if (id instanceof UniqueValueHolder) {
                        id = ((UniqueValueHolder) id).getValue();
                    }
                }
                device.put("deviceInstanceID", id);
            }
        }
        return devices;
    }

    // ============================================== host parameters =============================================

    /** Sets a master meta-data parameter of the agents' meta data for every customer and regenerates it. */
    public void addOrUpdateMetaDataParam(String name, String value) throws SyMException {
        for (Long customerId : CustomerInfoUtil.getInstance().getCustomerIdList()) {
            SoMApiFactoryProvider.getDcMetaDataAPI().addOrUpdateMasterMetaDataParam(name, value, customerId);
            SoMApiFactoryProvider.getDcMetaDataAPI().generateMasterMetaData(customerId);
        }
    }

    /** Turns the customer's user logon tracking off (customer parameter {@value #USER_LOGON_TRACKING_PARAM}). */
    public void disableUserLogonTracking(Long customerId) {
        CustomerParamsHandler.getInstance().addOrUpdateParameter(USER_LOGON_TRACKING_PARAM, "false", customerId);
    }

    /** Turns the customer's user logon tracking on. */
    public void enableUserLogonTracking(Long customerId) {
        CustomerParamsHandler.getInstance().addOrUpdateParameter(USER_LOGON_TRACKING_PARAM, "true", customerId);
    }

    /** The system parameter {@value #INTEGRATION_PARAM} (null when never set). */
    public String getIntegrationParamsValue() {
        try {
            return SyMUtil.getSyMParameterFromDB(INTEGRATION_PARAM);
        } catch (SyMException e) {
            throw new IllegalStateException("Cannot read " + INTEGRATION_PARAM, e);
        }
    }

    /** Sets the system parameter {@value #INTEGRATION_PARAM} to "true". */
    public void updateIntegrationParameter() {
        try {
            SyMUtil.updateSyMParameter(INTEGRATION_PARAM, "true");
        } catch (SyMException e) {
            throw new IllegalStateException("Cannot write " + INTEGRATION_PARAM, e);
        }
    }

    /** Adds the module to the comma-separated system parameter {@value #ACP_DEPENDENT_MODULES}. */
    public void registerACPDependentModules(String module) {
        addToParameterList(ACP_DEPENDENT_MODULES, module);
    }

    /** Adds the module to the comma-separated system parameter {@value #DCP_DEPENDENT_MODULES}. */
    public void registerDCPDependentModules(String module) {
        addToParameterList(DCP_DEPENDENT_MODULES, module);
    }

    // ============================================== helpers =====================================================

    /** The module's ConfigAPIFactory for the config id (class bound as config.api.<id>); one instance per class. */
    static ConfigAPIFactory factoryFor(Integer configId) throws DCAPIException {
        if (configId == null) {
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INVALID_INPUT_DATA, "Unknown configuration");
        }
        String className = HostConfig.get("config.api." + configId);
        if (className == null || className.isEmpty()) {
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INVALID_INPUT_DATA, "No configuration API bound for configuration " + configId);
        }
        try {
            return FACTORIES.computeIfAbsent(className, name -> {
                try {
                    return (ConfigAPIFactory) Class.forName(name).getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException | ClassCastException e) {
                    throw new IllegalStateException("Cannot create " + name, e);
                }
            });
        } catch (IllegalStateException e) {
            LOGGER.log(Level.SEVERE, "Configuration API of " + configId, e);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Cannot load the configuration API of configuration " + configId);
        }
    }

    private static ConfigCollection toConfigCollection(Long customerId, Map configFields, DCUser user) throws DCAPIException {
        if (configFields == null) {
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INVALID_INPUT_DATA, "dc.config.errormsg.input_missing");
        }
        ConfigCollection c = new ConfigCollection();
        c.customerId = customerId;
        c.userId = user != null ? user.getUserID() : HostSession.userId();
        c.userName = user != null ? user.getName() : HostSession.loginName();
        Map<String, Object> settings = new LinkedHashMap<>();
        for (Object keyObject : configFields.keySet()) {
            String key = String.valueOf(keyObject);
            Object value = configFields.get(keyObject);
            switch (key) {
                case "label":
                    c.label = value == null ? null : value.toString();
                    break;
                case "description":
                    c.description = value == null ? null : value.toString();
                    break;
                case "configType":
                    c.configType = value == null ? null : value.toString();
                    break;
                case "configCategory":
                    c.configCategory = intValue(value);
                    break;
                case "collectionType":
                    c.collectionType = intValue(value);
                    break;
                case "targetType":
                    c.targetType = intValue(value);
                    break;
                case "deployAction":
                    c.deployAction = value;
                    break;
                case "mimeVersion":
                    c.mimeVersion = value == null ? null : value.toString();
                    break;
                case "platform":
                    c.platform = value instanceof Number ? Integer.valueOf(((Number) value).intValue())
                            : ConfigurationUtilCore.getInstance().getPlatformId(value == null ? null : value.toString());
                    break;
                case "targetData":
                    if (value instanceof Map) {
                        c.targetData = new JSONObject((Map) value).toString();
                    } else if (value != null) {
                        c.targetData = value.toString();
                    }
                    break;
                case "configDetails":
                    readConfigDetails(c, value);
                    break;
                default:
                    if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
                        settings.put(key, value);
                    }
                    break;
            }
        }
        if (c.configCategory != null) {
            settings.put("configCategory", c.configCategory);
        }
        if (c.collectionType != null) {
            settings.put("collectionType", c.collectionType);
        }
        c.settings = settings;
        if (c.configId == null) {
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INVALID_INPUT_DATA, "dc.config.errormsg.input_missing");
        }
        return c;
    }

    private static void readConfigDetails(ConfigCollection c, Object value) {
        if (!(value instanceof Collection)) {
            return;
        }
        for (Object entry : (Collection) value) {
            if (!(entry instanceof Map)) {
                continue;
            }
            Map detail = (Map) entry;
            Object name = detail.get("configName");
            if (c.configName == null && name != null) {
                c.configName = name.toString();
                c.configId = SingleConfigUtilCore.getConfigId(c.configName);
            }
            Object details = detail.get("details");
            if (details instanceof Collection) {
                for (Object d : (Collection) details) {
                    if (d instanceof Map) {
                        Long policyId = HostTableSupport.toLong(((Map) d).get("policyID"));
                        if (policyId != null && !c.policyIds.contains(policyId)) {
                            c.policyIds.add(policyId);
                        }
                    }
                }
            }
        }
    }

    private static Integer intValue(Object value) {
        Long l = HostTableSupport.toLong(value);
        return l == null ? null : l.intValue();
    }

    private static Long loginIdOf(DCUser user) {
        return user != null ? user.getLoginID() : HostSession.loginId();
    }

    private static Long customerOfUser() {
        return CustomerInfoUtil.getInstance().getCustomerId();
    }

    /** The collection must exist and belong to the customer (when a customer is given). */
    private static void checkCollection(Long collectionId, Long customerId) throws DCAPIException {
        Long owner;
        try {
            owner = collectionId == null ? null : CollectionUtilCore.getCustomerId(collectionId);
        } catch (DataAccessException e) {
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Cannot read configuration collection " + collectionId);
        }
        if (owner == null || (customerId != null && !owner.equals(customerId))) {
            throw new DCAPIException(DCAPIErrorCodes.INVALID_DATA, "No configuration collection " + collectionId);
        }
    }

    private static void saveSettings(Long collectionId, JSONObject settings) throws SyMException {
        try {
            CollectionUtilCore.saveCollectionSettings(collectionId, settings);
        } catch (DataAccessException e) {
            throw new SyMException("Cannot store the settings of collection " + collectionId, e);
        }
    }

    private static void copy(JSONObject from, String fromKey, Map<String, Object> to, String toKey) {
        if (from.has(fromKey) && from.get(fromKey) != JSONObject.NULL) {
            to.put(toKey, from.get(fromKey));
        }
    }

    private static List<String> strings(Object value) {
        List<String> list = new ArrayList<>();
        if (value instanceof String[]) {
            list.addAll(Arrays.asList((String[]) value));
        } else if (value instanceof Collection) {
            for (Object o : (Collection) value) {
                list.add(String.valueOf(o));
            }
        } else if (value instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                list.add(((JSONArray) value).get(i).toString());
            }
        } else if (value instanceof String && !((String) value).isEmpty()) {
            list.add((String) value);
        }
        list.removeIf(s -> s == null || s.isEmpty());
        return list;
    }

    private static HashMap<String, Object> archiveMap(Row row) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("customerID", row.get("CUSTOMER_ID"));
        map.put("moduleId", row.get("MODULE_ID"));
        map.put("isEnabled", Boolean.TRUE.equals(row.get("IS_REPORT_ENABLED")));
        Object days = row.get("DAYS_TO_MAINTAIN");
        map.put("daysToRetain", days == null ? 0 : Integer.valueOf(days.toString()));
        Object path = row.get("ARCHIVE_PATH");
        map.put("path", path == null ? "" : path.toString());
        return map;
    }

    private static Object first(Map<String, Object> map, String... keys) {
        for (String key : keys) {
            if (map.get(key) != null) {
                return map.get(key);
            }
        }
        return null;
    }

    private static String productName(JSONObject product) {
        return product.optString("productName", product.optString("PRODUCT_NAME", product.optString("name", ""))).trim();
    }

    private static String vendorName(JSONObject product) {
        return product.optString("vendorName", product.optString("VENDOR_NAME", product.optString("vendor", ""))).trim();
    }

    private static String text(Object value) {
        return value == null ? null : value.toString();
    }

    /** The first id (ascending) of the rows matching, or null. */
    private static Object findId(String table, String idColumn, Criteria criteria) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(Table.getTable(table));
        sq.setCriteria(criteria);
        sq.addSelectColumn(Column.getColumn(table, idColumn));
        sq.addSortColumn(new SortColumn(table, idColumn, true));
        Row row = SyMUtil.getPersistence().get(sq).getFirstRow(table);
        return row == null ? null : row.get(idColumn);
    }

    private static synchronized void addToParameterList(String param, String module) {
        if (module == null || module.trim().isEmpty()) {
            return;
        }
        try {
            String current = SyMUtil.getSyMParameterFromDB(param);
            Set<String> modules = new LinkedHashSet<>();
            if (current != null) {
                for (String m : current.split(",")) {
                    if (!m.trim().isEmpty()) {
                        modules.add(m.trim());
                    }
                }
            }
            if (modules.add(module.trim())) {
                SyMUtil.updateSyMParameter(param, String.join(",", modules));
            }
        } catch (SyMException e) {
            throw new IllegalStateException("Cannot update " + param, e);
        }
    }
}
