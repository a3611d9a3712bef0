-- Tables of the DLP module (H2 2.2). Identifiers are quoted exactly as the module code spells them.
-- Run after host-schema.sql (a few foreign keys point at host tables such as "Policy").
-- Generated keys: the column is a plain BIGINT; the persistence stand-in allocates the ids with the
-- generator class named on the marker line after the table (at-generated Table.COLUMN class).
-- Foreign keys are declared only where the code deletes a parent row and relies on its children
-- going with it (ON DELETE CASCADE). There is deliberately no foreign key on any DATARULE_ID column
-- that may hold a predefined rule id (< 1000001, "DataRules") or a custom rule id (>= 1000001,
-- "CustomDataRules"), nor on the predefined tables that the definitions sync reloads.

-- =====================================================================================
-- Predefined data-classification definitions (module "DataClassificationEngine").
-- Rows come from the definitions sync (an SQL dump) with explicit ids below 1000001.
-- =====================================================================================

CREATE TABLE "DataClass" (
    "DATACLASS_ID" BIGINT NOT NULL,
    "DATACLASS_NAME" VARCHAR(255),
    PRIMARY KEY ("DATACLASS_ID")
);

CREATE TABLE "Country" (
    "COUNTRY_ID" BIGINT NOT NULL,
    "COUNTRY_NAME" VARCHAR(255),
    PRIMARY KEY ("COUNTRY_ID")
);

CREATE TABLE "DataCategory" (
    "DATACATEGORY_ID" BIGINT NOT NULL,
    "DATACATEGORY_NAME" VARCHAR(500),
    "DESCRIPTION" VARCHAR(4000),
    PRIMARY KEY ("DATACATEGORY_ID")
);

CREATE TABLE "DataCategoryToClassRel" (
    "DATACATEGORYTOCLASS_REL_ID" BIGINT NOT NULL,
    "DATACATEGORY_ID" BIGINT NOT NULL,
    "DATACLASS_ID" BIGINT NOT NULL,
    PRIMARY KEY ("DATACATEGORYTOCLASS_REL_ID")
);

-- The first seven columns line up with "CustomDataRules" (the two are read through one UNION).
CREATE TABLE "DataRules" (
    "DATARULE_ID" BIGINT NOT NULL,
    "DATARULE_NAME" VARCHAR(500),
    "DATARULE_DESCRIPTION" VARCHAR(4000),
    "RULE_TYPE" INTEGER,
    "DATASUB_RULE_TYPEID" INTEGER,
    "NO_OF_OCCURRENCES" BIGINT,
    "LAST_MODIFIED" BIGINT,
    "COUNTRY_ID" BIGINT,
    PRIMARY KEY ("DATARULE_ID")
);

CREATE TABLE "DataCategoryToRuleRel" (
    "DATA_CATEGORYTORULE_REL_ID" BIGINT NOT NULL,
    "DATACATEGORY_ID" BIGINT NOT NULL,
    "DATARULE_ID" BIGINT NOT NULL,
    PRIMARY KEY ("DATA_CATEGORYTORULE_REL_ID")
);

-- Sub-rule tables. Column lists match their "Custom..." twins.
CREATE TABLE "RegexRules" (
    "REGEX_ID" BIGINT NOT NULL,
    "DATARULE_ID" BIGINT NOT NULL,
    "REGEX_VALUE" VARCHAR(100000),
    "PRIORITY" BIGINT,
    PRIMARY KEY ("REGEX_ID")
);

CREATE TABLE "KeywordRules" (
    "KEYWORD_ID" BIGINT NOT NULL,
    "DATARULE_ID" BIGINT NOT NULL,
    "CASE_SENSITIVE" BIGINT,
    "KEYWORD_FILE_LOCATION" VARCHAR(2000),
    PRIMARY KEY ("KEYWORD_ID")
);

CREATE TABLE "FingerPrintDocumentRules" (
    "FINGERPRINT_ID" BIGINT NOT NULL,
    "DATARULE_ID" BIGINT NOT NULL,
    "FINGERPRINT_FILE_LOCATION" VARCHAR(2000),
    PRIMARY KEY ("FINGERPRINT_ID")
);

CREATE TABLE "FileExtensionRules" (
    "FILE_EXTENSION_ID" BIGINT NOT NULL,
    "DATARULE_ID" BIGINT NOT NULL,
    "FILE_EXTENSION_VALUE" VARCHAR(255),
    PRIMARY KEY ("FILE_EXTENSION_ID")
);

CREATE TABLE "DictionaryWords" (
    "DICTIONARY_WORD_ID" BIGINT NOT NULL,
    "DATARULE_ID" BIGINT NOT NULL,
    "DICTIONARY_WORD" VARCHAR(1000),
    PRIMARY KEY ("DICTIONARY_WORD_ID")
);

