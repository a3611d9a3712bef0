/*
 * Defines int codes for change events on computer groups, corporate boundaries, data groups,
 * policies, computers and domains.
 */
package com.me.smp.dlp.core.constants;

public class DlpListenerConstants {

    public static final int CG_MODIFIED_LISTNER = 1;
    public static final int CG_DELETED_LISTNER = 2;

    /**
     * The boundary, data group and policy codes all reuse 0, 1 and 2, so a code alone does not
     * tell which kind of object changed. The computer and domain codes, 3 to 8, are each distinct.
     */
    public static final int CORP_BOUNDARY_ADDED = 0;
    public static final int CORP_BOUNDARY_MODIFIED = 1;
    public static final int CORP_BOUNDARY_DELETED = 2;

    public static final int DATA_GROUP_ADDED = 0;
    public static final int DATA_GROUP_MODIFIED = 1;
    public static final int DATA_GROUP_DELETED = 2;

    public static final int DLP_POLICY_ASSOCIATE = 0;
    public static final int DLP_POLICY_MODIFY = 1;
    public static final int DLP_POLICY_DEASSOCIATE = 2;

    public static final int COMPUTER_ADDED = 3;
    public static final int DOMAIN_ADDED = 5;

    public static final int DOMAIN_MANAGED = 6;
    public static final int COMPUTER_MANAGED = 4;
    public static final int COMPUTER_NOT_MANAGED = 7;
    public static final int COMPUTER_DELETED = 8;


}
