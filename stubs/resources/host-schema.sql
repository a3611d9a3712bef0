-- Host tables the DLP module and the host stand-ins read and write (H2 2.2).
-- Identifiers are quoted exactly as the module code spells them. Runs first, before dlp-schema.sql.
-- Generated keys: the column is a plain BIGINT; the persistence stand-in allocates the ids with the
-- generator class named on the marker line after the table (at-generated Table.COLUMN class).
-- Foreign keys only where a parent delete must take its children along (AuditSetting ->
-- AuditSettingEmail, Policy -> PolicyToCustomerRel); all other links are plain columns so that rows
-- can be inserted in any order.

-- =====================================================================================
-- Customers, users, roles, parameters
-- =====================================================================================

CREATE TABLE "CustomerInfo" (
    "CUSTOMER_ID" BIGINT NOT NULL,
    "CUSTOMER_NAME" VARCHAR(255) NOT NULL,
    PRIMARY KEY ("CUSTOMER_ID")
);
-- @generated CustomerInfo.CUSTOMER_ID com.adventnet.db.persistence.LongSequenceGenerator

CREATE TABLE "AaaUser" (
    "USER_ID" BIGINT NOT NULL,
    "FIRST_NAME" VARCHAR(255),
    PRIMARY KEY ("USER_ID")
);
-- @generated AaaUser.USER_ID com.adventnet.db.persistence.LongSequenceGenerator

CREATE TABLE "AaaLogin" (
    "LOGIN_ID" BIGINT NOT NULL,
    "USER_ID" BIGINT NOT NULL,
    "NAME" VARCHAR(255) NOT NULL,
    "DOMAINNAME" VARCHAR(255),
    PRIMARY KEY ("LOGIN_ID")
);
-- @generated AaaLogin.LOGIN_ID com.adventnet.db.persistence.LongSequenceGenerator

CREATE TABLE "AaaAccount" (
    "ACCOUNT_ID" BIGINT NOT NULL,
    "LOGIN_ID" BIGINT NOT NULL,
    PRIMARY KEY ("ACCOUNT_ID")
);
-- @generated AaaAccount.ACCOUNT_ID com.adventnet.db.persistence.LongSequenceGenerator

CREATE TABLE "AaaRole" (
    "ROLE_ID" BIGINT NOT NULL,
    "NAME" VARCHAR(255) NOT NULL,
    PRIMARY KEY ("ROLE_ID")
);
-- @generated AaaRole.ROLE_ID com.adventnet.db.persistence.LongSequenceGenerator

CREATE TABLE "AaaAuthorizedRole" (
    "ACCOUNT_ID" BIGINT NOT NULL,
    "ROLE_ID" BIGINT NOT NULL,
    PRIMARY KEY ("ACCOUNT_ID", "ROLE_ID")
);

CREATE TABLE "UserParams" (
    "USER_ID" BIGINT NOT NULL,
    "PARAM_NAME" VARCHAR(255) NOT NULL,
    "PARAM_VALUE" VARCHAR(100000),
    PRIMARY KEY ("USER_ID", "PARAM_NAME")
);

CREATE TABLE "SyMParameter" (
    "PARAM_NAME" VARCHAR(255) NOT NULL,
    "PARAM_VALUE" VARCHAR(100000),
    PRIMARY KEY ("PARAM_NAME")
);

-- Per-customer parameters; PARAM_NAME is matched case-insensitively, upsert by (name, customer).
CREATE TABLE "CustomerParams" (
    "CUSTOMER_ID" BIGINT NOT NULL,
    "PARAM_NAME" VARCHAR(255) NOT NULL,
    "PARAM_VALUE" VARCHAR(100000),
    PRIMARY KEY ("CUSTOMER_ID", "PARAM_NAME")
);

-- =====================================================================================
-- Resources: computers and custom groups
-- =====================================================================================

-- RESOURCE_TYPE 1 = computer.
CREATE TABLE "Resource" (
    "RESOURCE_ID" BIGINT NOT NULL,
    "NAME" VARCHAR(500),
    "DOMAIN_NETBIOS_NAME" VARCHAR(255),
    "RESOURCE_TYPE" INTEGER,
    "CUSTOMER_ID" BIGINT,
    "DB_UPDATED_TIME" BIGINT,
    PRIMARY KEY ("RESOURCE_ID")
);
-- @generated Resource.RESOURCE_ID com.adventnet.db.persistence.LongSequenceGenerator