-- =====================================================================================
-- Custom rules (user created, ids from 1000001 up).
-- Deleting a "CustomDataRules" row removes its sub-rules and its category link;
-- deleting a "CustomDataCategory" row removes its link rows.
-- =====================================================================================

CREATE TABLE "CustomDataRules" (
    "DATARULE_ID" BIGINT NOT NULL,
    "DATARULE_NAME" VARCHAR(500),
    "DATARULE_DESCRIPTION" VARCHAR(4000),
    "RULE_TYPE" INTEGER,
    "DATASUB_RULE_TYPEID" INTEGER,
    "NO_OF_OCCURRENCES" BIGINT,
    "LAST_MODIFIED" BIGINT,
    "CREATION_TIME" BIGINT,
    "CREATED_BY" BIGINT,
    "LAST_MODIFIED_BY" BIGINT,
    "CUSTOMER_ID" BIGINT,
    PRIMARY KEY ("DATARULE_ID")
);
-- @generated CustomDataRules.DATARULE_ID com.me.smp.dlp.core.persistence.LongSequenceGeneratorForUVH

CREATE TABLE "CustomDataCategory" (
    "DATACATEGORY_ID" BIGINT NOT NULL,
    "DATACATEGORY_NAME" VARCHAR(500),
    "DESCRIPTION" VARCHAR(4000),
    PRIMARY KEY ("DATACATEGORY_ID")
);
-- @generated CustomDataCategory.DATACATEGORY_ID com.me.smp.dlp.core.persistence.LongSequenceGeneratorForUVH

CREATE TABLE "CustomDataCategoryToRuleRel" (
    "DATA_CATEGORYTORULE_REL_ID" BIGINT NOT NULL,
    "DATACATEGORY_ID" BIGINT NOT NULL,
    "DATARULE_ID" BIGINT NOT NULL,
    PRIMARY KEY ("DATA_CATEGORYTORULE_REL_ID"),
    FOREIGN KEY ("DATACATEGORY_ID") REFERENCES "CustomDataCategory" ("DATACATEGORY_ID") ON DELETE CASCADE,
    FOREIGN KEY ("DATARULE_ID") REFERENCES "CustomDataRules" ("DATARULE_ID") ON DELETE CASCADE
);
-- @generated CustomDataCategoryToRuleRel.DATA_CATEGORYTORULE_REL_ID com.me.smp.dlp.core.persistence.LongSequenceGeneratorForUVH

CREATE TABLE "CustomRegexRules" (
    "REGEX_ID" BIGINT NOT NULL,
    "DATARULE_ID" BIGINT NOT NULL,
    "REGEX_VALUE" VARCHAR(100000),
    "PRIORITY" BIGINT,
    PRIMARY KEY ("REGEX_ID"),
    FOREIGN KEY ("DATARULE_ID") REFERENCES "CustomDataRules" ("DATARULE_ID") ON DELETE CASCADE
);
-- @generated CustomRegexRules.REGEX_ID com.me.smp.dlp.core.persistence.LongSequenceGeneratorForUVH

CREATE TABLE "CustomKeywordRules" (
    "KEYWORD_ID" BIGINT NOT NULL,
    "DATARULE_ID" BIGINT NOT NULL,
    "CASE_SENSITIVE" BIGINT,
    "KEYWORD_FILE_LOCATION" VARCHAR(2000),
    PRIMARY KEY ("KEYWORD_ID"),
    FOREIGN KEY ("DATARULE_ID") REFERENCES "CustomDataRules" ("DATARULE_ID") ON DELETE CASCADE
);
-- @generated CustomKeywordRules.KEYWORD_ID com.me.smp.dlp.core.persistence.LongSequenceGeneratorForUVH

CREATE TABLE "CustomFingerPrintDocumentRules" (
    "FINGERPRINT_ID" BIGINT NOT NULL,
    "DATARULE_ID" BIGINT NOT NULL,
    "FINGERPRINT_FILE_LOCATION" VARCHAR(2000),
    PRIMARY KEY ("FINGERPRINT_ID"),
    FOREIGN KEY ("DATARULE_ID") REFERENCES "CustomDataRules" ("DATARULE_ID") ON DELETE CASCADE
);
-- @generated CustomFingerPrintDocumentRules.FINGERPRINT_ID com.me.smp.dlp.core.persistence.LongSequenceGeneratorForUVH

