/*
 * Reads and writes the current customer's DLP settings: business justifications, consent, audit
 * and archive settings, and notification mail IDs. Writes go through the settings utilities or the
 * archive metadata API, and most are followed by regenerating the matching JSON settings file so
 * that the file tracks the database. Justification updates also record a success or failure event
 * in the event log. updateConsentSetting builds on getAuditSetting to fetch the stored archive
 * settings, and checks the archive path through validateSharePath and isRestrictedStorePath before
 * saving. Every public method except getNotificationSetting logs failures at SEVERE and rethrows
 * them.
 */
package com.me.smp.dlp.api.v1.service;

import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.server.factory.DLPApiFactoryProvider;
import com.me.devicemanagement.framework.server.csv.CustomerParamsHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.common.constants.AuditSettingConstants;
import com.me.smp.dlp.api.v1.model.AuditSettingBean;
import com.me.smp.dlp.api.v1.model.DCconsentSettingBean;
import com.me.smp.dlp.api.v1.model.JustificationBean;
import com.me.smp.dlp.api.v1.model.NotificationSettingBean;
import com.me.smp.dlp.core.constants.DlpDefaults;
import com.me.smp.dlp.core.dataprovider.dlp.EventAuditDataProvider;
import com.me.smp.dlp.core.filehandling.DlpSettingFileHandling;
import com.me.smp.dlp.core.util.DlpOneLineLogUtil;
import com.me.smp.dlp.core.util.DlpSettingsUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class DlpSettingService {
    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
    private static final String SOURCE_CLASS = DlpSettingService.class.getName();

    /**
     * Builds one bean per DLPJustification row returned by the utility, using its ID and text. A
     * null or empty result gives an empty list, not an error.
     */
    public List<JustificationBean> getActiveJustifications() throws DataAccessException {
        String sourceMethod = "getActiveJustifications";
        List<JustificationBean> justificationBeans = new ArrayList<>();
        try {
            DataObject justificationDO = new DlpSettingsUtil().getActiveJustification();
            if (justificationDO != null && !justificationDO.isEmpty()) {
                Iterator itr = justificationDO.getRows("DLPJustification");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    justificationBeans.add(new JustificationBean((Long) row.get("JUSTICATION_ID"), (String) row.get("JUSTICATION_VALUE")));
                }
            }
            return justificationBeans;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "{0} : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, e});
            throw e;
        }
    }

    /**
     * An update type of 0 replaces the justification's text: it deletes the old row and adds a new
     * one, so the bean comes back with a new ID. An update type of 1 only changes the active
     * status. Any other value changes no row, but the settings JSON is still regenerated and a
     * success event is still logged. The customer ID and login name are fetched outside the try
     * block, so a failure there throws without logging the failure event.
     */
    public JustificationBean updateJustification(JustificationBean justificationBean, Long userID) throws Exception {
        String sourceMethod = "updateJustification";
        Long currentTime = System.currentTimeMillis();
        Object remarksArgs = justificationBean.getJustificationVal();
        Long justificationID = justificationBean.getJustificationID();
        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
        String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
        DCEventLogUtil dcEventLogUtil = DCEventLogUtil.getInstance();

        try {
            // A null lookup result is treated as an unknown ID. The throw goes to the catch block
            // below, so it is logged as a failed update.
            if (DBUtil.getDataObjectFromDB("DLPJustification", "JUSTICATION_ID", justificationID) == null) {
                throw new DCAPIException(DCAPIErrorCodes.INVALID_DATA, "Invalid Business Justification ID");
            }
            HashMap justificationMap = justificationBean.fetchMap();
            justificationMap.put("modifiedBy", userID);
            justificationMap.put("modifiedTime", currentTime);
            DlpSettingsUtil dlpSettingsUtil = new DlpSettingsUtil();
            if (justificationBean.getUpdateType() == 0) {

                // Looks for any row that already has the new text. A null status means no such row
                // exists. A status of 0 means a live row is using the text, which is rejected. Any
                // other status means only deleted rows match, so the new text is allowed: for
                // example, reusing text whose IS_DELETED is 1 passes.
                Integer deletionStatus = (Integer) DBUtil.getValueFromDB("DLPJustification", "JUSTICATION_VALUE", justificationBean.getJustificationVal(), "IS_DELETED");
                if (deletionStatus != null && deletionStatus == 0) {
                    throw new DCAPIException(DCAPIErrorCodes.INVALID_DATA, "Message already exists");
                }

                // Reloads the old row so the replacement keeps the original creation time and
                // creator instead of taking the current user and time.
                DataObject oldJustificationDO = DBUtil.getDataObjectFromDB("DLPJustification", "JUSTICATION_ID", justificationID);
                Row row = oldJustificationDO.getFirstRow("DLPJustification");
                justificationMap.put("customerID", customerID);
                justificationMap.put("createdTime", row.get("CREATED_TIME"));
                justificationMap.put("createdBy", row.get("CREATED_USERID"));
                // The delete must come first, and the add returns the replacement's ID. That ID
                // overwrites justificationID, and the bean gets it further down.
                dlpSettingsUtil.deleteJustificatin(justificationMap);
                justificationID = dlpSettingsUtil.addUpdateJustification(justificationMap);
            } else if (justificationBean.getUpdateType() == 1) {
                dlpSettingsUtil.updateJustificationActiveStatus(justificationMap);
            }
            justificationBean.setJustificationID(justificationID);
            // Runs for both update types, so the global settings file reflects the change that was
            // just committed.
            new DlpSettingFileHandling().generateGlobalSettingJSON(customerID);

// Audit Trail
            int eventID = 40018;
            String remarks = "smp.dlp.eventlog.bj_update_success";
            // The justification text is passed as the remarks argument of the success message key.
            dcEventLogUtil.addEvent(eventID, loginName, null, remarks, remarksArgs, Boolean.TRUE);

            DlpOneLineLogUtil.businessJustificationLog(String.valueOf(remarksArgs), "BJ_MODIFICATION_SUCCESS");

            return justificationBean;
        } catch (Exception e) {
// Audit Trail
            int eventID = 40019;
            String remarks = "smp.dlp.eventlog.bj_update_fail";
            // Reached for every failure in the try block, including an unknown ID and a duplicate
            // text, so each rejected request is logged before the exception is rethrown.
            dcEventLogUtil.addEvent(eventID, loginName, null, remarks, remarksArgs, Boolean.TRUE);

            // String.valueOf keeps a null justification value from hiding the original
            // exception.
            DlpOneLineLogUtil.businessJustificationLog(String.valueOf(remarksArgs), "BJ_MODIFICATION_FAILED");

            LOGGER.log(Level.SEVERE, "{0} : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, e});
            throw e;
        }
    }

    /**
     * Both consent flags are customer parameters stored as strings. If a parameter is missing or
     * not numeric, parseInt throws, and the failure is logged and rethrown. The archive flag is
     * converted from the archive map's boolean text: "true" gives 1 and anything else gives 0.
     */
    public DCconsentSettingBean getConsentSetting() throws Exception {
        String sourceMethod = "getConsentSetting";
        DCconsentSettingBean consentSettingBean = new DCconsentSettingBean();
        try {
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            consentSettingBean.setInstallBrowserExt(Integer.parseInt(CustomerParamsHandler.getInstance().getParameterValue("_dlp_installBrowserExt", customerID)));
            consentSettingBean.setEmailAuditConsent(Integer.parseInt(CustomerParamsHandler.getInstance().getParameterValue("_dlp_emailAuditConsent", customerID)));

            HashMap<String, Object> archiveMap = DLPApiFactoryProvider.getDLPMetaDataApi().getArchiveSettings(customerID, AuditSettingConstants.DLP_EVENT_DATA_ARCHIVE_MODULE_ID);

            consentSettingBean.setArchiveConsent(Boolean.parseBoolean(archiveMap.get("isEnabled").toString()) ? 1 : 0);
            consentSettingBean.setArchivePath(archiveMap.get("path").toString());

            return consentSettingBean;
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "{0} : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw exception;
        }
    }

    /**
     * Merges three sources for the session customer: the event audit map, the delay-interval
     * customer parameter, and the DLP event data archive settings. Every value goes through
     * toString and a parse, so a missing map key throws NullPointerException and a non-numeric
     * value throws NumberFormatException.
     */
    public AuditSettingBean getAuditSetting() throws Exception {
        String sourceMethod = "getAuditSetting";
        AuditSettingBean auditSettingBean = new AuditSettingBean();
        try {
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            EventAuditDataProvider eventAuditDataProvider = new EventAuditDataProvider();
            HashMap<String, Object> auditMap = eventAuditDataProvider.getEventAuditSetting(customerID);

            HashMap<String, Object> archiveMap = DLPApiFactoryProvider.getDLPMetaDataApi().getArchiveSettings(customerID, AuditSettingConstants.DLP_EVENT_DATA_ARCHIVE_MODULE_ID);

            auditSettingBean.setCustomerID(customerID);
            auditSettingBean.setIsAuditReportEnabled(Boolean.parseBoolean(auditMap.get("isReportEnabled").toString()));
            auditSettingBean.setDaysToRetailAuditData(Integer.parseInt(auditMap.get("daysToRetain").toString()));
            auditSettingBean.setEventDataTimePeriod(Integer.parseInt(auditMap.get("dataCollectionInterval").toString()));
            auditSettingBean.setDelayInterval(Integer.parseInt(CustomerParamsHandler.getInstance().getParameterValue("_dlp_delayInterval", customerID)));
            auditSettingBean.setIsArchiveEnabled(Boolean.parseBoolean(archiveMap.get("isEnabled").toString()));
            auditSettingBean.setDaysToRetainArchivedFiles(Integer.parseInt(archiveMap.get("daysToRetain").toString()));
            auditSettingBean.setArchivePath(archiveMap.get("path").toString());

            return auditSettingBean;
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "{0} : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw exception;
        }
    }

    /**
     * The two consent parameters are written before the archive path is checked, so they stay
     * updated even when the path is rejected below.
     */
    public DCconsentSettingBean updateConsentSetting(DCconsentSettingBean consentSettingBean, Long customerID) throws Exception {
        String sourceMethod = "updateConsentSetting";
        try {
            CustomerParamsHandler.getInstance().addOrUpdateParameter("_dlp_installBrowserExt", consentSettingBean.getInstallBrowserExt().toString(), customerID);
            CustomerParamsHandler.getInstance().addOrUpdateParameter("_dlp_emailAuditConsent", consentSettingBean.getEmailAuditConsent().toString(), customerID);

            // Starts from the stored archive settings so that only the enabled flag changes and
            // the path and retention are kept. These are read for the session customer from
            // CustomerInfoUtil, not for the customerID argument.
            AuditSettingBean auditSettingBean = getAuditSetting();

            auditSettingBean.setIsArchiveEnabled(consentSettingBean.getArchiveConsent() == 1);
            HashMap<String, Object> archiveMap = auditSettingBean.fetchAsMap();
            // These key names must match the keys that fetchAsMap produces, spelling included, or
            // the lookups return null.
            String archivePath = (String) archiveMap.get("archievePath");
            Boolean isArchieveEnabled = (Boolean) archiveMap.get("isArchieveEnabled");
            // The path is validated only when archiving is being enabled. A restricted path is
            // rejected with a localized message and an EXPECTATION_FAILED status.
            if (isArchieveEnabled && validateSharePath(archivePath)) {
                LOGGER.log(Level.INFO, "Sensitive path usage:{0}", archivePath);
                throw new DCAPIException(Response.Status.EXPECTATION_FAILED, DCAPIErrorCodes.INCORRECT_REQUEST_DATA, I18N.getMsg("smp.dcm.SENSITIVE_PATH", new Object[0]));
            }
            // The module ID tells the archive API which module's archive row to add or update.
            archiveMap.put("moduleId", AuditSettingConstants.DLP_EVENT_DATA_ARCHIVE_MODULE_ID);
            DLPApiFactoryProvider.getDLPMetaDataApi().addupdateArchiveSetting(archiveMap);
            // Runs only after the archive setting is saved, so the consent file covers both the
            // parameters and the archive flag.
            new DlpSettingFileHandling().generateConsentSettingJSON(customerID);

            return consentSettingBean;
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "{0} : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw exception;
        }
    }

    /**
     * Returns true when the path is not allowed. The path is made canonical, lowercased, given
     * uniform separators and a trailing separator. The default archive path is always allowed.
     * Otherwise the path is restricted if it is inside the server directory, is one of its
     * ancestors, contains a "..", or lies under Program Files, Program Files (x86), ProgramData,
     * Windows or Users on the system drive. For example, on Windows with SystemDrive "C:",
     * "C:/Windows/Temp" becomes "c:\windows\temp\", which starts with "c:\windows\", so it is
     * restricted.
     */
    private boolean isRestrictedStorePath(String storeLocation) {
        try {
            storeLocation = ApiFactoryProvider.getFileAccessAPI().getCanonicalPath(storeLocation);
            String driveLetter = System.getenv("SystemDrive");
            // Without a SystemDrive variable the prefix is empty, and the system-folder checks
            // compare against paths such as "\windows\".
            driveLetter = driveLetter == null ? "" : driveLetter.toLowerCase();
            storeLocation = storeLocation.toLowerCase();
            storeLocation = storeLocation.replace("/", File.separator);
            storeLocation = storeLocation.replace("\\", File.separator);
            // The trailing separator lets "c:\windows" match the "c:\windows\" prefix, while a
            // sibling such as "c:\windowsdata\" still does not match it.
            if (!storeLocation.endsWith(File.separator)) {
                storeLocation += File.separator;
            }
            String serverPath = getServerHomeParentDir().toLowerCase();
            // Lowercased and given the same trailing separator, so it can be compared with equals
            // against the normalized path.
            String defaultPath = AuditSettingConstants.DLP_ARCHIVE_DEFAULT_BASE_PATH.toLowerCase() + File.separator;
            // The default archive path is always allowed, even inside the server directory
            if (!storeLocation.equals(defaultPath) && (storeLocation.startsWith(serverPath) || serverPath.startsWith(storeLocation) || storeLocation.contains(File.separator + ".." + File.separator) || storeLocation.startsWith(driveLetter + File.separator + "program files" + File.separator) || storeLocation.startsWith(driveLetter + File.separator + "program files (x86)" + File.separator) || storeLocation.startsWith(driveLetter + File.separator + "programdata" + File.separator) || storeLocation.startsWith(driveLetter + File.separator + "windows" + File.separator) || storeLocation.startsWith(driveLetter + File.separator + "users" + File.separator))) {
                return true;
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception while Validating file path", e);
            // Any failure, including a failure to canonicalize the path, rejects the path rather
            // than allowing it.
            return true;
        }
        return false;
    }

    /**
     * When isSAS is false, returns the installation directory itself. When it is true, returns the
     * parent of that directory, cut at the last separator: for example, "d:\apps\server" becomes
     * "d:\apps".
     */
    private String getServerHomeParentDir() throws Exception {
        if (!CustomerInfoUtil.isSAS) {
            return SyMUtil.getInstallationDir();
        }
        return SyMUtil.getInstallationDir().substring(0, SyMUtil.getInstallationDir().lastIndexOf(File.separator));
    }

    /**
     * Returns true when the path is invalid. A null or empty path is not checked and counts as
     * valid.
     */
    public boolean validateSharePath(String path) {
        boolean isInValid = false;
        if (path != null && !path.isEmpty()) {
            isInValid = isRestrictedStorePath(path);
        }
        return isInValid;
    }

    /**
     * Stores the mail IDs as an enabled audit setting under the sensitive-event notification
     * module, with the default retention days. The SEVERE log leaves out the exception itself, and
     * the exception is rethrown.
     */
    public void updateNotificationSetting(NotificationSettingBean notificationSettingBean, Long customerID) throws Exception {
        String sourceMethod = "updateNotificationSetting";
        try {
            EventAuditDataProvider eventAuditDataProvider = new EventAuditDataProvider();
            eventAuditDataProvider.addUpdateAuditSetting(customerID, true, DlpDefaults.DAYS_TO_RETAIN, notificationSettingBean.getMailIds(), null, AuditSettingConstants.SENSITIVE_EVENT_NOTIFICATION_MODULE_ID);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "{0} : {1} Exception occurred while updating Notification Setting", new Object[]{SOURCE_CLASS, sourceMethod});
            throw e;
        }
    }

    /**
     * Never throws; failures are only logged. The result is null when the settings lookup itself
     * throws, because the bean is created only after that call.
     */
    public NotificationSettingBean getNotificationSetting(Long customerID) {
        String sourceMethod = "getNotificationSetting";
        NotificationSettingBean notificationSettingBean = null;
        try {
            DataObject notificationSettingDO = new DlpSettingsUtil().getAuditSettingDO(customerID);
            notificationSettingBean = new NotificationSettingBean();
            // If the lookup returns null, this throws, and the bean is returned with no mail IDs
            // set. A setting saved without mail IDs has no email row and reads as "".
            if (notificationSettingDO.getRow("AuditSettingEmail") != null) {
                notificationSettingBean.setMailIds((String) notificationSettingDO.getRow("AuditSettingEmail").get("EMAIL_IDS"));
            } else {
                notificationSettingBean.setMailIds("");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "{0} : {1} Exception occurred while fetching Notification Setting", new Object[]{SOURCE_CLASS, sourceMethod});
        }
        return notificationSettingBean;
    }
}