-- MANAGED_STATUS 61 = managed. INSTALLATION_STATUS -> "ConfigStatusDefn"."STATUS_ID".
CREATE TABLE "ManagedComputer" (
    "RESOURCE_ID" BIGINT NOT NULL,
    "MANAGED_STATUS" INTEGER,
    "INSTALLATION_STATUS" INTEGER,
    "FULL_NAME" VARCHAR(500),
    PRIMARY KEY ("RESOURCE_ID")
);

-- OS_PLATFORM 1 = Windows.
CREATE TABLE "Computer" (
    "RESOURCE_ID" BIGINT NOT NULL,
    "OS_NAME" VARCHAR(255),
    "OS_VERSION" VARCHAR(255),
    "SERVICE_PACK" VARCHAR(255),
    "OS_PLATFORM" INTEGER,
    PRIMARY KEY ("RESOURCE_ID")
);

CREATE TABLE "AgentContact" (
    "RESOURCE_ID" BIGINT NOT NULL,
    "LOGGED_ON_USERS" VARCHAR(4000),
    "LAST_BOOTUP_TIME" BIGINT,
    PRIMARY KEY ("RESOURCE_ID")
);

CREATE TABLE "ResourceMACIP" (
    "RESOURCE_ID" BIGINT NOT NULL,
    "IP_ADDRESS" VARCHAR(255) NOT NULL,
    "MAC_ADDRESS" VARCHAR(255),
    PRIMARY KEY ("RESOURCE_ID", "IP_ADDRESS")
);

CREATE TABLE "BranchOfficeDetails" (
    "BRANCH_OFFICE_ID" BIGINT NOT NULL,
    "BRANCH_OFFICE_NAME" VARCHAR(500),
    "CUSTOMER_ID" BIGINT,
    PRIMARY KEY ("BRANCH_OFFICE_ID")
);
-- @generated BranchOfficeDetails.BRANCH_OFFICE_ID com.adventnet.db.persistence.LongSequenceGenerator

CREATE TABLE "BranchMemberResourceRel" (
    "BRANCH_OFFICE_ID" BIGINT NOT NULL,
    "RESOURCE_ID" BIGINT NOT NULL,
    PRIMARY KEY ("BRANCH_OFFICE_ID", "RESOURCE_ID")
);

-- Computers managed by the security add-ons.
CREATE TABLE "SecurityManagedResource" (
    "RESOURCE_ID" BIGINT NOT NULL,
    PRIMARY KEY ("RESOURCE_ID")
);

-- A custom group is a "Resource" row (its NAME) plus this row. GROUP_TYPE 1 = computer groups;
-- GROUP_CATEGORY 1, 2, 5, 10, 11; MEMBERSHIP_TYPE 5, 6, 7 = Active Directory based.
CREATE TABLE "CustomGroup" (
    "RESOURCE_ID" BIGINT NOT NULL,
    "GROUP_TYPE" INTEGER,
    "GROUP_CATEGORY" INTEGER,
    "MEMBERSHIP_TYPE" INTEGER,
    PRIMARY KEY ("RESOURCE_ID")
);

CREATE TABLE "CustomGroupExtn" (
    "RESOURCE_ID" BIGINT NOT NULL,
    "CREATED_BY" BIGINT,
    "LAST_MODIFIED_BY" BIGINT,
    PRIMARY KEY ("RESOURCE_ID")
);

CREATE TABLE "CustomGroupMemberRel" (
    "GROUP_RESOURCE_ID" BIGINT NOT NULL,
    "MEMBER_RESOURCE_ID" BIGINT NOT NULL,
    PRIMARY KEY ("GROUP_RESOURCE_ID", "MEMBER_RESOURCE_ID")
);

-- =====================================================================================
-- Policies and the collection (configuration deployment) framework
-- =====================================================================================

-- POLICY_TYPE "DataLossPrevention" for DLP. STATUS 1/2 (action type). MODIFIED_TIME is the
-- version of the policy file. IS_DELETED false for live policies.
CREATE TABLE "Policy" (
    "POLICY_ID" BIGINT NOT NULL,
    "POLICY_NAME" VARCHAR(500),
    "DESCRIPTION" VARCHAR(4000),
    "POLICY_TYPE" VARCHAR(100),
    "STATUS" INTEGER,
    "PLATFORM_ID" INTEGER,
    "CREATED_BY" BIGINT,
    "CREATED_TIME" BIGINT,
    "MODIFIED_BY" BIGINT,
    "MODIFIED_TIME" BIGINT,
    "IS_DELETED" BOOLEAN DEFAULT FALSE NOT NULL,
    "POLICY_META_FILE" VARCHAR(4000),
    PRIMARY KEY ("POLICY_ID")
);
-- @generated Policy.POLICY_ID com.adventnet.db.persistence.LongSequenceGenerator