CREATE TABLE "CustomFileExtensionRules" (
    "FILE_EXTENSION_ID" BIGINT NOT NULL,
    "DATARULE_ID" BIGINT NOT NULL,
    "FILE_EXTENSION_VALUE" VARCHAR(255),
    PRIMARY KEY ("FILE_EXTENSION_ID"),
    FOREIGN KEY ("DATARULE_ID") REFERENCES "CustomDataRules" ("DATARULE_ID") ON DELETE CASCADE
);
-- @generated CustomFileExtensionRules.FILE_EXTENSION_ID com.me.smp.dlp.core.persistence.LongSequenceGeneratorForUVH

CREATE TABLE "CustomDictionaryWords" (
    "DICTIONARY_WORD_ID" BIGINT NOT NULL,
    "DATARULE_ID" BIGINT NOT NULL,
    "DICTIONARY_WORD" VARCHAR(1000),
    PRIMARY KEY ("DICTIONARY_WORD_ID"),
    FOREIGN KEY ("DATARULE_ID") REFERENCES "CustomDataRules" ("DATARULE_ID") ON DELETE CASCADE
);
-- @generated CustomDictionaryWords.DICTIONARY_WORD_ID com.me.smp.dlp.core.persistence.LongSequenceGeneratorForUVH

-- Legacy tables, read and emptied only by the one-time custom-rule migration.
CREATE TABLE "CustomRuleDetails" (
    "DATARULE_ID" BIGINT NOT NULL,
    "CUSTOMER_ID" BIGINT,
    "CREATION_TIME" BIGINT,
    "CREATED_BY" BIGINT,
    "LAST_MODIFIED_BY" BIGINT,
    PRIMARY KEY ("DATARULE_ID")
);

CREATE TABLE "DLPCUSTOMERPARAMS" (
    "CUSTOMER_ID" BIGINT NOT NULL,
    "PARAM_NAME" VARCHAR(255) NOT NULL,
    "PARAM_VALUE" VARCHAR(100000),
    PRIMARY KEY ("CUSTOMER_ID", "PARAM_NAME")
);

CREATE TABLE "DLPUSERPARAMS" (
    "USER_ID" BIGINT NOT NULL,
    "PARAM_NAME" VARCHAR(255) NOT NULL,
    "PARAM_VALUE" VARCHAR(100000),
    PRIMARY KEY ("USER_ID", "PARAM_NAME")
);

-- =====================================================================================
-- Data groups (classification groups used by policies).
-- =====================================================================================

CREATE TABLE "DataGroup" (
    "DATAGROUP_ID" BIGINT NOT NULL,
    "DATAGROUP_NAME" VARCHAR(500),
    "DESCRIPTION" VARCHAR(4000),
    "LABEL_ID" BIGINT,
    "CREATION_TIME" BIGINT,
    "CREATED_BY" BIGINT,
    "LAST_MODIFIED" BIGINT,
    "LAST_MODIFIED_BY" BIGINT,
    "CUSTOMER_ID" BIGINT,
    PRIMARY KEY ("DATAGROUP_ID")
);
-- @generated DataGroup.DATAGROUP_ID com.me.smp.dlp.core.persistence.LongSequenceGeneratorForUVH

-- DATARULE_ID: predefined or custom rule, no foreign key. NO_OF_OCCURRENCES null = rule default.
CREATE TABLE "DataGroupToRuleRel" (
    "DATAGROUP_ID" BIGINT NOT NULL,
    "DATARULE_ID" BIGINT NOT NULL,
    "NO_OF_OCCURRENCES" BIGINT,
    PRIMARY KEY ("DATAGROUP_ID", "DATARULE_ID"),
    FOREIGN KEY ("DATAGROUP_ID") REFERENCES "DataGroup" ("DATAGROUP_ID") ON DELETE CASCADE
);

-- =====================================================================================
-- Corporate boundary and leak prevention (one of each per policy).
-- Deleting a "CorporateBoundary" row removes all its *ToBoundaryRel rows.
-- =====================================================================================

CREATE TABLE "CorporateBoundary" (
    "BOUNDARY_ID" BIGINT NOT NULL,
    "BOUNDARY_NAME" VARCHAR(500),
    "CUSTOMER_ID" BIGINT,
    "CREATED_USERID" BIGINT,
    "MODIFIED_USERID" BIGINT,
    "CREATED_TIME" BIGINT,
    "MODIFIED_TIME" BIGINT,
    "CORPORATE_EMAIL" VARCHAR(255),
    "WATERMARK_TEXT" VARCHAR(4000) DEFAULT '' NOT NULL,
    PRIMARY KEY ("BOUNDARY_ID")
);
-- @generated CorporateBoundary.BOUNDARY_ID com.me.smp.dlp.core.persistence.LongSequenceGeneratorForUVH

