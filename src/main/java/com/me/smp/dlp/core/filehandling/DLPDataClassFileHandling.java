/*
 * Manages DLP data-classification files on disk. movePreDefinedFiles copies the bundled keyword
 * files from conf into the web client-data folder, registers them in the DLP meta repository as
 * global files and then deletes the conf copy. removeUnassociatedFiles collects, per customer, the
 * keyword and fingerprint file locations referenced by custom data rules, and deletes any file in
 * that customer's directory that is not in its list. Failures are logged, except that the public
 * removeUnassociatedFiles lets errors from the customer lookup or the rule query propagate.
 */
package com.me.smp.dlp.core.filehandling;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.common.FileUploadUtil;
import com.me.smp.dlp.core.constants.DataClassificationConstants;
import com.me.smp.dlp.core.constants.DlpConstants;
import com.me.smp.dlp.core.util.DataClassificationUtil;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DLPDataClassFileHandling {

    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
    private static final String SOURCE_CLASS = DLPDataClassFileHandling.class.getName();

    /**
     * Copies the bundled keyword files into the web data folder once; if that folder exists and
     * the bundled copy in conf is gone, nothing is done.
     */
    public void movePreDefinedFiles() {
        String sourceMethod = "movePreDefinedFiles";
        try {
            String keywordDestinationLocation = SyMUtil.getInstallationDir() + File.separator + "webapps" + File.separator + "DesktopCentral" + File.separator + "client-data" + File.separator + "dlp-global-resources" + File.separator + "KeywordFiles";
            String keywordSourceLocation = SyMUtil.getInstallationDir() + File.separator + "conf" + File.separator + "DLP" + File.separator + "KeywordFiles";
            // Copies when the destination is missing, and also whenever the conf copy still
            // exists, for example after an earlier run stopped before deleting it.
            if (!ApiFactoryProvider.getFileAccessAPI().isFileExists(keywordDestinationLocation) || ApiFactoryProvider.getFileAccessAPI().isFileExists(keywordSourceLocation)) {
                Boolean keywordFileCopyStatus = ApiFactoryProvider.getFileAccessAPI().copyDirectory(keywordSourceLocation, keywordDestinationLocation);
                if (!keywordFileCopyStatus) {
                    // Throwing skips the meta repository update and the delete; the catch only
                    // logs the failure.
                    throw new Exception("Pre-defined Keyword files not copied");
                }
                // The meta repository is updated only after the copy succeeds, and the null
                // customer key marks global files.
                DataObject dataObject = new DataClassificationUtil().getRuleDependentFileLocations(null, null, true);
                // Each KeywordRules file location is registered with the value 0L under the null
                // customer key.
                List<String> keywordDependencyFileLocations = DBUtil.getColumnValuesAsList(dataObject.getRows("KeywordRules"), "KEYWORD_FILE_LOCATION");
                HashMap<String, Long> keywordMap = new HashMap<>();
                for (String keywordFileLoc : keywordDependencyFileLocations) {
                    keywordMap.put(keywordFileLoc, 0L);
                }
                HashMap<Long, HashMap<String, Long>> customerKeywordMap = new HashMap<>();
                customerKeywordMap.put(null, keywordMap);
                DLPMetaRepoFileHandling dlpMetaRepoFileHandling = new DLPMetaRepoFileHandling();
                dlpMetaRepoFileHandling.updateDlpMetaRepoData(DlpConstants.KEYWORD_GROUP_ID, customerKeywordMap);
                dlpMetaRepoFileHandling.generateDLPGlobalMetaRepoJSON((Long) null);
                // The conf source is deleted only after the copy and the meta repository update
                // succeed, so a failed step is retried on a later call.
                Boolean keywordFileDeleteFromConfStatus = ApiFactoryProvider.getFileAccessAPI().deleteDirectory(keywordSourceLocation);
                if (!keywordFileDeleteFromConfStatus) {
                    throw new Exception("Pre-defined Keyword files not deleted from conf");
                }
            }
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
        }
    }

    public void removeUnassociatedFiles() throws Exception {
        List<Long> customerIdList = CustomerInfoUtil.getInstance().getAllCustomerIDs();
        // Rule data for all customers is fetched in one query and then filtered per customer in
        // memory.
        DataObject dataObject = new DataClassificationUtil().getRuleDependentFileLocations(null, customerIdList, false);

        for (Long customerId : customerIdList) {
            // The lists are rebuilt for each customer. A customer with no matching rules, or an
            // empty query result, keeps empty lists, so every file in its keyword and fingerprint
            // directories is deleted.
            List<String> keywordDependencyFileLocations = new ArrayList<>();
            List<String> fingerprintDependencyFileLocations = new ArrayList<>();
            if (dataObject != null && !dataObject.isEmpty()) {
                Criteria custIDCriteria = new Criteria(new Column("CustomDataRules", "CUSTOMER_ID"), customerId, 0);
                Iterator itr = dataObject.getRows("CustomDataRules", custIDCriteria);
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    Long ruleId = (Long) row.get("DATARULE_ID");
                    // Sub-rules of any other type contribute no file locations.
                    int subRuleType = (Integer) row.get("DATASUB_RULE_TYPEID");
                    // 2 = keyword sub-rule, 3 = fingerprint sub-rule
                    if (subRuleType == DataClassificationConstants.KEYWORD_SUBRULE_TYPE) {
                        Criteria keywordCriteria = new Criteria(new Column("CustomKeywordRules", "DATARULE_ID"), ruleId, 0);
                        Iterator keywordItr = dataObject.getRows("CustomKeywordRules", keywordCriteria);
                        while (keywordItr.hasNext()) {
                            keywordDependencyFileLocations.add(((Row) keywordItr.next()).get("KEYWORD_FILE_LOCATION").toString());
                        }
                    } else if (subRuleType == DataClassificationConstants.FINGERPRINT_SUBRULE_TYPE) {
                        Criteria fingerPrintCriteria = new Criteria(new Column("CustomFingerPrintDocumentRules", "DATARULE_ID"), ruleId, 0);
                        Iterator fingerprintItr = dataObject.getRows("CustomFingerPrintDocumentRules", fingerPrintCriteria);
                        while (fingerprintItr.hasNext()) {
                            fingerprintDependencyFileLocations.add(((Row) fingerprintItr.next()).get("FINGERPRINT_FILE_LOCATION").toString());
                        }
                    }
                }
            }
            removeUnassociatedFiles(customerId, DataClassificationConstants.KEYWORD_SUBRULE_TYPE, keywordDependencyFileLocations);
            removeUnassociatedFiles(customerId, DataClassificationConstants.FINGERPRINT_SUBRULE_TYPE, fingerprintDependencyFileLocations);
        }
    }

    /**
     * Database locations are stored relative to the webapps/DesktopCentral base, so each file
     * found on disk is converted to that same relative form before being compared.
     */
    private void removeUnassociatedFiles(Long customerId, int subRuleType, List<String> subRuleFilesInDb) {
        String sourceMethod = "removeUnassociatedFiles";
        try {
            String basePath = SyMUtil.getInstallationDir() + File.separator + "webapps" + File.separator + "DesktopCentral" + File.separator;
            // The directory is customer-specific and is chosen by sub-rule type: keyword files
            // when the type is the keyword type, fingerprint files otherwise.
            String relativePath = (subRuleType == DataClassificationConstants.KEYWORD_SUBRULE_TYPE) ? new DLPMetaDataUtil().getKeyWordFileLocation(customerId) : new DLPMetaDataUtil().getFingerprintFileLocation(customerId);
            String completePath = basePath + relativePath;
            List<String> subRuleFileNamesInDirectory = ApiFactoryProvider.getFileAccessAPI().getAllFilesList(completePath, null, null);
            for (String filePath : subRuleFileNamesInDirectory) {
                String fileName = Paths.get(filePath).getFileName().toString();
                // One file name that fails this check aborts the whole scan, so files listed after
                // it are neither checked nor deleted.
                if (FileUploadUtil.hasVulnerabilityInFileName(fileName)) {
                    LOGGER.log(Level.WARNING, "DLPDataClassFileHandling : Invalid document name");
                    throw new Exception("Invalid File Name");
                }
                // For a relative directory R and a file a.txt, the key is R + separator + "a.txt",
                // which must equal the stored location exactly for the file to be kept.
                fileName = relativePath + File.separator + fileName;
                LOGGER.log(Level.INFO, "splitted string: {0}", fileName);
                if (!subRuleFilesInDb.contains(fileName)) {
                    fileName = basePath + fileName;
                    // The base path is put back on the path before deletion. A failed delete
                    // throws, which also ends the loop for the remaining files.
                    Boolean deleteSuccess = ApiFactoryProvider.getFileAccessAPI().deleteFilesInDirectory(fileName, false);
                    if (!deleteSuccess) {
                        throw new Exception("File deletion not successful");
                    }
                }
            }
        } catch (Exception exception) {
            // Errors stay inside this method, so the caller still goes on to the next sub-rule
            // type and the next customer.
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
        }
    }
}
