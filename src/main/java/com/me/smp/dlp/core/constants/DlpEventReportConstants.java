/*
 * Names the keys of event data fields and the numeric codes for an event's channel, detection
 * source, match kind and outcome. The string constants select fields of nested objects such as
 * file, device, mail, web, match triplet, context and justification details. The Long constants
 * give the codes. Every field is static and final in reference only: the two String arrays and the
 * Arrays.asList list can still have elements replaced.
 */
package com.me.smp.dlp.core.constants;

import java.util.Arrays;
import java.util.List;

public class DlpEventReportConstants {

    public static final String RESOURCE_ID = "resourceID";
    public static final String USER_LOGGED_IN = "userLoggedIn";
    public static final String EVENT_TYPE = "eventType";

    // External Storage
    public static final String FILE_EVENT_INFO = "fileEventInfo";
    public static final String EXTERNAL_STORAGE_TRANSFER_INFO = "externalStorageTransferInfo";
    public static final String FILE_NETWORK_SHARE_INFO = "fileNetworkShareInfo";
    public static final String FILE_PRINT_INFO = "filePrintInfo";
    public static final String PRINTER_NAME = "printerName";
    public static final String FILE_UPLOAD_INFORMATION = "fileUploadInformation";
    public static final String MAIL_INFO = "mailInfo";
    public static final String FILE_RENAME_INFO = "fileRenameInfo";
    public static final String ACTION_TAKEN = "actionTaken";
    public static final String APPLICABLE_ACTION = "applicableAction";
    public static final String CUSTOM_JUSTIFICATION_INFO = "customJustificationInfo";
    public static final String JUSTIFICATION_ID = "justificationID";
    public static final String TIME_STAMP = "timestamp";
    public static final String FILE_NEW_NAME = "newName";
    public static final String FILE_OLD_NAME = "oldName";

    public static final String DEVICE_INFO = "deviceInfo";
    public static final String DEVICE_INSTANCE_PATH = "deviceInstancePath";
    /**
     * Ends in lower-case "Id", unlike "deviceInstanceID" in DlpCorpBoundaryConstants. Keys are
     * case-sensitive, so these two constants are not interchangeable.
     */
    public static final String DEVICE_INSTANCE_ID = "deviceInstanceId";
    public static final String PRINTER_TYPE = "printerType";
    public static final Long USB_PRINTER = 1L;
    public static final String FILE_PATH = "filePath";


    // Http Events
    public static final String ACTIVE_TAB_URL = "activeTabUrl";
    public static final String TO_DOMAIN_NAME = "toDomainName";

    // Email Events
    public static final String HOST_NAME = "hostname";
    public static final String APP = "App";
    public static final String BROWSER_LABEL_ID = "browserLabelId";

    public static final String ATTACHMENT_PATH = "attachmentsPath";
    public static final String BCC = "bcc";
    public static final String CC = "cc";
    public static final String SUBJECT = "subject";
    public static final String FROM = "from";
    public static final String TO = "to";
    public static final String BODY = "body";
    public static final String BODY_FORMAT = "bodyFormat";
    public static final String HTML_BODY ="htmlBody";
    public static final String RTF_BODY = "rtfBody";
    public static final String NON_WORK_DOMAINS = "nonWorkDomains";

    public static final Long READ_BODY = 1L;
    public static final Long READ_HTML = 2L;
    public static final Long READ_RTF = 3L;
    /**
     * Same string as NON_WORK_DOMAINS above, so both constants name the one key.
     */
    public static final String NONWORK_DOMAINS = "nonWorkDomains";

    //WEB FILE EVENTS
    public static final String FILES_INFO = "filesInfo";
    public static final String FILE_CONTENT_INFO = "fileContentInfo";



    //file Event Constants
    public static final String ABOUT_FILE = "aboutFile";
    public static final String FILE_FORMAT_HEADER = "fileFormatHeader";
    public static final String FILE_FORMAT_META = "fileFormatMeta";

    public static final String ALL_MATCH_RULES = "allMatchedRules";
    public static final String INTERRUPT_REASON = "interruptReason";
    public static final String LABEL_ID = "labelId";



    //Triplets
    public static final String OCCURANCE_COUNT = "occurenceCount";
    public static final String TRIPLETS = "triplets";
    public static final String CATEGORY_ID = "categoryId";
    public static final String RULE_ID = "ruleId";
    public static final String TYPE_OF_MATCH = "typeOfMatch";
    public static final String RULES = "rules";

    //file Context Constants
    public static final String FILE_CONTEXT_INFO = "fileContextInfo";
    public static final String NETWORK_SHARE_INFO = "networkTransferInfo";
    public static final String SOURCE_INFO = "sourceInfo";
    public static final String MATCH_REASON = "matchReason";

    public static final String DOWNLOAD_FILE = "downloadedFile";
    public static final String URL = "url";

    //work app created file Info
    public static final String WORK_APP_FILE_CREATED_INFO = "workAppFileCreateInfo";
    public static final String APP_INFO = "appInfo";
    public static final String PRODUCT_NAME = "productName";


    //external storage copy info
    public static final String EXTERNAL_STORAGE_COPY_INFO = "externalStorageCopyInfo";

    //ATTACHMENT DOWNLOAD INFO
    public static final String ATTACHMENT_DOWNLOADED_INFO = "attachmentDownloadInfo";
    public static final String FROM_ARP_NAME = "fromARPName";