CREATE TABLE "DLPWebDomains" (
    "WEB_DOMAIN_ID" BIGINT NOT NULL,
    "WEB_DOMAIN_VAL" VARCHAR(1000),
    "CUSTOMER_ID" BIGINT,
    PRIMARY KEY ("WEB_DOMAIN_ID")
);
-- @generated DLPWebDomains.WEB_DOMAIN_ID com.me.smp.dlp.core.persistence.LongSequenceGeneratorForUVH

CREATE TABLE "DLPEmailDomains" (
    "EMAIL_DOMAIN_ID" BIGINT NOT NULL,
    "EMAIL_DOMAIN" VARCHAR(1000),
    "CUSTOMER_ID" BIGINT,
    PRIMARY KEY ("EMAIL_DOMAIN_ID")
);
-- @generated DLPEmailDomains.EMAIL_DOMAIN_ID com.me.smp.dlp.core.persistence.LongSequenceGeneratorForUVH

CREATE TABLE "DLPNetworkPrinters" (
    "PRINTER_ID" BIGINT NOT NULL,
    "PRINTER_NAME" VARCHAR(1000),
    "CUSTOMER_ID" BIGINT,
    PRIMARY KEY ("PRINTER_ID")
);
-- @generated DLPNetworkPrinters.PRINTER_ID com.me.smp.dlp.core.persistence.LongSequenceGeneratorForUVH

-- Device type of a device instance (host table "DCMDeviceInstance") when device control does not
-- know it: 4 CD-ROM, 5 disk drive, 37 printer. DEVICE_INSTANCE_ID comes from the host.
CREATE TABLE "DLPDevices" (
    "DEVICE_INSTANCE_ID" BIGINT NOT NULL,
    "DEVICE_TYPE_ID" BIGINT,
    PRIMARY KEY ("DEVICE_INSTANCE_ID")
);

CREATE TABLE "WebDomainsToBoundaryRel" (
    "BOUNDARY_ID" BIGINT NOT NULL,
    "DLP_WEB_DOMAIN_ID" BIGINT NOT NULL,
    PRIMARY KEY ("BOUNDARY_ID", "DLP_WEB_DOMAIN_ID"),
    FOREIGN KEY ("BOUNDARY_ID") REFERENCES "CorporateBoundary" ("BOUNDARY_ID") ON DELETE CASCADE
);

CREATE TABLE "EmailDomainToBoundaryRel" (
    "BOUNDARY_ID" BIGINT NOT NULL,
    "EMAIL_DOMAIN_ID" BIGINT NOT NULL,
    PRIMARY KEY ("BOUNDARY_ID", "EMAIL_DOMAIN_ID"),
    FOREIGN KEY ("BOUNDARY_ID") REFERENCES "CorporateBoundary" ("BOUNDARY_ID") ON DELETE CASCADE
);

CREATE TABLE "PrinterToBoundaryRel" (
    "BOUNDARY_ID" BIGINT NOT NULL,
    "PRINTER_ID" BIGINT NOT NULL,
    PRIMARY KEY ("BOUNDARY_ID", "PRINTER_ID"),
    FOREIGN KEY ("BOUNDARY_ID") REFERENCES "CorporateBoundary" ("BOUNDARY_ID") ON DELETE CASCADE
);

CREATE TABLE "DeviceToBoundaryRel" (
    "BOUNDARY_ID" BIGINT NOT NULL,
    "DEVICE_INSTANCE_ID" BIGINT NOT NULL,
    PRIMARY KEY ("BOUNDARY_ID", "DEVICE_INSTANCE_ID"),
    FOREIGN KEY ("BOUNDARY_ID") REFERENCES "CorporateBoundary" ("BOUNDARY_ID") ON DELETE CASCADE
);

-- PRODUCT_VENDOR_ID: host "ACPProductVendorRel".
CREATE TABLE "ProductsToBoundaryRel" (
    "BOUNDARY_ID" BIGINT NOT NULL,
    "PRODUCT_VENDOR_ID" BIGINT NOT NULL,
    PRIMARY KEY ("BOUNDARY_ID", "PRODUCT_VENDOR_ID"),
    FOREIGN KEY ("BOUNDARY_ID") REFERENCES "CorporateBoundary" ("BOUNDARY_ID") ON DELETE CASCADE
);

-- BROWSER_ID: browser constant 1..5, no table.
CREATE TABLE "BrowserToBoundaryRel" (
    "BOUNDARY_ID" BIGINT NOT NULL,
    "BROWSER_ID" BIGINT NOT NULL,
    PRIMARY KEY ("BOUNDARY_ID", "BROWSER_ID"),
    FOREIGN KEY ("BOUNDARY_ID") REFERENCES "CorporateBoundary" ("BOUNDARY_ID") ON DELETE CASCADE
);

