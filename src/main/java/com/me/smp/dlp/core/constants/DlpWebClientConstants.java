package com.me.smp.dlp.core.constants;

/**
 * Values of the web client's "policyCompAssociationFilter" filter on the DLP systems view. They
 * are Integer objects, not int: the action compares them with == against an Integer that is null
 * for "all", so an int constant would unbox it and throw. Keep the values within the Integer
 * cache (-128..127) so that == compares values.
 */
public class DlpWebClientConstants {

    /**
     * Autoboxed through Integer.valueOf, which returns the cached instance for 1 and 2.
     */
    public static final Integer ASSOCIATED = 1;
    public static final Integer UNASSOCIATED = 2;
}
