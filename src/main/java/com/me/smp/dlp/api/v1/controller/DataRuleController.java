/*
 * Exposes REST endpoints under dlp/data-classification/data-rule that check a data rule name,
 * fetch one rule's summary, list the predefined rules, and take a reference document upload for
 * fingerprint or keyword sub-rules. Each endpoint hands the real work to DataClassificationService
 * or DataClassificationUtil, logs any exception at SEVERE with the class and method name, and
 * rethrows it as a DCAPIException with status INTERNAL_SERVER_ERROR. An upload runs in a fixed
 * order: read the "referenceFile" form item, check its name, choose the allowed extensions and
 * target folder by sub-rule type, find a free name with a numeric suffix, copy the file into a
 * per-customer directory, then pass it to processFile for the stored path. The class holds no
 * per-request state; only the logger and class name are shared.
 */
package com.me.smp.dlp.api.v1.controller;

import com.adventnet.i18n.I18N;
import com.adventnet.iam.security.UploadedFileItem;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.common.FileUploadUtil;
import com.me.devicemanagement.framework.webclient.factory.WebclientAPIFactoryProvider;
import com.me.smp.common.util.SMPCtrlRequestUtil;
import com.me.smp.dlp.api.v1.model.DataRuleSummaryBean;
import com.me.smp.dlp.api.v1.model.FileDetailBean;
import com.me.smp.dlp.api.v1.model.helpermodel.DataRuleDetailBean;
import com.me.smp.dlp.api.v1.service.DataClassificationService;
import com.me.smp.dlp.core.constants.DataClassificationConstants;
import com.me.smp.dlp.core.filehandling.DLPMetaDataUtil;
import com.me.smp.dlp.core.util.DataClassificationUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.commons.io.FilenameUtils;

@Path("dlp/data-classification/data-rule")
public class DataRuleController {

    /**
     * Shared logger name used across the DLP classes, so these messages land in the same log.
     */
    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
    /**
     * Class name passed as the {0} argument of every SEVERE log line below.
     */
    private static final String SOURCE_CLASS = DataRuleController.class.getName();

    /**
     * Returns null when the name is acceptable and a localized message when it is not, so an empty
     * body means the name is valid.
     */
    @GET
    @Path("/data-rule-name")
    public String isDataRuleNameValid(@Context ContainerRequestContext requestContext, @QueryParam("dataRuleName") String dataRuleName) throws DCAPIException {

        String sourceMethod = "isDataRuleNameValid";
        // The customer ID from the request is passed with the name to the validity check.
        Long customerID = SMPCtrlRequestUtil.getCustomerIdFromReq(requestContext);
        String invalidNameMessage = null;
        try {
            boolean valid = new DataClassificationUtil().isDataRuleNameValid(dataRuleName, customerID);
            if (!valid) {
                invalidNameMessage = I18N.getMsg("smp.dlp.dataclassification.datarulename", new Object[0]);
            }
            return invalidNameMessage;
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Data Rule Name already exists :: " + exception, new String[]{});
        }
    }

    /**
     * A null id and a missing rule are both thrown as plain exceptions, so the catch below turns
     * each into a 500 response carrying that message text.
     */
    @GET
    @Path("/data-rule-details/{dataRuleId}")
    @Produces("application/dataRuleDetail.v1+json")
    public DataRuleSummaryBean getDataRuleSummary(@Context ContainerRequestContext requestContext, @PathParam("dataRuleId") Long dataRuleId) throws DCAPIException {
        String sourceMethod = "getDataRuleSummary";
        DataRuleSummaryBean dataRuleSummaryBean = null;
        try {
            if (dataRuleId == null) {
                throw new Exception("No Data rules found for given dataRuleId");
            }
            dataRuleSummaryBean = new DataClassificationService().getDataRuleSummary(dataRuleId);
            if (dataRuleSummaryBean == null) {
                throw new Exception("No Data Rule found");
            }
            return dataRuleSummaryBean;
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            // getMessage is used here, so texts such as "No Data Rule found" reach the caller
            // unchanged.
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Exception occurred while fetching DataRule summary :: " + exception.getMessage(), new String[]{});
        }
    }

    /**
     * Wraps the list under the single key "dataRules", so the JSON body is an object with one
     * field rather than a bare array.
     */
    @GET
    @Path("/data-rules")
    @Produces("application/dataRules.v1+json")
    public HashMap<String, Object> getDataRules() throws DCAPIException {
        String sourceMethod = "getDataRules";
        HashMap<String, Object> dataRules = new HashMap<>();
        try {
            List<DataRuleDetailBean> dataRuleDetailBeanList = new DataClassificationService().getPredefinedDataRules();
            dataRules.put("dataRules", dataRuleDetailBeanList);
            return dataRules;
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Exception occurred while fetching DataRule :: " + exception.getMessage(), new String[]{});
        }
    }