-- Action ids (2,3,6,7,8,9,10; -1 = unset).
CREATE TABLE "LeakPrevention" (
    "PREVENTION_ID" BIGINT NOT NULL,
    "PREVENTION_NAME" VARCHAR(500),
    "CUSTOMER_ID" BIGINT,
    "CREATED_USERID" BIGINT,
    "MODIFIED_USERID" BIGINT,
    "CREATED_TIME" BIGINT,
    "MODIFIED_TIME" BIGINT,
    "SCREEN_CAPTURE_ACTION" BIGINT,
    "EMAIL_ACTION" BIGINT,
    "FILE_ACCESS_ACTION" BIGINT,
    "FILE_UPLOAD_ACTION" BIGINT,
    "USB_ACTION" BIGINT,
    "PRINT_ACTION" BIGINT,
    PRIMARY KEY ("PREVENTION_ID")
);
-- @generated LeakPrevention.PREVENTION_ID com.me.smp.dlp.core.persistence.LongSequenceGeneratorForUVH

-- =====================================================================================
-- Policies. DLP_POLICY_ID is the host "Policy"."POLICY_ID" (deleting the policy removes these rows).
-- BOUNDARY_ID / PREVENTION_ID carry no foreign key: the policy delete removes the boundary and the
-- prevention row before the policy itself.
-- =====================================================================================

CREATE TABLE "DLPPolicyDetails" (
    "DLP_POLICY_ID" BIGINT NOT NULL,
    "BOUNDARY_ID" BIGINT,
    "PREVENTION_ID" BIGINT,
    "AUTO_OVERRIDE" INTEGER DEFAULT 0 NOT NULL,
    "AUTO_CLASSIFY" INTEGER DEFAULT 0 NOT NULL,
    "MAIL_NOTIFY" INTEGER DEFAULT 0 NOT NULL,
    "PREVIEW_PANE_RESTRICTION" INTEGER DEFAULT 0 NOT NULL,
    "GUEST_BROWSER_RESTRICTION" INTEGER DEFAULT 0 NOT NULL,
    "INCOGNITO_BROWSER_RESTRICTION" INTEGER DEFAULT 0 NOT NULL,
    "CLIPBOARD_RESTRICTION" INTEGER DEFAULT 0 NOT NULL,
    "PASSWORD_FILE_RESTRICTION" INTEGER DEFAULT 0 NOT NULL,
    PRIMARY KEY ("DLP_POLICY_ID"),
    FOREIGN KEY ("DLP_POLICY_ID") REFERENCES "Policy" ("POLICY_ID") ON DELETE CASCADE
);

CREATE TABLE "DLPPolicyToClassificationRel" (
    "DLP_POLICY_ID" BIGINT NOT NULL,
    "DATAGROUP_ID" BIGINT NOT NULL,
    PRIMARY KEY ("DLP_POLICY_ID", "DATAGROUP_ID"),
    FOREIGN KEY ("DLP_POLICY_ID") REFERENCES "Policy" ("POLICY_ID") ON DELETE CASCADE,
    FOREIGN KEY ("DATAGROUP_ID") REFERENCES "DataGroup" ("DATAGROUP_ID") ON DELETE CASCADE
);

-- =====================================================================================
-- What each computer's agent reports as applied (rebuilt per RESOURCE_ID from agent data).
-- Relation tables take a surrogate id: the agent lists may repeat a value.
-- =====================================================================================

CREATE TABLE "ResDeploymentPolicySetting" (
    "SETTING_RESOURCE_ID" BIGINT NOT NULL,
    "AUTO_OVERRIDE" INTEGER,
    "AUTO_CLASSIFY" INTEGER,
    "PREVIEW_PANE_RESTRICTION" INTEGER,
    "GUEST_BROWSER_RESTRICTION" INTEGER,
    "INCOGNITO_BROWSER_RESTRICTION" INTEGER,
    "CLIPBOARD_RESTRICTION" INTEGER,
    "PASSWORD_FILE_RESTRICTION" INTEGER,
    PRIMARY KEY ("SETTING_RESOURCE_ID")
);

CREATE TABLE "ResLeakPrevention" (
    "RESOURCE_ID" BIGINT NOT NULL,
    "FILE_UPLOAD_ACTION" BIGINT,
    "FILE_ACCESS_ACTION" BIGINT,
    "USB_ACTION" BIGINT,
    "PRINT_ACTION" BIGINT,
    "SCREEN_CAPTURE_ACTION" BIGINT,
    "EMAIL_ACTION" BIGINT,
    PRIMARY KEY ("RESOURCE_ID")
);

CREATE TABLE "ResPolicyToClassificationRel" (
    "RES_CLASSIFICATION_REL_ID" BIGINT NOT NULL,
    "RESOURCE_ID" BIGINT NOT NULL,
    "DATARULE_ID" BIGINT NOT NULL,
    PRIMARY KEY ("RES_CLASSIFICATION_REL_ID")
);
-- @generated ResPolicyToClassificationRel.RES_CLASSIFICATION_REL_ID com.me.smp.dlp.core.persistence.LongSequenceGeneratorForUVH

