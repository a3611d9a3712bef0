// Stand-in for the host server's configuration-collection handler base; persists, deploys and deletes configuration collections in the host's collection tables and writes the collection files under client-data.
package com.adventnet.sym.server.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.UniqueValueHolder;
import com.adventnet.sym.server.util.DCMetaDataUtil;
import com.adventnet.sym.server.util.HostTableSupport;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.model.ConfigCollection;
import com.me.dc.configuration.core.SingleConfigUtilCore;
import com.me.dc.customgroup.core.SoMCustomGroupCoreUtil;
import com.me.dc.server.factory.SoMApiFactoryProvider;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of a module's configuration handler (DlpConfigHandler extends it). A module's ConfigAPIFactory delegates to
 * its subclass; the host (com.me.dc.server.factory.DLPMetaDataApi) calls the factory.
 * <p>What each step does:
 * <ul>
 * <li>{@link #constructSingleConfigProps}: turns the request (ConfigCollection) into collection properties:
 * customerId, loginId, userId, userName, action, CONFIG_ID, configName, the configuration's flag (e.g.
 * isDLPConfig=true), COLLECTION_NAME, description, CONFIG_TYPE ("Computer"/"User"), targetType, applyType, platform,
 * deployAction, mimeVersion, policyIds (ArrayList&lt;Long&gt;), targetData (JSON text {"cgList":[..]}),
 * generateTargetData="true" (targets taken from targetData; a subclass that sets "false" supplies selectedCGList),
 * isUserDefTemplate, settings (JSON text).</li>
 * <li>{@link #persistCollection}: writes one row each to Collection (COLLECTION_NAME, PLATFORM_ID, created/modified), CollnToCustomerRel,
 * ConfigData (CONFIG_ID, CONFIG_DATA),
 * CfgDataToCollection, Filter, FilterToCollection, plus one CFGDataToPolicy row per policy id and one
 * FilterToCustomGroupRel row per target custom group, in one transaction; stores the collection's settings (JSON text in
 * ConfigData.CONFIG_DATA, see CollectionUtilCore); adds collectionId (Long) and collectionDO (the collection's rows) to the properties. Target
 * groups must be custom groups of the customer.</li>
 * <li>{@link #persistModifiedCollection}: same for an existing collectionId: the policy and target rows are replaced,
 * the settings updated.</li>
 * <li>{@link #deployCollection}: raises the collection version, writes {@code <client-data>/collections/<id>/}
 * {@value #COLLECTION_FILE} (the collection's rows), publishes the collection to every domain of the target groups'
 * member computers ({@link #addorUpdateCollectionMetaData}) and, when the deploy action is immediate, records an
 * on-demand request for the member computers (a JSON file under {@code <server home>/agent-requests}, next to
 * the module's own agent requests); adds collectionDO, deployedTime and
 * collectionVersion.</li>
 * <li>{@link #deleteCollection}: removes the collection's rows (settings included) and marks its domains changed; returns
 * collectionId, customerId, CONFIG_ID, selectedCGList.</li>
 * </ul>
 * Every meta change of a domain is reported to the agent meta data under the key {@value #COLLECTION_META_KEY}.
 * Read-modify-write of a collection's settings is done while holding the CollectionUtilCore class lock.
 */
public class ConfigHandlerCore {

    /** File written into each collection's folder on deploy. */
    public static final String COLLECTION_FILE = "collection-meta-data.xml";
    /** Agent meta key marked changed for a domain when collections published to it change. */
    public static final String COLLECTION_META_KEY = "CollectionMetaData";
    /**
     * Task name of the on-demand requests recorded for immediate deployments, each a file
     * {@code <server home>/agent-requests/DeployCollection-<collectionId>-<time>-<n>.json}.
     */
    public static final String ON_DEMAND_TASK = "DeployCollection";

    private static final Logger LOGGER = Logger.getLogger(ConfigHandlerCore.class.getName());
    private static long lastVersion;
    private static long onDemandSequence;

    public ConfigHandlerCore() {
    }

    public Properties constructSingleConfigProps(ConfigCollection collection, String action, Long loginId) throws DCAPIException {
        if (collection == null) {
            throw invalid("No configuration given");
        }
        Integer configId = collection.configId != null ? collection.configId : SingleConfigUtilCore.getConfigId(collection.configName);
        if (configId == null || SingleConfigUtilCore.getConfigName(configId) == null) {
            throw invalid("Unknown configuration " + collection.configName);
        }
        if (collection.customerId == null) {
            throw invalid("No customer given for the configuration");
        }
        if (collection.label == null || collection.label.trim().isEmpty()) {
            throw invalid("No name given for the configuration");
        }
        String configType = collection.configType == null ? "Computer" : collection.configType;
        if (!"Computer".equalsIgnoreCase(configType) && !"User".equalsIgnoreCase(configType)) {
            throw invalid("Unknown configuration type " + configType);
        }
        Properties props = new Properties();
        props.put("action", action == null ? "create" : action);
        putIfNotNull(props, "loginId", loginId);
        props.put("customerId", collection.customerId);
        putIfNotNull(props, "userId", collection.userId != null ? collection.userId : loginId);
        putIfNotNull(props, "userName", collection.userName);
        props.put("CONFIG_ID", configId);
        props.put("configName", SingleConfigUtilCore.getConfigName(configId));
        props.put(SingleConfigUtilCore.getConfigFlag(configId), true);
        props.put("COLLECTION_NAME", collection.label.trim());
        putIfNotNull(props, "description", collection.description);
        props.put("CONFIG_TYPE", configType);
        props.put("targetType", collection.targetType != null ? collection.targetType : 2);
        Object applyAlways = collection.settings == null ? null : collection.settings.get("applyAlways");
        props.put("applyType", applyAlways == null || Boolean.parseBoolean(applyAlways.toString()) ? 2 : 1);
        putIfNotNull(props, "platform", collection.platform);
        putIfNotNull(props, "deployAction", collection.deployAction);
        putIfNotNull(props, "mimeVersion", collection.mimeVersion);
        props.put("policyIds", new ArrayList<>(collection.policyIds == null ? new ArrayList<Long>() : collection.policyIds));
        putIfNotNull(props, "targetData", collection.targetData);
        props.put("generateTargetData", "true");
        props.put("isUserDefTemplate", collection.isUserDefTemplate);
        props.put("settings", new JSONObject(collection.settings == null ? new LinkedHashMap<>() : collection.settings).toString());
        return props;
    }

    public Properties persistCollection(Properties props) throws SyMException {
        Long customerId = HostTableSupport.toLong(props.get("customerId"));
        Object configId = props.get("CONFIG_ID");
        if (customerId == null || !(configId instanceof Integer)) {
            throw new SyMException("Collection properties without customerId or CONFIG_ID: " + props);
        }
        List<Long> targets = targetsOf(props);
        List<Long> policies = HostTableSupport.toLongList(props.get("policyIds"));
        checkTargets(targets, customerId);
        long now = System.currentTimeMillis();
        Long userId = HostTableSupport.toLong(props.get("userId"));
        JSONObject settings = new JSONObject();
        settings.put("createdTime", now);
        putIfNotNull(settings, "createdBy", userId);
        settings.put("domains", new JSONObject());
        fillSettings(settings, props, customerId, targets, policies, now, userId);
        settings.put("status", "persisted");
        Long collectionId;
        try {
            collectionId = HostTableSupport.inTransaction(() -> {
                Persistence persistence = SyMUtil.getPersistence();
                DataObject dobj = persistence.constructDataObject();
                Row collection = HostTableSupport.newRow("Collection", "COLLECTION_ID");
                setCollectionColumns(collection, props, now, userId, true);
                dobj.addRow(collection);
                Row customerRel = new Row("CollnToCustomerRel");
                customerRel.set("COLLECTION_ID", collection.get("COLLECTION_ID"));
                customerRel.set("CUSTOMER_ID", customerId);
                dobj.addRow(customerRel);
                Object configDataId = addConfigData(dobj, configId, settings.toString(), collection.get("COLLECTION_ID"));
                addLinks(dobj, "CFGDataToPolicy", "CONFIG_DATA_ID", configDataId, "POLICY_ID", policies);
                Object filterId = addFilter(dobj, collection.get("COLLECTION_ID"));
                addLinks(dobj, "FilterToCustomGroupRel", "FILTER_ID", filterId, "GROUP_RESOURCE_ID", targets);
                DataObject added = persistence.add(dobj);
                Row saved = added.getFirstRow("Collection");
                return idOf(saved != null ? saved.get("COLLECTION_ID") : collection.get("COLLECTION_ID"));
            });
        } catch (SyMException e) {
            throw e;
        } catch (Exception e) {
            throw new SyMException("Cannot persist the collection " + props.get("COLLECTION_NAME"), e);
        }
        props.put("collectionId", collectionId);
        props.put("collectionDO", loadCollectionDO(collectionId));
        return props;
    }

    public Properties persistModifiedCollection(Properties props) throws SyMException {
        Long collectionId = HostTableSupport.toLong(props.get("collectionId"));
        if (collectionId == null) {
            throw new SyMException("Modified collection properties without collectionId: " + props);
        }
        Long customerId;
        try {
            customerId = CollectionUtilCore.getCustomerId(collectionId);
        } catch (DataAccessException e) {
            throw new SyMException("Cannot read collection " + collectionId, e);
        }
        if (customerId == null) {
            throw new SyMException("No collection " + collectionId);
        }
        Long requestCustomer = HostTableSupport.toLong(props.get("customerId"));
        if (requestCustomer != null && !requestCustomer.equals(customerId)) {
            throw new SyMException("Collection " + collectionId + " does not belong to customer " + requestCustomer);
        }
        List<Long> targets = targetsOf(props);
        List<Long> policies = HostTableSupport.toLongList(props.get("policyIds"));
        checkTargets(targets, customerId);
        long now = System.currentTimeMillis();
        Long userId = HostTableSupport.toLong(props.get("userId"));
        Object configId = props.get("CONFIG_ID");
        try {
            HostTableSupport.inTransaction(() -> {
                Persistence persistence = SyMUtil.getPersistence();
                DataObject dobj = persistence.constructDataObject();
                List<Long> configDataIds = CollectionUtilCore.getConfigDataIds(collectionId);
                Object configDataId;
                if (configDataIds.isEmpty()) {
                    if (!(configId instanceof Integer)) {
                        throw new SyMException("Collection " + collectionId + " has no configuration data and no CONFIG_ID was given");
                    }
                    configDataId = addConfigData(dobj, configId, null, collectionId);
                } else {
                    configDataId = configDataIds.get(0);
                    if (!policies.isEmpty()) {
                        delete("CFGDataToPolicy", "CONFIG_DATA_ID", configDataIds);
                    }
                }
                addLinks(dobj, "CFGDataToPolicy", "CONFIG_DATA_ID", configDataId, "POLICY_ID", policies);
                List<Long> filterIds = CollectionUtilCore.getFilterIds(collectionId);
                Object filterId;
                if (filterIds.isEmpty()) {
                    filterId = addFilter(dobj, collectionId);
                } else {
                    filterId = filterIds.get(0);
                    delete("FilterToCustomGroupRel", "FILTER_ID", filterIds);
                }
                addLinks(dobj, "FilterToCustomGroupRel", "FILTER_ID", filterId, "GROUP_RESOURCE_ID", targets);
                if (!dobj.isEmpty()) {
                    persistence.add(dobj);
                }
                DataObject collectionRows = persistence.get("Collection",
                        new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), collectionId, 0));
                Row collection = collectionRows.getFirstRow("Collection");
                if (collection != null && setCollectionColumns(collection, props, now, userId, false)) {
                    collectionRows.updateRow(collection);
                    persistence.update(collectionRows);
                }
                return null;
            });
        } catch (SyMException e) {
            throw e;
        } catch (Exception e) {
            throw new SyMException("Cannot persist the modified collection " + collectionId, e);
        }
        synchronized (CollectionUtilCore.class) {
            JSONObject settings = CollectionUtilCore.getCollectionSettings(collectionId);
            if (settings == null) {
                settings = new JSONObject();
                settings.put("createdTime", now);
                settings.put("domains", new JSONObject());
            }
            fillSettings(settings, props, customerId, targets,
                    policies.isEmpty() ? HostTableSupport.toLongList(settings.optJSONArray("policies")) : policies, now, userId);
            settings.put("status", "modified");
            saveSettings(collectionId, settings);
        }
        props.put("collectionDO", loadCollectionDO(collectionId));
        return props;
    }

    /** Adds a ConfigData row of the config and its link to the collection; returns its id (a placeholder until saved). */
    private static Object addConfigData(DataObject dobj, Object configId, String configDataText, Object collectionId) throws Exception {
        Row configData = HostTableSupport.newRow("ConfigData", "CONFIG_DATA_ID");
        configData.set("CONFIG_ID", configId);
        if (configDataText != null) {
            configData.set("CONFIG_DATA", configDataText);
        }
        dobj.addRow(configData);
        addLinks(dobj, "CfgDataToCollection", "CONFIG_DATA_ID", configData.get("CONFIG_DATA_ID"), "COLLECTION_ID", List.of(collectionId));
        return configData.get("CONFIG_DATA_ID");
    }

    /** Adds a Filter row and its link to the collection; returns its id (a placeholder until saved). */
    private static Object addFilter(DataObject dobj, Object collectionId) throws Exception {
        Row filter = HostTableSupport.newRow("Filter", "FILTER_ID");
        dobj.addRow(filter);
        addLinks(dobj, "FilterToCollection", "FILTER_ID", filter.get("FILTER_ID"), "COLLECTION_ID", List.of(collectionId));
        return filter.get("FILTER_ID");
    }

    /** Adds one row of the link table per value, each tying keyValue to one value. */
    private static void addLinks(DataObject dobj, String table, String keyColumn, Object keyValue, String valueColumn, List<?> values) throws Exception {
        for (Object value : values) {
            Row r = new Row(table);
            r.set(keyColumn, keyValue);
            r.set(valueColumn, value);
            dobj.addRow(r);
        }
    }

    public Properties deployCollection(Properties props) throws SyMException {
        Long collectionId = HostTableSupport.toLong(props.get("collectionId"));
        if (collectionId == null) {
            throw new SyMException("Collection properties without collectionId: " + props);
        }
        Long customerId = customerOf(collectionId);
        JSONObject settings;
        long now = System.currentTimeMillis();
        long version = nextVersion();
        synchronized (CollectionUtilCore.class) {
            settings = settingsOf(collectionId);
            if (props.get("deployAction") != null) {
                settings.put("deployAction", props.get("deployAction"));
            }
            settings.put("status", "deployed");
            settings.put("deployedTime", now);
            settings.put("version", version);
            saveSettings(collectionId, settings);
        }

        DataObject collectionDO = loadCollectionDO(collectionId);
        DCMetaDataUtil.getInstance().generateXML(collectionDO,
                DCMetaDataUtil.getInstance().getXMLFilePathForColln(customerId, collectionId, COLLECTION_FILE));

        Map<Long, String> members = members(collectionId);
        String relativePath = relativeCollectionPath(customerId, collectionId);
        for (String domain : new LinkedHashSet<>(members.values())) {
            if (domain != null && !domain.isEmpty()) {
                addorUpdateCollectionMetaData(collectionId, relativePath, domain);
            }
        }
        if (SingleConfigUtilCore.isImmediateDeploy(settings.opt("deployAction"))) {
            recordOnDemandRequest(collectionId, customerId, settings, new ArrayList<>(members.keySet()));
        }
        props.put("collectionDO", collectionDO);
        props.put("deployedTime", now);
        props.put("collectionVersion", version);
        return props;
    }

    public Properties deleteCollection(Long collectionId) throws SyMException {
        Long customerId = customerOf(collectionId);
        Object configId = CollectionUtilCore.getConfigIdForCollectionId(collectionId);
        JSONObject settings = CollectionUtilCore.getCollectionSettings(collectionId);
        List<Long> targets;
        try {
            targets = CollectionUtilCore.getTargetGroupIds(collectionId);
            HostTableSupport.inTransaction(() -> {
                List<Long> filterIds = CollectionUtilCore.getFilterIds(collectionId);
                List<Long> configDataIds = CollectionUtilCore.getConfigDataIds(collectionId);
                delete("FilterToCustomGroupRel", "FILTER_ID", filterIds);
                delete("FilterToCollection", "COLLECTION_ID", List.of(collectionId));
                delete("Filter", "FILTER_ID", filterIds);
                delete("CFGDataToPolicy", "CONFIG_DATA_ID", configDataIds);
                delete("CfgDataToCollection", "COLLECTION_ID", List.of(collectionId));
                delete("ConfigData", "CONFIG_DATA_ID", configDataIds);
                delete("CollnToCustomerRel", "COLLECTION_ID", List.of(collectionId));
                delete("Collection", "COLLECTION_ID", List.of(collectionId));
                return null;
            });
        } catch (Exception e) {
            throw new SyMException("Cannot delete collection " + collectionId, e);
        }
        if (settings != null) {
            JSONObject domains = settings.optJSONObject("domains");
            if (domains != null) {
                for (String domain : domains.keySet()) {
                    SoMApiFactoryProvider.getDcMetaDataAPI().addOrUpdateMetaData(COLLECTION_META_KEY, customerId, domain);
                }
            }
        }
        Properties result = new Properties();
        result.put("collectionId", collectionId);
        result.put("customerId", customerId);
        putIfNotNull(result, "CONFIG_ID", configId);
        result.put("selectedCGList", new ArrayList<>(targets));
        return result;
    }

    /**
     * Deletes each folder (absolute path) with everything in it. Only folders inside the client-data area are
     * touched; a missing folder is skipped.
     */
    public void deleteCollectionMetaDataFolders(List folders) throws SyMException {
        if (folders == null) {
            return;
        }
        Path root = Paths.get(com.me.devicemanagement.framework.server.util.DCMetaDataUtil.getClientDataRoot()).toAbsolutePath().normalize();
        for (Object folder : folders) {
            if (folder == null) {
                continue;
            }
            Path dir = Paths.get(folder.toString()).toAbsolutePath().normalize();
            if (!dir.startsWith(root) || dir.equals(root)) {
                throw new SyMException("Refusing to delete a folder outside client-data: " + dir);
            }
            if (!Files.exists(dir)) {
                continue;
            }
            try (Stream<Path> walk = Files.walk(dir)) {
                for (Path p : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) {
                    Files.delete(p);
                }
            } catch (IOException e) {
                throw new SyMException("Cannot delete folder " + dir, e);
            }
        }
    }

    /**
     * Raises the version of each collection, rewrites its {@value #COLLECTION_FILE} and marks the domains it is
     * published to as changed. Unknown collections are skipped (logged).
     */
    public void updateVersionsAndGenerateXml(ArrayList<Long> collectionIds) throws SyMException {
        if (collectionIds == null) {
            return;
        }
        for (Long collectionId : collectionIds) {
            if (collectionId == null) {
                continue;
            }
            Long customerId;
            try {
                customerId = CollectionUtilCore.getCustomerId(collectionId);
            } catch (DataAccessException e) {
                throw new SyMException("Cannot read collection " + collectionId, e);
            }
            if (customerId == null) {
                LOGGER.log(Level.WARNING, "updateVersionsAndGenerateXml: no collection {0}", collectionId);
                continue;
            }
            JSONObject settings;
            synchronized (CollectionUtilCore.class) {
                settings = settingsOf(collectionId);
                settings.put("version", nextVersion());
                settings.put("modifiedTime", System.currentTimeMillis());
                saveSettings(collectionId, settings);
            }
            DCMetaDataUtil.getInstance().generateXML(loadCollectionDO(collectionId),
                    DCMetaDataUtil.getInstance().getXMLFilePathForColln(customerId, collectionId, COLLECTION_FILE));
            JSONObject domains = settings.optJSONObject("domains");
            if (domains != null) {
                for (String domain : domains.keySet()) {
                    addorUpdateCollectionMetaData(collectionId, domains.getJSONObject(domain).optString("path",
                            relativeCollectionPath(customerId, collectionId)), domain);
                }
            }
        }
    }

    /**
     * Publishes the collection to a domain: records (domain, collection data path, new version) in the collection's
     * settings and marks {@value #COLLECTION_META_KEY} of that domain changed in the customer's agent meta data.
     */
    public void addorUpdateCollectionMetaData(Long collectionId, String collectionDataDir, String domain) throws SyMException {
        if (domain == null || domain.isEmpty()) {
            throw new SyMException("No domain given for collection " + collectionId);
        }
        Long customerId = customerOf(collectionId);
        synchronized (CollectionUtilCore.class) {
            JSONObject settings = settingsOf(collectionId);
            JSONObject domains = settings.optJSONObject("domains");
            if (domains == null) {
                domains = new JSONObject();
                settings.put("domains", domains);
            }
            JSONObject entry = new JSONObject();
            entry.put("path", collectionDataDir == null ? relativeCollectionPath(customerId, collectionId) : collectionDataDir);
            entry.put("version", nextVersion());
            domains.put(domain, entry);
            saveSettings(collectionId, settings);
        }
        SoMApiFactoryProvider.getDcMetaDataAPI().addOrUpdateMetaData(COLLECTION_META_KEY, customerId, domain);
    }

    // ---------------------------------------------------------------------------------------------------------

    private static DCAPIException invalid(String message) {
        return new DCAPIException(DCAPIErrorCodes.CONFIG_INVALID_INPUT_DATA, message);
    }

    private static void putIfNotNull(Properties props, String key, Object value) {
        if (value != null) {
            props.put(key, value);
        }
    }

    private static void putIfNotNull(JSONObject json, String key, Object value) {
        if (value != null) {
            json.put(key, value);
        }
    }

    private static synchronized long nextVersion() {
        long now = System.currentTimeMillis();
        lastVersion = now > lastVersion ? now : lastVersion + 1;
        return lastVersion;
    }

    private static Long idOf(Object value) {
        if (value instanceof UniqueValueHolder) {
            return ((UniqueValueHolder) value).getValue();
        }
        return HostTableSupport.toLong(value);
    }

    /** Target groups: selectedCGList when the subclass turned target generation off, otherwise targetData's cgList. */
    private static List<Long> targetsOf(Properties props) throws SyMException {
        if ("false".equalsIgnoreCase(String.valueOf(props.get("generateTargetData")))) {
            return HostTableSupport.toLongList(props.get("selectedCGList"));
        }
        Object targetData = props.get("targetData");
        if (targetData == null) {
            return HostTableSupport.toLongList(props.get("selectedCGList"));
        }
        try {
            JSONObject json = new JSONObject(targetData.toString());
            return HostTableSupport.toLongList(json.optJSONArray("cgList"));
        } catch (RuntimeException e) {
            throw new SyMException("Invalid targetData " + targetData, e);
        }
    }

    /** Every target must be a custom group of the customer. */
    private static void checkTargets(List<Long> targets, Long customerId) throws SyMException {
        if (targets.isEmpty()) {
            return;
        }
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("CustomGroup"));
            sq.addJoin(new Join("CustomGroup", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            sq.setCriteria(new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), targets.toArray(), 8)
                    .and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, 0)));
            sq.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID"));
            DataObject dobj = SyMUtil.getPersistence().get(sq);
            Set<Long> found = new LinkedHashSet<>();
            Iterator it = dobj.getRows("CustomGroup");
            while (it.hasNext()) {
                found.add((Long) ((Row) it.next()).get("RESOURCE_ID"));
            }
            for (Long target : targets) {
                if (!found.contains(target)) {
                    throw new SyMException("Target " + target + " is not a custom group of customer " + customerId);
                }
            }
        } catch (DataAccessException e) {
            throw new SyMException("Cannot check the target groups " + targets, e);
        }
    }

    /** Sets the Collection columns the host schema has; true when something was set. */
    private static boolean setCollectionColumns(Row collection, Properties props, long now, Long userId, boolean isNew) {
        boolean changed = false;
        Object name = props.get("COLLECTION_NAME");
        if (name != null && HostTableSupport.hasColumn("Collection", "COLLECTION_NAME")) {
            collection.set("COLLECTION_NAME", name);
            changed = true;
        }
        Object platform = props.get("platFormID") != null ? props.get("platFormID") : props.get("platform");
        if (platform instanceof Integer && HostTableSupport.hasColumn("Collection", "PLATFORM_ID")) {
            collection.set("PLATFORM_ID", platform);
            changed = true;
        }
        if (isNew) {
            HostTableSupport.setIfPresent(collection, "CREATION_TIME", now);
            HostTableSupport.setIfPresent(collection, "CREATED_BY", userId);
            HostTableSupport.setIfPresent(collection, "IS_DELETED", Boolean.FALSE);
        }
        if (HostTableSupport.hasColumn("Collection", "MODIFIED_TIME")) {
            collection.set("MODIFIED_TIME", now);
            changed = true;
        }
        if (userId != null && HostTableSupport.hasColumn("Collection", "MODIFIED_BY")) {
            collection.set("MODIFIED_BY", userId);
            changed = true;
        }
        return changed;
    }

    private static void fillSettings(JSONObject settings, Properties props, Long customerId, List<Long> targets,
                                     List<Long> policies, long now, Long userId) {
        settings.put("customerId", customerId);
        copy(props, "CONFIG_ID", settings, "configId");
        copy(props, "configName", settings, "configName");
        copy(props, "COLLECTION_NAME", settings, "label");
        copy(props, "description", settings, "description");
        copy(props, "CONFIG_TYPE", settings, "configType");
        Object configType = props.get("CONFIG_TYPE");
        if (configType != null) {
            settings.put("metaTargetType", "User".equalsIgnoreCase(configType.toString()) ? 2 : 1);
        }
        copy(props, "targetType", settings, "targetType");
        copy(props, "applyType", settings, "applyType");
        Object platform = props.get("platFormID") != null ? props.get("platFormID") : props.get("platform");
        if (platform != null) {
            settings.put("platform", platform);
        }
        copy(props, "deployAction", settings, "deployAction");
        copy(props, "mimeVersion", settings, "mimeVersion");
        Object raw = props.get("settings");
        if (raw != null) {
            try {
                settings.put("settings", new JSONObject(raw.toString()));
            } catch (RuntimeException e) {
                LOGGER.log(Level.WARNING, "Collection settings are not JSON: {0}", raw);
            }
        }
        settings.put("targets", new JSONArray(targets));
        settings.put("policies", new JSONArray(policies));
        settings.put("modifiedTime", now);
        putIfNotNull(settings, "modifiedBy", userId);
        settings.put("version", nextVersion());
    }

    private static void copy(Properties props, String from, JSONObject settings, String to) {
        Object value = props.get(from);
        if (value != null) {
            settings.put(to, value instanceof Collection ? new JSONArray((Collection) value) : value);
        }
    }

    private static Long customerOf(Long collectionId) throws SyMException {
        Long customerId;
        try {
            customerId = CollectionUtilCore.getCustomerId(collectionId);
        } catch (DataAccessException e) {
            throw new SyMException("Cannot read collection " + collectionId, e);
        }
        if (customerId == null) {
            throw new SyMException("No collection " + collectionId);
        }
        return customerId;
    }

    private static JSONObject settingsOf(Long collectionId) {
        JSONObject settings = CollectionUtilCore.getCollectionSettings(collectionId);
        if (settings == null) {
            settings = new JSONObject();
            settings.put("domains", new JSONObject());
        }
        return settings;
    }

    private static void saveSettings(Long collectionId, JSONObject settings) throws SyMException {
        try {
            CollectionUtilCore.saveCollectionSettings(collectionId, settings);
        } catch (DataAccessException e) {
            throw new SyMException("Cannot store the settings of collection " + collectionId, e);
        }
    }

    private static String relativeCollectionPath(Long customerId, Long collectionId) {
        return "client-data" + File.separator + customerId + File.separator + "collections" + File.separator + collectionId;
    }

    /** Member computers of the collection's target groups: resource id -> domain. */
    private static Map<Long, String> members(Long collectionId) throws SyMException {
        try {
            return SoMCustomGroupCoreUtil.getMemberResources(CollectionUtilCore.getTargetGroupIds(collectionId));
        } catch (DataAccessException e) {
            throw new SyMException("Cannot read the targets of collection " + collectionId, e);
        }
    }

    private static void delete(String table, String column, List<Long> values) throws DataAccessException {
        if (values == null || values.isEmpty()) {
            return;
        }
        DeleteQuery dq = new DeleteQueryImpl(table);
        dq.setCriteria(new Criteria(Column.getColumn(table, column), values.toArray(), 8));
        SyMUtil.getPersistence().delete(dq);
    }

    /** The collection's rows: Collection, CollnToCustomerRel, configuration data, policies, filters and targets. */
    static DataObject loadCollectionDO(Long collectionId) throws SyMException {
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("Collection"));
            sq.addJoin(new Join("Collection", "CollnToCustomerRel", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
            sq.addJoin(new Join("Collection", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.LEFT_JOIN));
            sq.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.LEFT_JOIN));
            sq.addJoin(new Join("CfgDataToCollection", "CFGDataToPolicy", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.LEFT_JOIN));
            sq.addJoin(new Join("Collection", "FilterToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.LEFT_JOIN));
            sq.addJoin(new Join("FilterToCollection", "FilterToCustomGroupRel", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.LEFT_JOIN));
            sq.setCriteria(new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), collectionId, 0));
            for (String table : new String[]{"Collection", "CollnToCustomerRel", "CfgDataToCollection", "ConfigData",
                    "CFGDataToPolicy", "FilterToCollection", "FilterToCustomGroupRel"}) {
                sq.addSelectColumn(Column.getColumn(table, "*"));
            }
            return SyMUtil.getPersistence().get(sq);
        } catch (DataAccessException e) {
            throw new SyMException("Cannot read collection " + collectionId, e);
        }
    }

    private static synchronized void recordOnDemandRequest(Long collectionId, Long customerId, JSONObject settings,
                                                           List<Long> resources) throws SyMException {
        long now = System.currentTimeMillis();
        JSONObject request = new JSONObject();
        request.put("task", ON_DEMAND_TASK);
        request.put("requestTime", now);
        request.put("collectionId", collectionId);
        request.put("customerId", customerId);
        request.put("configId", settings.opt("configId"));
        request.put("resources", new JSONArray(resources));
        Path dir = onDemandDir();
        Path file = dir.resolve(ON_DEMAND_TASK + "-" + collectionId + "-" + now + "-" + (++onDemandSequence) + ".json");
        try {
            Files.createDirectories(dir);
            Files.write(file, request.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new SyMException("Cannot record the on-demand request of collection " + collectionId, e);
        }
        LOGGER.log(Level.INFO, "On-demand deployment of collection {0} requested for {1} computers ({2})",
                new Object[]{collectionId, resources.size(), file});
    }

    private static Path onDemandDir() {
        return Paths.get(SyMUtil.getInstallationDir(), "agent-requests");
    }
}
