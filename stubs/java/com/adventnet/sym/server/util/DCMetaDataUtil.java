// Stand-in for the host server's agent meta-data file writer; builds collection/domain meta file paths under the customer's client-data directory and writes DataObjects there as XML.
package com.adventnet.sym.server.util;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.io.File;
import java.io.IOException;

/**
 * Meta-data files agents download, all under the customer's client-data directory
 * ({@code <server home>/webapps/<WEBAPP_NAME>/client-data/<customerId>}, see
 * com.me.devicemanagement.framework.server.util.DCMetaDataUtil):
 * <ul>
 * <li>collection files: {@code <client-data>/collections/<collectionId>/<fileName>};</li>
 * <li>per-domain (namespace) files: {@code <client-data>/domain-data/<namespace>/<fileName>}.</li>
 * </ul>
 * Repository scopes passed to com.me.dc.server.factory.DcMetaDataAPI: {@link #DS_CUSTOMER_WISE_DATA},
 * {@link #DS_GLOBAL_DATA}.
 * <p>Glue: {@link #safeName(String)} (the directory name used for a namespace).
 */
public class DCMetaDataUtil {

    /** Repository entry that is kept per customer. */
    public static final int DS_CUSTOMER_WISE_DATA = 1;
    /** Repository entry that is shared by all customers. */
    public static final int DS_GLOBAL_DATA = 2;

    private static final DCMetaDataUtil INSTANCE = new DCMetaDataUtil();

    private DCMetaDataUtil() {
    }

    public static DCMetaDataUtil getInstance() {
        return INSTANCE;
    }

    /** Writes every row of the DataObject as XML to the path (parent directories created; existing file replaced). */
    public void generateXML(DataObject dataObject, String filePath) throws SyMException {
        if (dataObject == null) {
            throw new SyMException("No data to write to " + filePath);
        }
        try {
            Do2XmlConverter.transform(dataObject, filePath, true);
        } catch (DataAccessException | IOException e) {
            throw new SyMException("Cannot write meta data file " + filePath, e);
        }
    }

    /** {@code <client-data>/collections/<collectionId>/<configFileName>}. */
    public String getXMLFilePathForColln(Long customerId, Long collectionId, String configFileName) {
        return clientDataDir(customerId) + File.separator + "collections" + File.separator + collectionId
                + File.separator + configFileName;
    }

    /** {@code <client-data>/domain-data/<namespace>/<fileName>}. */
    public String getXMLFilePathForDomain(Long customerId, String namespace, String fileName) throws SyMException {
        if (fileName == null || fileName.isEmpty() || fileName.contains("/") || fileName.contains("\\") || fileName.contains("..")) {
            throw new SyMException("Invalid meta data file name: " + fileName);
        }
        return clientDataDir(customerId) + File.separator + "domain-data" + File.separator + safeName(namespace)
                + File.separator + fileName;
    }

    /**
     * Glue: a namespace as a directory name: characters other than letters, digits, '.', '_' and '-' become '_',
     * and a name of only dots (or empty/null) becomes "_".
     */
    public static String safeName(String namespace) {
        String name = namespace == null ? "" : namespace.replaceAll("[^A-Za-z0-9._-]", "_");
        return name.replace(".", "").isEmpty() ? "_" : name;
    }

    private static String clientDataDir(Long customerId) {
        return com.me.devicemanagement.framework.server.util.DCMetaDataUtil.getInstance().getClientDataDir(customerId);
    }
}