CREATE TABLE "ResPolicyToFileExtensionRel" (
    "RES_FILE_EXTENSION_REL_ID" BIGINT NOT NULL,
    "RESOURCE_ID" BIGINT NOT NULL,
    "EXTENSION_ID" BIGINT,
    PRIMARY KEY ("RES_FILE_EXTENSION_REL_ID")
);
-- @generated ResPolicyToFileExtensionRel.RES_FILE_EXTENSION_REL_ID com.me.smp.dlp.core.persistence.LongSequenceGeneratorForUVH

CREATE TABLE "ResCorporateEmailClient" (
    "RES_EMAIL_CLIENT_ID" BIGINT NOT NULL,
    "RESOURCE_ID" BIGINT NOT NULL,
    "CORPORATE_EMAIL_CLIENT_VALUE" VARCHAR(500),
    PRIMARY KEY ("RES_EMAIL_CLIENT_ID")
);
-- @generated ResCorporateEmailClient.RES_EMAIL_CLIENT_ID com.me.smp.dlp.core.persistence.LongSequenceGeneratorForUVH

CREATE TABLE "ResPolicyToEmailDomainRel" (
    "RES_EMAIL_DOMAIN_REL_ID" BIGINT NOT NULL,
    "RESOURCE_ID" BIGINT NOT NULL,
    "EMAIL_DOMAIN_ID" BIGINT,
    PRIMARY KEY ("RES_EMAIL_DOMAIN_REL_ID")
);
-- @generated ResPolicyToEmailDomainRel.RES_EMAIL_DOMAIN_REL_ID com.me.smp.dlp.core.persistence.LongSequenceGeneratorForUVH

CREATE TABLE "ResPolicyToWebDomainRel" (
    "RES_WEB_DOMAIN_REL_ID" BIGINT NOT NULL,
    "RESOURCE_ID" BIGINT NOT NULL,
    "DLP_WEB_DOMAIN_ID" BIGINT,
    PRIMARY KEY ("RES_WEB_DOMAIN_REL_ID")
);
-- @generated ResPolicyToWebDomainRel.RES_WEB_DOMAIN_REL_ID com.me.smp.dlp.core.persistence.LongSequenceGeneratorForUVH

CREATE TABLE "ResPolicyToPrinterRel" (
    "RES_PRINTER_REL_ID" BIGINT NOT NULL,
    "RESOURCE_ID" BIGINT NOT NULL,
    "PRINTER_ID" BIGINT,
    PRIMARY KEY ("RES_PRINTER_REL_ID")
);
-- @generated ResPolicyToPrinterRel.RES_PRINTER_REL_ID com.me.smp.dlp.core.persistence.LongSequenceGeneratorForUVH

-- DEVICE_INSTANCE_ID holds a device instance id, or a printer id for USB printers reported with
-- device instance 0, so it has no foreign key.
CREATE TABLE "ResPolicyToDeviceRel" (
    "RES_DEVICE_REL_ID" BIGINT NOT NULL,
    "RESOURCE_ID" BIGINT NOT NULL,
    "DEVICE_INSTANCE_ID" BIGINT,
    PRIMARY KEY ("RES_DEVICE_REL_ID")
);
-- @generated ResPolicyToDeviceRel.RES_DEVICE_REL_ID com.me.smp.dlp.core.persistence.LongSequenceGeneratorForUVH

CREATE TABLE "ResPolicyToProductsRel" (
    "RES_PRODUCTS_REL_ID" BIGINT NOT NULL,
    "RESOURCE_ID" BIGINT NOT NULL,
    "PRODUCT_VENDOR_ID" BIGINT,
    PRIMARY KEY ("RES_PRODUCTS_REL_ID")
);
-- @generated ResPolicyToProductsRel.RES_PRODUCTS_REL_ID com.me.smp.dlp.core.persistence.LongSequenceGeneratorForUVH

CREATE TABLE "ResPolicyToBrowserRel" (
    "RES_BROWSER_REL_ID" BIGINT NOT NULL,
    "RESOURCE_ID" BIGINT NOT NULL,
    "BROWSER_ID" BIGINT,
    PRIMARY KEY ("RES_BROWSER_REL_ID")
);
-- @generated ResPolicyToBrowserRel.RES_BROWSER_REL_ID com.me.smp.dlp.core.persistence.LongSequenceGeneratorForUVH