CREATE TABLE "PolicyToCustomerRel" (
    "POLICY_ID" BIGINT NOT NULL,
    "CUSTOMER_ID" BIGINT NOT NULL,
    PRIMARY KEY ("POLICY_ID", "CUSTOMER_ID"),
    FOREIGN KEY ("POLICY_ID") REFERENCES "Policy" ("POLICY_ID") ON DELETE CASCADE
);

-- Deployment status of a policy on a computer: STATUS_ID 3 in progress, 6 success, 7 failed,
-- 12 waiting for the agent.
CREATE TABLE "ResourcePolicy" (
    "RESOURCE_ID" BIGINT NOT NULL,
    "POLICY_ID" BIGINT NOT NULL,
    "STATUS_ID" INTEGER,
    "REMARKS" VARCHAR(4000),
    "APPLIED_TIME" BIGINT,
    PRIMARY KEY ("RESOURCE_ID", "POLICY_ID")
);

-- Status names for "ResourcePolicy"."STATUS_ID" and "ManagedComputer"."INSTALLATION_STATUS".
CREATE TABLE "ConfigStatusDefn" (
    "STATUS_ID" INTEGER NOT NULL,
    "STATUS_NAME" VARCHAR(255),
    PRIMARY KEY ("STATUS_ID")
);

CREATE TABLE "Collection" (
    "COLLECTION_ID" BIGINT NOT NULL,
    "COLLECTION_NAME" VARCHAR(500),
    "PLATFORM_ID" INTEGER,
    "CREATED_BY" BIGINT,
    "CREATION_TIME" BIGINT,
    "MODIFIED_BY" BIGINT,
    "MODIFIED_TIME" BIGINT,
    "IS_DELETED" BOOLEAN DEFAULT FALSE NOT NULL,
    PRIMARY KEY ("COLLECTION_ID")
);
-- @generated Collection.COLLECTION_ID com.adventnet.db.persistence.LongSequenceGenerator

CREATE TABLE "CollnToCustomerRel" (
    "COLLECTION_ID" BIGINT NOT NULL,
    "CUSTOMER_ID" BIGINT NOT NULL,
    PRIMARY KEY ("COLLECTION_ID", "CUSTOMER_ID")
);

-- One configuration instance; CONFIG_ID 2030 = DLP. CONFIG_DATA: the deployed configuration fields.
CREATE TABLE "ConfigData" (
    "CONFIG_DATA_ID" BIGINT NOT NULL,
    "CONFIG_ID" INTEGER NOT NULL,
    "CONFIG_DATA" VARCHAR(100000),
    PRIMARY KEY ("CONFIG_DATA_ID")
);
-- @generated ConfigData.CONFIG_DATA_ID com.adventnet.db.persistence.LongSequenceGenerator

CREATE TABLE "CFGDataToPolicy" (
    "CONFIG_DATA_ID" BIGINT NOT NULL,
    "POLICY_ID" BIGINT NOT NULL,
    PRIMARY KEY ("CONFIG_DATA_ID", "POLICY_ID")
);

CREATE TABLE "CfgDataToCollection" (
    "CONFIG_DATA_ID" BIGINT NOT NULL,
    "COLLECTION_ID" BIGINT NOT NULL,
    PRIMARY KEY ("CONFIG_DATA_ID", "COLLECTION_ID")
);

CREATE TABLE "Filter" (
    "FILTER_ID" BIGINT NOT NULL,
    PRIMARY KEY ("FILTER_ID")
);
-- @generated Filter.FILTER_ID com.adventnet.db.persistence.LongSequenceGenerator

CREATE TABLE "FilterToCollection" (
    "FILTER_ID" BIGINT NOT NULL,
    "COLLECTION_ID" BIGINT NOT NULL,
    PRIMARY KEY ("FILTER_ID", "COLLECTION_ID")
);

-- GROUP_RESOURCE_ID -> "CustomGroup"."RESOURCE_ID" (the target group of a collection).
CREATE TABLE "FilterToCustomGroupRel" (
    "FILTER_ID" BIGINT NOT NULL,
    "GROUP_RESOURCE_ID" BIGINT NOT NULL,
    PRIMARY KEY ("FILTER_ID", "GROUP_RESOURCE_ID")
);

