-- Seed rows of the host tables that the jobs need and that no code creates (H2 2.2).
-- Runs after host-schema.sql and dlp-schema.sql. No computers, custom groups, licences or add-on
-- flags are seeded: a person or a test adds those.

-- The default customer.
INSERT INTO "CustomerInfo" ("CUSTOMER_ID", "CUSTOMER_NAME") VALUES (1, 'Default Customer');

-- Users: 1 DC-SYSTEM-USER (the system user), 2 admin, 3 reader. User id = login id = account id.
INSERT INTO "AaaUser" ("USER_ID", "FIRST_NAME") VALUES (1, 'DC-SYSTEM-USER');
INSERT INTO "AaaUser" ("USER_ID", "FIRST_NAME") VALUES (2, 'admin');
INSERT INTO "AaaUser" ("USER_ID", "FIRST_NAME") VALUES (3, 'reader');

INSERT INTO "AaaLogin" ("LOGIN_ID", "USER_ID", "NAME", "DOMAINNAME") VALUES (1, 1, 'DC-SYSTEM-USER', '-');
INSERT INTO "AaaLogin" ("LOGIN_ID", "USER_ID", "NAME", "DOMAINNAME") VALUES (2, 2, 'admin', '-');
INSERT INTO "AaaLogin" ("LOGIN_ID", "USER_ID", "NAME", "DOMAINNAME") VALUES (3, 3, 'reader', '-');

INSERT INTO "AaaAccount" ("ACCOUNT_ID", "LOGIN_ID") VALUES (1, 1);
INSERT INTO "AaaAccount" ("ACCOUNT_ID", "LOGIN_ID") VALUES (2, 2);
INSERT INTO "AaaAccount" ("ACCOUNT_ID", "LOGIN_ID") VALUES (3, 3);

-- Roles the module checks. Common_Write is the role the controllers test for "is admin".
INSERT INTO "AaaRole" ("ROLE_ID", "NAME") VALUES (1, 'All_Managed_Computer');
INSERT INTO "AaaRole" ("ROLE_ID", "NAME") VALUES (2, 'DLP_Read');
INSERT INTO "AaaRole" ("ROLE_ID", "NAME") VALUES (3, 'DLP_Write');
INSERT INTO "AaaRole" ("ROLE_ID", "NAME") VALUES (4, 'DLP_Admin');
INSERT INTO "AaaRole" ("ROLE_ID", "NAME") VALUES (5, 'Common_Write');

-- DC-SYSTEM-USER and admin hold every role; reader holds DLP_Read only.
INSERT INTO "AaaAuthorizedRole" ("ACCOUNT_ID", "ROLE_ID") VALUES (1, 1);
INSERT INTO "AaaAuthorizedRole" ("ACCOUNT_ID", "ROLE_ID") VALUES (1, 2);
INSERT INTO "AaaAuthorizedRole" ("ACCOUNT_ID", "ROLE_ID") VALUES (1, 3);
INSERT INTO "AaaAuthorizedRole" ("ACCOUNT_ID", "ROLE_ID") VALUES (1, 4);
INSERT INTO "AaaAuthorizedRole" ("ACCOUNT_ID", "ROLE_ID") VALUES (1, 5);
INSERT INTO "AaaAuthorizedRole" ("ACCOUNT_ID", "ROLE_ID") VALUES (2, 1);
INSERT INTO "AaaAuthorizedRole" ("ACCOUNT_ID", "ROLE_ID") VALUES (2, 2);
INSERT INTO "AaaAuthorizedRole" ("ACCOUNT_ID", "ROLE_ID") VALUES (2, 3);
INSERT INTO "AaaAuthorizedRole" ("ACCOUNT_ID", "ROLE_ID") VALUES (2, 4);
INSERT INTO "AaaAuthorizedRole" ("ACCOUNT_ID", "ROLE_ID") VALUES (2, 5);
INSERT INTO "AaaAuthorizedRole" ("ACCOUNT_ID", "ROLE_ID") VALUES (3, 2);

-- Status codes the module writes to "ResourcePolicy"."STATUS_ID" (3, 6, 7, 12); the same table
-- names "ManagedComputer"."INSTALLATION_STATUS" (an installed agent: 6).
INSERT INTO "ConfigStatusDefn" ("STATUS_ID", "STATUS_NAME") VALUES (3, 'In Progress');
INSERT INTO "ConfigStatusDefn" ("STATUS_ID", "STATUS_NAME") VALUES (6, 'Succeeded');
INSERT INTO "ConfigStatusDefn" ("STATUS_ID", "STATUS_NAME") VALUES (7, 'Failed');
INSERT INTO "ConfigStatusDefn" ("STATUS_ID", "STATUS_NAME") VALUES (12, 'Waiting for Agent');

-- The data-classification definitions module known to the CRS sync (moduleKeyName
-- "data-classifications", the name the sync also stores in "DefinitionMetaData"). Nothing synced yet.
INSERT INTO "CRSModuleVersions" ("CRS_MODULE_ID", "MODULE_NAME", "SCHEMA_VERSION") VALUES (1, 'data-classifications', '1');
INSERT INTO "LocalCRSModuleData" ("CRS_MODULE_ID", "CRS_MODULE_VERSION") VALUES (1, 0);

-- Time windows of the "MostOverrideMachines" dashboard card (VALUE_NAME in milliseconds):
-- last 24 hours, last 7 days, last 30 days.
INSERT INTO "SecurityPatchCardFilterValues" ("VALUE_ID", "FILTER_ID", "VALUE_NAME") VALUES (1, 1, '86400000');
INSERT INTO "SecurityPatchCardFilterValues" ("VALUE_ID", "FILTER_ID", "VALUE_NAME") VALUES (2, 1, '604800000');
INSERT INTO "SecurityPatchCardFilterValues" ("VALUE_ID", "FILTER_ID", "VALUE_NAME") VALUES (3, 1, '2592000000');