-- =====================================================================================
-- Events reported by agents.
-- Deleting a "ResFileAudit" row removes its "EventFiles" rows, and with them their "EventRules",
-- "ResFPDataClassification", "ResFPCorporateBoundary" and "ResBusinessOverride" rows.
-- Deleting an "EmailDLP" row removes the "EventFiles" rows that point at it.
-- =====================================================================================

-- EVENT_TYPE: 0 allowed, 1 blocked, 2 self override, 3 reported false positive.
-- BOUNDARY_TYPE: 1 device, 5 network printer, 6 USB printer, 8 web, 16 e-mail, 64 enterprise app.
CREATE TABLE "ResFileAudit" (
    "FILE_AUDIT_ID" BIGINT NOT NULL,
    "RESOURCE_ID" BIGINT NOT NULL,
    "USER" VARCHAR(500),
    "EVENT_TYPE" BIGINT,
    "EVENT_TIME" BIGINT,
    "BOUNDARY_TYPE" BIGINT,
    "BOUNDARY_VALUE" VARCHAR(100000),
    PRIMARY KEY ("FILE_AUDIT_ID")
);
-- @generated ResFileAudit.FILE_AUDIT_ID com.me.smp.dlp.core.persistence.LongSequenceGeneratorForUVH

CREATE TABLE "EmailDLP" (
    "EMAIL_DETAIL_ID" BIGINT NOT NULL,
    "RESOURCE_ID" BIGINT NOT NULL,
    "USER" VARCHAR(500),
    "EMAIL_FROM" VARCHAR(1000),
    "EMAIL_TO" VARCHAR(100000),
    "EMAIL_CC" VARCHAR(100000),
    "EMAIL_BCC" VARCHAR(100000),
    "EMAIL_SUBJECT" VARCHAR(100000),
    "EMAIL_BODY" VARCHAR(1000000),
    "ATTACHMENTS" VARCHAR(100000) DEFAULT '',
    "EMAIL_SENT_TIME" BIGINT,
    "EVENT_TYPE" BIGINT,
    PRIMARY KEY ("EMAIL_DETAIL_ID")
);
-- @generated EmailDLP.EMAIL_DETAIL_ID com.me.smp.dlp.core.persistence.LongSequenceGeneratorForUVH

-- FILE_NAME: full path, or the markers "<email_body>" / "<email_subject>".
CREATE TABLE "EventFiles" (
    "FILE_ID" BIGINT NOT NULL,
    "FILE_AUDIT_ID" BIGINT,
    "EMAIL_DETAIL_ID" BIGINT,
    "FILE_NAME" VARCHAR(4000),
    "FILE_EXTENSION" VARCHAR(255),
    PRIMARY KEY ("FILE_ID"),
    FOREIGN KEY ("FILE_AUDIT_ID") REFERENCES "ResFileAudit" ("FILE_AUDIT_ID") ON DELETE CASCADE,
    FOREIGN KEY ("EMAIL_DETAIL_ID") REFERENCES "EmailDLP" ("EMAIL_DETAIL_ID") ON DELETE CASCADE
);
-- @generated EventFiles.FILE_ID com.me.smp.dlp.core.persistence.LongSequenceGeneratorForUVH

-- CLASSIFICATION_TYPE: 0 context, 1 content. DATARULE_ID: predefined or custom rule, no foreign key.
CREATE TABLE "EventRules" (
    "EVENT_RULE_ID" BIGINT NOT NULL,
    "FILE_ID" BIGINT NOT NULL,
    "CLASSIFICATION_TYPE" BIGINT,
    "DATARULE_ID" BIGINT,
    "NO_OF_OCCURRENCES" BIGINT,
    "SOURCE_TYPE" BIGINT,
    "SOURCE_VALUE" VARCHAR(4000),
    "PRIORITY" INTEGER,
    PRIMARY KEY ("EVENT_RULE_ID"),
    FOREIGN KEY ("FILE_ID") REFERENCES "EventFiles" ("FILE_ID") ON DELETE CASCADE
);
-- @generated EventRules.EVENT_RULE_ID com.me.smp.dlp.core.persistence.LongSequenceGeneratorForUVH

-- OVERRIDE_TYPE: 0 self overridden, 1 approval pending, 2 ignored, 3 approved, 4 reported to vendor,
-- 5 rule tuned, 6 deployment tuned, 7 rule removed, 99 policy/resource removed.
CREATE TABLE "ResFPDataClassification" (
    "EVENT_RULE_ID" BIGINT NOT NULL,
    "OVERRIDE_TYPE" BIGINT,
    "LAST_UPDATED_TIME" BIGINT,
    "HANDLED_BY" BIGINT,
    PRIMARY KEY ("EVENT_RULE_ID"),
    FOREIGN KEY ("EVENT_RULE_ID") REFERENCES "EventRules" ("EVENT_RULE_ID") ON DELETE CASCADE
);