-- =====================================================================================
-- Application catalogue (corporate boundary "enterprise apps")
-- =====================================================================================

-- PLATFORM_ID 1 = Windows.
CREATE TABLE "ACPProductDetails" (
    "PRODUCT_ID" BIGINT NOT NULL,
    "PRODUCT_NAME" VARCHAR(500),
    "PLATFORM_ID" INTEGER,
    PRIMARY KEY ("PRODUCT_ID")
);
-- @generated ACPProductDetails.PRODUCT_ID com.adventnet.db.persistence.LongSequenceGenerator

CREATE TABLE "ACPVendorDetails" (
    "VENDOR_ID" BIGINT NOT NULL,
    "VENDOR_NAME" VARCHAR(500),
    PRIMARY KEY ("VENDOR_ID")
);
-- @generated ACPVendorDetails.VENDOR_ID com.adventnet.db.persistence.LongSequenceGenerator

CREATE TABLE "ACPProductVendorRel" (
    "PRODUCT_VENDOR_ID" BIGINT NOT NULL,
    "PRODUCT_ID" BIGINT NOT NULL,
    "VENDOR_ID" BIGINT,
    PRIMARY KEY ("PRODUCT_VENDOR_ID")
);
-- @generated ACPProductVendorRel.PRODUCT_VENDOR_ID com.adventnet.db.persistence.LongSequenceGenerator