    //challenge-response
    public static final String CONTEXT_MATCHES = "ContextMatches";
    public static final String FILE_EXTENSION_MATCH = "fileExtensionMatch";
    public static final String FILE_EXTENSION_TRIPLET = "fileExtensionMatchesTriplets";
    public static final String DOMAINS_MATCHED = "domainsMatched";




    //Event mapping
    public static final Long WORK_APPLICATION_SOURCE = 128L;
    public static final Long OUTLOOK_APPLICATION_SOURCE = 256L;
    public static final Long OUTLOOK_CLIPBOARD_SOURCE = 8192L;
    public static final Long WORK_DOMAIN_CLIPBOARD_SOURCE = 4096L;
    public static final Long NETWORK_SHARE_SOURCE = 512L;
    public static final Long WORK_DOMAIN_SOURCE = 1024L;
    public static final Long EXTENSION_MATCH = 16L;
    public static final Long PASSWORD_FILE_SOURCE = 64L;

    /**
     * The channel ids 1, 2, 4, 8, 16 and 64 are also distinct powers of two. The CB_ ids in
     * DlpFalsePositiveConstants reuse 1, 8, 16 and 64, but use 5 and 6 for printers instead of 4.
     */
    public static final Long EXTERNAL_STORAGE_ID = 1L;
    public static final Long NETWORK_SHARE_ID = 2L;
    public static final Long FILE_PRINT_ID = 4L;
    public static final Long WEB_UPLOAD_ID = 8L;
    public static final Long MAIL_UPLOAD_ID = 16L;
    public static final Long FILE_ACCESS_ID = 64L;

    public static final Long CONTENT = 2L;
    public static final Long CONTEXT = 1L;
    /**
     * BOTH is CONTENT | CONTEXT, that is 2 | 1 = 3, so AND with either code yields non-zero for
     * BOTH.
     */
    public static final Long BOTH = 3L;

    public static final Long FILE_RENAME_MATCH = 8L;

    public static final String EMAIL_DLP = "isEmailDlpData";

    /**
     * BLOCKED is 0 here but 1 in DlpFalsePositiveConstants, so the two constants are not
     * interchangeable.
     */
    public static final Long BLOCKED = 0L;
    /**
     * A fixed-size list: contains(1L) is true, but contains(1) is false because the int boxes to
     * Integer and never equals a Long.
     */
    public static final List<Long> ALLOWED = Arrays.asList(17L, 1L);

    public static final Long FP_CB_BLOCK = 4L;
    public static final Long FP_DC_BLOCK = 8L;
    /**
     * The allow codes are the matching block codes plus 3, which is the value of JUSTIFICATION: 4
     * + 3 = 7 and 8 + 3 = 11.
     */
    public static final Long FP_CB_ALLOW = 7L;
    public static final Long FP_DC_ALLOW = 11L;

    public static final Long JUSTIFICATION = 3L;


    public static final String EVENT_LIST = "eventList";
    public static final String EVENT_DATA = "eventData";
    public static final String DOCUMENT_NAME = "documentName";
    public static final String ATTACHMENTS= "attachments";

    public static final String POLICY_DETAILS = "policyDetails";

    /**
     * Differs from JUSTIFICATION_ID ("justificationID") only in letter case, so each matches a
     * different key.
     */
    public static final String JUSTIFICATIONID = "justificationId";
    public static final String USER_DETAILS = "userDetails";

    public static final String USER_NAME = "userName";

    public static final String EXE_PATH = "exePath";

    public static final String NAME = "name";


    public static final String SENSITIVE_DATA_MATCHED = "sensitiveDataMatched";

    public static final String META_DATA = "metaData";

    public static final String LOCATION="location";

    public static final String FILE_EXTENSION_IN_HEADER="fileExtensionInHeader";

    public static final String FILE_EXTENSION_IN_NAME="fileExtensionInName";


    public static final String CLASSIFICATION = "classification";

    public static final String CONTENT_MATCH = "contentMatch";

    public static final String CONTEXT_MATCH = "contextMatch";

    public static final String MATCHED_RULES = "matchedRules";

    public static final String FILE_DETAILS = "fileDetails";

    /**
     * The array stays mutable although the field is final, so assigning an element changes it for
     * every reader.
     */
    public static final String[] CONTENT_MATCH_REASONS = new String[] {"regexMatches", "keywordMatches", "fingerprintMatches"};

    public static final String MATCHED_COUNT = "matchCount";

    public static final String MATCH_PERCENTAGE = "matchPercentage";

    public static final String RULE_IDS = "ruleIds";

    public static final String DOMAINS = "domains";

    public static final String EXTENSION_MATCH_KEY = "extensionMatch";

    public static final String WORK_APPLICATION = "workApplication";

    public static final String EMAIL_DOWNLOAD = "emailDownload";

    public static final String WEB_DOWNLOAD = "webDownload";

    public static final String ATTRIBUTE_MATCH = "attributeMatch";

    /**
     * The five entries equal, in order, EXTENSION_MATCH_KEY, WORK_APPLICATION, EMAIL_DOWNLOAD,
     * WEB_DOWNLOAD and ATTRIBUTE_MATCH. Changing one of those strings needs the same change here.
     */
    public static final String[] CONTEXT_MATCH_REASONS = new String[] {"extensionMatch", "workApplication", "emailDownload", "webDownload", "attributeMatch"};
}
