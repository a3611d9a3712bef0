// Stand-in for the host server's REST user model; the base type of DCUser, handed to filter providers as the signed-in user.
package com.me.ems.framework.uac.api.v1.model;

/**
 * The signed-in user as the host's REST layer passes it to module hooks
 * ({@code LiteFilterFetchValue.fetchValuesForFilter}). The module reads no member of it; the
 * example host passes the request's {@code DCUser}, which extends this class.
 */
public class User {

    public User() {
    }
}