-- =====================================================================================
-- Device control: device instances (the table DCMApiFactoryProvider's meta-data API names).
-- Suggested key -> column map for getDCMTableColumn():
--   deviceInstanceTable -> DCMDeviceInstance, deviceInstanceID -> DEVICE_INSTANCE_ID,
--   deviceInstancePath -> DEVICE_INSTANCE_PATH, parentDeviceInstanceID -> PARENT_DEVICE_INSTANCE_ID,
--   deviceTypeID -> DEVICE_TYPE_ID, deviceInstanceDetailsTypeID -> DEVICE_DETAILS_TYPE_ID,
--   deviceInstanceCustomerID -> CUSTOMER_ID.
-- DEVICE_TYPE_ID / DEVICE_DETAILS_TYPE_ID: 4 CD-ROM, 5 disk drive, 37 printer; null when device
-- control does not know the type (the module then keeps it in "DLPDevices").
-- PARENT_DEVICE_INSTANCE_ID holds the parent's instance path (read as a String).
-- =====================================================================================

CREATE TABLE "DCMDeviceInstance" (
    "DEVICE_INSTANCE_ID" BIGINT NOT NULL,
    "DEVICE_INSTANCE_PATH" VARCHAR(2000),
    "PARENT_DEVICE_INSTANCE_ID" VARCHAR(2000),
    "DEVICE_TYPE_ID" BIGINT,
    "DEVICE_DETAILS_TYPE_ID" BIGINT,
    "CUSTOMER_ID" BIGINT,
    "DEVICE_NAME" VARCHAR(500),
    "SERIAL_NUMBER" VARCHAR(500),
    "VENDOR_HEX_ID" VARCHAR(100),
    "PRODUCT_HEX_ID" VARCHAR(100),
    PRIMARY KEY ("DEVICE_INSTANCE_ID")
);
-- @generated DCMDeviceInstance.DEVICE_INSTANCE_ID com.adventnet.db.persistence.LongSequenceGenerator

-- =====================================================================================
-- Settings shared by the security add-ons
-- =====================================================================================

-- One row per (CUSTOMER_ID, MODULE_ID). DATA_COLLECTION_INTERVAL is written as a number or as the
-- text "5400" and read back through toString(); UNIT_OF_TIME "seconds". ARCHIVE_PATH is for the
-- archive-setting rows (not named by the module code; free for the archive-settings stand-in).
CREATE TABLE "AuditSetting" (
    "AUDIT_SETTING_ID" BIGINT NOT NULL,
    "CUSTOMER_ID" BIGINT NOT NULL,
    "MODULE_ID" INTEGER NOT NULL,
    "IS_REPORT_ENABLED" BOOLEAN,
    "DAYS_TO_MAINTAIN" INTEGER,
    "DATA_COLLECTION_INTERVAL" INTEGER,
    "UNIT_OF_TIME" VARCHAR(50),
    "ARCHIVE_PATH" VARCHAR(4000),
    PRIMARY KEY ("AUDIT_SETTING_ID")
);
-- @generated AuditSetting.AUDIT_SETTING_ID com.adventnet.db.persistence.LongSequenceGenerator

-- RESOURCE_ID: the customer's "all managed computers" custom group.
CREATE TABLE "AuditSettingEmail" (
    "AUDIT_SETTING_ID" BIGINT NOT NULL,
    "RESOURCE_ID" BIGINT,
    "EMAIL_IDS" VARCHAR(4000),
    "MAIL_TEMPLATE" VARCHAR(100000),
    PRIMARY KEY ("AUDIT_SETTING_ID"),
    FOREIGN KEY ("AUDIT_SETTING_ID") REFERENCES "AuditSetting" ("AUDIT_SETTING_ID") ON DELETE CASCADE
);

-- Dashboard card filter values; VALUE_NAME is a time window in milliseconds.
CREATE TABLE "SecurityPatchCardFilterValues" (
    "VALUE_ID" BIGINT NOT NULL,
    "FILTER_ID" BIGINT,
    "VALUE_NAME" VARCHAR(255),
    PRIMARY KEY ("VALUE_ID")
);
-- @generated SecurityPatchCardFilterValues.VALUE_ID com.adventnet.db.persistence.LongSequenceGenerator

CREATE TABLE "DMSStaticParams" (
    "PARAM_NAME" VARCHAR(255) NOT NULL,
    "PARAM_VALUE" VARCHAR(100000),
    PRIMARY KEY ("PARAM_NAME")
);

-- =====================================================================================
-- Central data repository (CRS) sync of the data-classification definitions
-- =====================================================================================

-- MODULE_NAME is the sync's moduleKeyName.
CREATE TABLE "CRSModuleVersions" (
    "CRS_MODULE_ID" BIGINT NOT NULL,
    "MODULE_NAME" VARCHAR(255) NOT NULL,
    "SCHEMA_VERSION" VARCHAR(100),
    PRIMARY KEY ("CRS_MODULE_ID")
);
-- @generated CRSModuleVersions.CRS_MODULE_ID com.adventnet.db.persistence.LongSequenceGenerator

-- Last metadata version synced for the module.
CREATE TABLE "LocalCRSModuleData" (
    "CRS_MODULE_ID" BIGINT NOT NULL,
    "CRS_MODULE_VERSION" BIGINT,
    PRIMARY KEY ("CRS_MODULE_ID")
);

-- Row layout of the downloaded CRS meta-data file (read with Xml2DoConverter; never stored by the
-- module).
CREATE TABLE "CRSMetaData" (
    "CRS_META_DATA_KEY" VARCHAR(255) NOT NULL,
    "SCHEMA_VERSION" VARCHAR(100) NOT NULL,
    "CRS_META_DATA_VERSION" BIGINT,
    "CRS_META_DATA_FILE_NAME" VARCHAR(1000),
    "CRS_META_DATA_FILE_PATH" VARCHAR(2000),
    "CHECKSUM" VARCHAR(500),
    "CHECKSUM_TYPE" VARCHAR(50),
    PRIMARY KEY ("CRS_META_DATA_KEY", "SCHEMA_VERSION")
);

-- Definitions installed by the sync. DEFINITION_ID is given explicitly (from the downloaded file or
-- the existing row). IS_DIFF_SQL is the text "true" / "false".
CREATE TABLE "DefinitionMetaData" (
    "DEFINITION_ID" BIGINT NOT NULL,
    "DEFINITION_NAME" VARCHAR(255),
    "DEFINITION_FILE_PATH" VARCHAR(2000),
    "DEFINITION_FILE_NAME" VARCHAR(1000),
    "DEFINITION_VERSION" BIGINT,
    "DEFINITION_TYPE" VARCHAR(100),
    "CHECKSUM" VARCHAR(500),
    "CHECKSUM_TYPE" VARCHAR(50),
    "IS_DIFF_SQL" VARCHAR(10),
    "CUMULATIVE_BASE_VERSION" BIGINT,
    PRIMARY KEY ("DEFINITION_ID")
);

-- Event log entries (DCEventLogUtil.addEvent).
CREATE TABLE "EventLog" (
    "EVENT_ID" BIGINT NOT NULL,
    "EVENT_CODE" INTEGER,
    "USER_NAME" VARCHAR(255),
    "REMARKS" VARCHAR(100000),
    "CUSTOMER_ID" BIGINT,
    "EVENT_TIME" BIGINT,
    PRIMARY KEY ("EVENT_ID")
);
-- @generated EventLog.EVENT_ID com.adventnet.db.persistence.LongSequenceGenerator
