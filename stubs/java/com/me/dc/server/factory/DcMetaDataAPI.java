// Stand-in for the host server's agent meta-data API (returned by SoMApiFactoryProvider); keeps per-customer meta entries under server home and writes the agents' meta XML files into client-data.
package com.me.dc.server.factory;

import com.adventnet.sym.server.util.AgentSettingsUtil;
import com.adventnet.sym.server.util.DCMetaDataUtil;
import com.me.dc.configuration.core.SingleConfigUtilCore;
import com.me.dc.som.core.DcMetaDataObject;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * What agents learn about changed files. Entries are kept per customer in
 * {@code <server home>/conf/meta-data/<customerId>.json}; each addOrUpdate* call sets the entry's version to the
 * current time (strictly increasing). The generate* calls write the XML files agents download into the customer's
 * client-data directory ({@code <server home>/webapps/<WEBAPP_NAME>/client-data/<customerId>}):
 * <ul>
 * <li>{@link #generateMasterMetaData}: {@value #MASTER_META_FILE} (master parameters and repository entries);</li>
 * <li>{@link #generateCustomerMetaData}: {@value #CUSTOMER_META_FILE} (customer meta keys and versions);</li>
 * <li>{@link #generateMetaData}: {@code domain-data/<namespace>/}{@value #DOMAIN_META_FILE} per namespace;</li>
 * <li>{@link #generateAgentSettingsXML}: {@value #AGENT_SETTINGS_FILE} (from AgentSettingsUtil).</li>
 * </ul>
 * Glue: {@link #getMetaState(Long)} (the stored entries, for tests).
 */
public class DcMetaDataAPI {

    public static final String MASTER_META_FILE = "master-meta-data.xml";
    public static final String CUSTOMER_META_FILE = "customer-meta-data.xml";
    public static final String DOMAIN_META_FILE = "meta-data.xml";
    public static final String AGENT_SETTINGS_FILE = "agent-settings.xml";

    private static final Object LOCK = new Object();
    private static long lastVersion;

    DcMetaDataAPI() {
    }

    public void addOrUpdateCustomerMeta(String metaKey, Long customerId) throws SyMException {
        synchronized (LOCK) {
            JSONObject state = load(customerId);
            section(state, "customerMeta").put(metaKey, nextVersion());
            save(customerId, state);
        }
    }

    public void generateCustomerMetaData(Long customerId) throws SyMException {
        JSONObject customerMeta = section(loadCopy(customerId), "customerMeta");
        Document doc = newDocument("customer-meta-data", customerId);
        for (String key : sortedKeys(customerMeta)) {
            Element e = doc.createElement("meta");
            e.setAttribute("key", key);
            e.setAttribute("version", String.valueOf(customerMeta.getLong(key)));
            doc.getDocumentElement().appendChild(e);
        }
        write(doc, clientDataDir(customerId).resolve(CUSTOMER_META_FILE));
    }

    public void addOrUpdateMasterMetaDataParam(String paramName, String paramValue, Long customerId) throws SyMException {
        synchronized (LOCK) {
            JSONObject state = load(customerId);
            JSONObject param = new JSONObject();
            param.put("value", paramValue == null ? "" : paramValue);
            param.put("version", nextVersion());
            section(state, "masterParams").put(paramName, param);
            save(customerId, state);
        }
    }

    /**
     * Adds or refreshes a repository entry: the file {@code <relativeDir>/<fileName>} (relative to the webapp,
     * either may be null) of the given scope (DCMetaDataUtil.DS_CUSTOMER_WISE_DATA or DS_GLOBAL_DATA).
     */
    public void addOrUpdateMasterRepository(String key, String relativeDir, String fileName, int scope, Long customerId)
            throws SyMException {
        synchronized (LOCK) {
            JSONObject state = load(customerId);
            JSONObject entry = new JSONObject();
            entry.put("directory", relativeDir == null ? "" : relativeDir);
            entry.put("fileName", fileName == null ? "" : fileName);
            entry.put("scope", scope == DCMetaDataUtil.DS_GLOBAL_DATA ? "global" : "customer");
            entry.put("version", nextVersion());
            section(state, "masterRepository").put(key, entry);
            save(customerId, state);
        }
    }

    /** {@link #addOrUpdateMasterRepository} for every customer of the host. */
    public void addOrUpdateMasterRepositoryForAllCustomers(String key, String relativeDir, String fileName, int scope)
            throws SyMException {
        for (Long customerId : CustomerInfoUtil.getInstance().getCustomerIdList()) {
            addOrUpdateMasterRepository(key, relativeDir, fileName, scope, customerId);
        }
    }

    public void generateMasterMetaData(Long customerId) throws SyMException {
        JSONObject state = loadCopy(customerId);
        Document doc = newDocument("master-meta-data", customerId);
        JSONObject params = section(state, "masterParams");
        for (String name : sortedKeys(params)) {
            JSONObject p = params.getJSONObject(name);
            Element e = doc.createElement("param");
            e.setAttribute("name", name);
            e.setAttribute("value", p.getString("value"));
            e.setAttribute("version", String.valueOf(p.getLong("version")));
            doc.getDocumentElement().appendChild(e);
        }
        JSONObject repository = section(state, "masterRepository");
        for (String key : sortedKeys(repository)) {
            JSONObject r = repository.getJSONObject(key);
            Element e = doc.createElement("repository");
            e.setAttribute("key", key);
            String dir = r.getString("directory");
            String file = r.getString("fileName");
            e.setAttribute("path", dir.isEmpty() ? file : (file.isEmpty() ? dir : dir + "/" + file).replace(File.separatorChar, '/'));
            e.setAttribute("scope", r.getString("scope"));
            e.setAttribute("version", String.valueOf(r.getLong("version")));
            doc.getDocumentElement().appendChild(e);
        }
        write(doc, clientDataDir(customerId).resolve(MASTER_META_FILE));
    }

    /** Marks the meta key of the namespace (domain) as changed. */
    public void addOrUpdateMetaData(String metaKey, Long customerId, String namespace) throws SyMException {
        synchronized (LOCK) {
            JSONObject state = load(customerId);
            JSONObject namespaces = section(state, "metaData");
            String ns = namespace == null ? "" : namespace;
            if (!namespaces.has(ns)) {
                namespaces.put(ns, new JSONObject());
            }
            namespaces.getJSONObject(ns).put(metaKey == null ? "" : metaKey, nextVersion());
            save(customerId, state);
        }
    }

    /**
     * Writes {@code domain-data/<namespace>/meta-data.xml} for each namespace of the request (every known namespace
     * of the customer when it asks for all). The requested keys get a version when they have none yet; every key of
     * the namespace is listed with its version.
     */
    public void generateMetaData(DcMetaDataObject request) throws SyMException {
        Long customerId = request.getCustomerId();
        JSONObject namespaces;
        synchronized (LOCK) {
            JSONObject state = load(customerId);
            namespaces = section(state, "metaData");
            Set<String> targets = new LinkedHashSet<>(request.getNamespaces());
            if (request.isAllNamespaces()) {
                targets.addAll(sortedKeys(namespaces));
            }
            for (String ns : targets) {
                if (!namespaces.has(ns)) {
                    namespaces.put(ns, new JSONObject());
                }
                JSONObject keys = namespaces.getJSONObject(ns);
                for (String key : request.getMetaKeys()) {
                    if (!keys.has(key)) {
                        keys.put(key, nextVersion());
                    }
                }
            }
            save(customerId, state);
            for (String ns : targets) {
                JSONObject keys = namespaces.getJSONObject(ns);
                Document doc = newDocument("meta-data", customerId);
                doc.getDocumentElement().setAttribute("namespace", ns);
                if (request.getModule() != null) {
                    doc.getDocumentElement().setAttribute("module", request.getModule());
                }
                for (String key : sortedKeys(keys)) {
                    Element e = doc.createElement("meta");
                    e.setAttribute("key", key);
                    e.setAttribute("version", String.valueOf(keys.getLong(key)));
                    doc.getDocumentElement().appendChild(e);
                }
                write(doc, clientDataDir(customerId).resolve("domain-data").resolve(DCMetaDataUtil.safeName(ns))
                        .resolve(DOMAIN_META_FILE));
            }
        }
    }

    /** Writes the customer's agent settings (AgentSettingsUtil) as {@value #AGENT_SETTINGS_FILE}. */
    public void generateAgentSettingsXML(Long customerId) throws SyMException {
        Document doc = newDocument("agent-settings", customerId);
        appendSettings(doc, "setting", AgentSettingsUtil.getAgentSettings(customerId));
        appendSettings(doc, "post-install-setting", AgentSettingsUtil.getAgentPostInstSettings(customerId));
        write(doc, clientDataDir(customerId).resolve(AGENT_SETTINGS_FILE));
    }

    /** The client-data directory relative to the webapp, shared by all customers: "client-data". */
    public String getClientDataDirRelative() {
        return com.me.devicemanagement.framework.server.util.DCMetaDataUtil.getClientDataDirRelative(null);
    }

    /** The customer's client-data directory relative to the webapp: "client-data/<customerId>". */
    public String getClientDataDirRelative(Long customerId) {
        return com.me.devicemanagement.framework.server.util.DCMetaDataUtil.getClientDataDirRelative(customerId);
    }

    /**
     * Name of the collection file of a configuration: "{@code <config name lower-case>-config.xml}" for a
     * configuration of the host's catalogue (2030 gives "dlp-config.xml"), otherwise "config-<id>.xml".
     */
    public String getConfigFileName(Integer configId) {
        String name = configId == null ? null : SingleConfigUtilCore.getConfigName(configId);
        return name != null ? name.toLowerCase() + "-config.xml" : "config-" + configId + ".xml";
    }

    /** Glue: a copy of the customer's stored meta entries (sections customerMeta, masterParams, masterRepository, metaData). */
    public JSONObject getMetaState(Long customerId) throws SyMException {
        return loadCopy(customerId);
    }

    // ---------------------------------------------------------------------------------------------------------

    private static long nextVersion() {
        synchronized (LOCK) {
            long now = System.currentTimeMillis();
            lastVersion = now > lastVersion ? now : lastVersion + 1;
            return lastVersion;
        }
    }

    private static JSONObject section(JSONObject state, String name) {
        if (!state.has(name)) {
            state.put(name, new JSONObject());
        }
        return state.getJSONObject(name);
    }

    private static List<String> sortedKeys(JSONObject object) {
        List<String> keys = new ArrayList<>();
        Iterator<String> it = object.keys();
        while (it.hasNext()) {
            keys.add(it.next());
        }
        keys.sort(null);
        return keys;
    }

    private static Path stateFile(Long customerId) {
        return Paths.get(SyMUtil.getInstallationDir(), "conf", "meta-data", customerId + ".json");
    }

    private static Path clientDataDir(Long customerId) {
        return Paths.get(com.me.devicemanagement.framework.server.util.DCMetaDataUtil.getInstance().getClientDataDir(customerId));
    }

    private static JSONObject loadCopy(Long customerId) throws SyMException {
        synchronized (LOCK) {
            return load(customerId);
        }
    }

    private static JSONObject load(Long customerId) throws SyMException {
        if (customerId == null) {
            throw new SyMException("No customer given for meta data");
        }
        Path path = stateFile(customerId);
        if (!Files.isRegularFile(path)) {
            return new JSONObject();
        }
        try {
            return new JSONObject(new String(Files.readAllBytes(path), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            throw new SyMException("Cannot read " + path, e);
        }
    }

    private static void save(Long customerId, JSONObject state) throws SyMException {
        Path path = stateFile(customerId);
        try {
            Files.createDirectories(path.getParent());
            Files.write(path, state.toString(2).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new SyMException("Cannot write " + path, e);
        }
    }

    private static Document newDocument(String rootName, Long customerId) throws SyMException {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement(rootName);
            root.setAttribute("customerId", String.valueOf(customerId));
            doc.appendChild(root);
            return doc;
        } catch (ParserConfigurationException e) {
            throw new SyMException("Cannot build XML", e);
        }
    }

    private static void appendSettings(Document doc, String elementName, Properties props) {
        for (Map.Entry<String, String> e : new TreeMap<>(propsAsMap(props)).entrySet()) {
            Element el = doc.createElement(elementName);
            el.setAttribute("name", e.getKey());
            el.setAttribute("value", e.getValue());
            doc.getDocumentElement().appendChild(el);
        }
    }

    private static Map<String, String> propsAsMap(Properties props) {
        Map<String, String> map = new TreeMap<>();
        for (String name : props.stringPropertyNames()) {
            map.put(name, props.getProperty(name));
        }
        return map;
    }

    private static void write(Document doc, Path path) throws SyMException {
        try {
            Files.createDirectories(path.getParent());
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            try (OutputStream out = Files.newOutputStream(path)) {
                t.transform(new DOMSource(doc), new StreamResult(out));
            }
        } catch (IOException | TransformerException e) {
            throw new SyMException("Cannot write " + path, e);
        }
    }
}