    /**
     * Returns the stored document name and the location from processFile; when the upload has no
     * file name the whole block is skipped and both fields come back null.
     */
    @POST
    @Path("/reference-file-upload")
    @Consumes({"multipart/form-data"})
    @Produces("application/uploadReferenceDocument.v1+json")
    public FileDetailBean uploadReferenceDocument(@Context HttpServletRequest request, @Context ContainerRequestContext requestContext, @QueryParam("subRuleType") int subRuleType) throws Exception {
        String sourceMethod = "uploadReferenceDocument";
        String referenceFilePath = null;
        String documentName = null;
        // Supplies the per-customer target folder for each sub-rule type and builds the full file
        // names used in the collision check.
        DLPMetaDataUtil dlpMetaDataUtil = new DLPMetaDataUtil();
        try {
            String directoryName = null;
            UploadedFileItem uploadedFileItem = null;
            String fieldName = "referenceFile";
            Long customerID = SMPCtrlRequestUtil.getCustomerIdFromReq(requestContext);
            uploadedFileItem = WebclientAPIFactoryProvider.getFormFileAPI().getUploadedFileItem(request, fieldName);
            documentName = uploadedFileItem.getFileName();
            File docFile = uploadedFileItem.getUploadedFile();
            if (documentName != null) {
                // The name is checked before any path is built from it; because this throw sits
                // inside the try, the catch below rewraps it, so the caller gets
                // INTERNAL_SERVER_ERROR with the text in the error arguments.
                if (FileUploadUtil.hasVulnerabilityInFileName(documentName)) {
                    LOGGER.log(Level.WARNING, "DataRuleController : Going to reject the request");
                    throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INTERNAL_ERROR, "Invalid File Name", new String[]{});
                }
                // Splits the upload name, e.g. "report.pdf" gives fileExtension "pdf" and fileName
                // "report"; the extension is trimmed of surrounding spaces.
                String fileExtension = FilenameUtils.getExtension(documentName).trim();
                String fileName = FilenameUtils.removeExtension(documentName);
                int index = 1;
                String newDocumentName = null;
                String newFileName = null;
                String fileLocation = null;
                String extensionRegex = null;
                // Set only for fingerprints, where the name collision check looks for a "txt"
                // file; for keyword lists it stays null.
                String extension = null;
                // 3: fingerprint reference document, 2: keyword list
                if (subRuleType == DataClassificationConstants.FINGERPRINT_SUBRULE_TYPE) {
                    // Fingerprint documents may be doc, docx, pdf or txt, and collisions are
                    // checked against a txt name in the fingerprint folder.
                    extensionRegex = "doc|docx|pdf|txt";
                    extension = "txt";
                    fileLocation = dlpMetaDataUtil.getFingerprintFileLocation(customerID);
                } else if (subRuleType == DataClassificationConstants.KEYWORD_SUBRULE_TYPE) {
                    // Only keyword lists have a size limit; the check uses the KEYWORD_FILE_LIMIT
                    // constant, while the message text states 10MB.
                    if (uploadedFileItem.getFileSize() > DataClassificationConstants.KEYWORD_FILE_LIMIT) {
                        LOGGER.log(Level.WARNING, "DataRuleController : Going to reject the request");
                        throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INTERNAL_ERROR, "File size greater than 10MB", new String[]{});
                    }
                    extensionRegex = "csv|txt";
                    fileLocation = dlpMetaDataUtil.getKeyWordFileLocation(customerID);
                } else {
                    // Any other subRuleType is rejected here and reaches the caller as a 500
                    // error.
                    throw new Exception("not a valid subRule Type");
                }
                // The extension is checked against the pattern chosen for this sub-rule type, so a
                // pdf passes for a fingerprint but fails for a keyword list.
                if (!FileUploadUtil.isValidFileExtension(documentName, extensionRegex)) {
                    throw new Exception("invalid extension");
                }
                newDocumentName = fileName;
                // Target folder under the installation's webapps tree, where processed files for
                // this sub-rule type live; it is used only for the collision check below.
                directoryName = SyMUtil.getInstallationDir() + File.separator + "webapps" + File.separator + "DesktopCentral" + File.separator + fileLocation + File.separator;
                // Tries the bare base name first, then base name plus 1, 2 and so on; e.g. if
                // report.txt and report1.txt already exist, the loop stops with newDocumentName
                // "report2".
                while (ApiFactoryProvider.getFileAccessAPI().isFileExists(directoryName + File.separator + (dlpMetaDataUtil.getCompleteFilename(newDocumentName, extension)))) {
                    newDocumentName = fileName + (index);
                    index++;
                }
                // The collision-free base name without extension, passed to processFile below.
                newFileName = newDocumentName;
                // Rebuilt with the upload's own extension, e.g. "report2.pdf"; this is the name
                // written to the customer directory and returned in the response.
                documentName = dlpMetaDataUtil.getCompleteFilename(newDocumentName, fileExtension);
                // Per-customer staging folder client-data/<customerID>/dlp-resources, where the
                // raw upload is copied before processing.
                String tempDirectory = SyMUtil.getInstallationDir() + File.separator + "webapps" + File.separator + "DesktopCentral" + File.separator + "client-data" + File.separator + customerID + File.separator + "dlp-resources" + File.separator;
                Boolean uploadSuccess = new FileUploadUtil().copyFileToServer(new FileInputStream(docFile), documentName, tempDirectory);
                if (!uploadSuccess) {
                    // A false result from the copy stops the upload before processFile runs.
                    throw new Exception("File not copied");
                }
                LOGGER.log(Level.INFO, "File copied successfully");
                // processFile receives the staged name, the customer, the suffixed base name and
                // the sub-rule type; its return value becomes fileLocation in the response.
                referenceFilePath = new DataClassificationUtil().processFile(documentName, customerID, newFileName, subRuleType);
            }
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            // The original exception message travels in the arguments array, while the message
            // string itself is fixed.
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "File upload is not successful :: ", new String[]{exception.getMessage()});
        }
        // Reached only when the try finished without an exception, including the case of a null
        // file name.
        FileDetailBean fileDetailBean = new FileDetailBean();
        fileDetailBean.setFileName(documentName);
        fileDetailBean.setFileLocation(referenceFilePath);
        return fileDetailBean;
    }
}
