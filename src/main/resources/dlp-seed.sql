-- Seed rows of the DLP module tables that the jobs need and that no code creates (H2 2.2).
-- Runs last. Seeded ids are explicit and below 1000001 (generated ids start at 1000001).

-- Predefined business justifications offered to users who override a block. There is no create
-- API (only replace-by-id and activate/deactivate). "Others" is the free-text choice: the override
-- comment is shown in its place.
INSERT INTO "DLPJustification" ("JUSTICATION_ID", "JUSTICATION_VALUE", "IS_ACTIVE", "IS_DELETED", "CUSTOMER_ID", "CREATED_USERID", "CREATED_TIME", "MODIFIED_USERID", "MODIFIED_TIME") VALUES (1, 'Required for my work', 1, 0, 1, 1, 1704067200000, 1, 1704067200000);
INSERT INTO "DLPJustification" ("JUSTICATION_ID", "JUSTICATION_VALUE", "IS_ACTIVE", "IS_DELETED", "CUSTOMER_ID", "CREATED_USERID", "CREATED_TIME", "MODIFIED_USERID", "MODIFIED_TIME") VALUES (2, 'Approved by my manager', 1, 0, 1, 1, 1704067200000, 1, 1704067200000);
INSERT INTO "DLPJustification" ("JUSTICATION_ID", "JUSTICATION_VALUE", "IS_ACTIVE", "IS_DELETED", "CUSTOMER_ID", "CREATED_USERID", "CREATED_TIME", "MODIFIED_USERID", "MODIFIED_TIME") VALUES (3, 'Shared with a trusted business partner', 1, 0, 1, 1, 1704067200000, 1, 1704067200000);
INSERT INTO "DLPJustification" ("JUSTICATION_ID", "JUSTICATION_VALUE", "IS_ACTIVE", "IS_DELETED", "CUSTOMER_ID", "CREATED_USERID", "CREATED_TIME", "MODIFIED_USERID", "MODIFIED_TIME") VALUES (4, 'The file does not contain sensitive data', 1, 0, 1, 1, 1704067200000, 1, 1704067200000);
INSERT INTO "DLPJustification" ("JUSTICATION_ID", "JUSTICATION_VALUE", "IS_ACTIVE", "IS_DELETED", "CUSTOMER_ID", "CREATED_USERID", "CREATED_TIME", "MODIFIED_USERID", "MODIFIED_TIME") VALUES (5, 'Others', 1, 0, 1, 1, 1704067200000, 1, 1704067200000);

-- Number of days the dashboard looks back (parsed with Long.parseLong, no null check).
INSERT INTO "DLPPARAMS" ("PARAM_NAME", "PARAM_VALUE") VALUES ('dashboarddaylimit', '30');