CREATE TABLE "ResFPCorporateBoundary" (
    "FILE_ID" BIGINT NOT NULL,
    "OVERRIDE_TYPE" BIGINT,
    "LAST_UPDATED_TIME" BIGINT,
    "HANDLED_BY" BIGINT,
    PRIMARY KEY ("FILE_ID"),
    FOREIGN KEY ("FILE_ID") REFERENCES "EventFiles" ("FILE_ID") ON DELETE CASCADE
);

-- JUSTICATION_ID (sic): "DLPJustification" row, no foreign key (justifications are only soft deleted).
CREATE TABLE "ResBusinessOverride" (
    "FILE_ID" BIGINT NOT NULL,
    "JUSTICATION_ID" BIGINT,
    "OVERRIDE_COMMENT" VARCHAR(4000),
    PRIMARY KEY ("FILE_ID"),
    FOREIGN KEY ("FILE_ID") REFERENCES "EventFiles" ("FILE_ID") ON DELETE CASCADE
);

-- Business justifications. The first two columns must stay JUSTICATION_ID, JUSTICATION_VALUE
-- (read by position). New rows do not set IS_DELETED, hence its default.
CREATE TABLE "DLPJustification" (
    "JUSTICATION_ID" BIGINT NOT NULL,
    "JUSTICATION_VALUE" VARCHAR(1000),
    "IS_ACTIVE" INTEGER DEFAULT 1 NOT NULL,
    "IS_DELETED" INTEGER DEFAULT 0 NOT NULL,
    "CUSTOMER_ID" BIGINT,
    "CREATED_USERID" BIGINT,
    "CREATED_TIME" BIGINT,
    "MODIFIED_USERID" BIGINT,
    "MODIFIED_TIME" BIGINT,
    PRIMARY KEY ("JUSTICATION_ID")
);
-- @generated DLPJustification.JUSTICATION_ID com.me.smp.dlp.core.persistence.LongSequenceGeneratorForUVH

-- One row per computer (upsert); values are event counters from the agent.
CREATE TABLE "DLPEventMetrackData" (
    "RESOURCE_ID" BIGINT NOT NULL,
    "IMMEDIATE_POST_COUNT" BIGINT,
    "FILE_ACCESS_INSIDE_BOUNDARY_EVENT" BIGINT,
    "FILE_UPLOAD_INSIDE_BOUNDARY_EVENT" BIGINT,
    "EMAIL_INSIDE_BOUNDARY_EVENT" BIGINT,
    "EXTERNAL_STORAGE_INSIDE_BOUNDARY_EVENT" BIGINT,
    "FILE_ACCESS_ARCHIVE_FILE_COUNT" BIGINT,
    "AUDIT_EVENT_ARCHIVE_FILE_COUNT" BIGINT,
    "PRINTING_INSIDE_BOUNDARY_EVENT" BIGINT,
    PRIMARY KEY ("RESOURCE_ID")
);

-- Content-distribution counts from agents; rows are always inserted (duplicates allowed), hence
-- the surrogate id that no code reads.
CREATE TABLE "DataCategoryReport" (
    "CATEGORY_REPORT_ID" BIGINT NOT NULL,
    "RESOURCE_ID" BIGINT NOT NULL,
    "LABEL_ID" BIGINT,
    "CATEGORY_ID" BIGINT,
    "CATEGORY_FILE_COUNT" BIGINT,
    PRIMARY KEY ("CATEGORY_REPORT_ID")
);
-- @generated DataCategoryReport.CATEGORY_REPORT_ID com.me.smp.dlp.core.persistence.LongSequenceGeneratorForUVH

-- =====================================================================================
-- Files for agents, and the module's key/value store.
-- =====================================================================================

-- METADATA_GROUP_ID: 1 fingerprint, 2 keyword. CUSTOMER_ID null = predefined (global) file.
CREATE TABLE "DLPMetaRepository" (
    "DLP_META_ID" BIGINT NOT NULL,
    "METADATA_FILE_PATH" VARCHAR(4000),
    "METADATA_FILE_NAME" VARCHAR(1000),
    "METADATA_VERSION" BIGINT,
    "METADATA_GROUP_ID" INTEGER,
    "CUSTOMER_ID" BIGINT,
    PRIMARY KEY ("DLP_META_ID")
);
-- @generated DLPMetaRepository.DLP_META_ID com.me.smp.dlp.core.persistence.LongSequenceGeneratorForUVH

-- PARAM_NAME is looked up case-insensitively.
CREATE TABLE "DLPPARAMS" (
    "PARAM_NAME" VARCHAR(255) NOT NULL,
    "PARAM_VALUE" VARCHAR(100000),
    PRIMARY KEY ("PARAM_NAME")
);
