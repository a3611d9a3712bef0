// Stand-in for the host server's REST API error codes; plain string codes, each mapped to the HTTP status the example host answers with.
package com.me.dc.common.api.response;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.core.Response;

/**
 * The error codes the module passes to {@code DCAPIException}. Each code is a plain string (its
 * own constant name) and has one HTTP status.
 * <p>Glue for the example host: {@link #status(String)} gives the HTTP status of a code;
 * {@code DCAPIException} uses it when it is built without an explicit status, and the example
 * host's exception mapper answers with {@code DCAPIException.getHttpStatus()}.
 */
public final class DCAPIErrorCodes {

    /** A required configuration value is missing or wrong (400). */
    public static final String CONFIG_INVALID_INPUT_DATA = "CONFIG_INVALID_INPUT_DATA";
    /** The request body or parameters do not fit the operation (400). */
    public static final String INCORRECT_REQUEST_DATA = "INCORRECT_REQUEST_DATA";
    /** An unexpected failure while serving the request (500). */
    public static final String INTERNAL_ERROR = "INTERNAL_ERROR";
    /** An unexpected failure while serving the request (500). */
    public static final String INTERNAL_SERVER_ERROR = "INTERNAL_SERVER_ERROR";
    /** An argument is out of range or malformed (400). */
    public static final String INVALID_ARGUMENT = "INVALID_ARGUMENT";
    /** Submitted data failed validation (400). */
    public static final String INVALID_DATA = "INVALID_DATA";
    /** The signed-in user may not do this (401). */
    public static final String UAC_UNAUTHORIZED = "UAC_UNAUTHORIZED";

    private static final Map<String, Response.Status> STATUS;

    static {
        Map<String, Response.Status> m = new LinkedHashMap<>();
        m.put(CONFIG_INVALID_INPUT_DATA, Response.Status.BAD_REQUEST);
        m.put(INCORRECT_REQUEST_DATA, Response.Status.BAD_REQUEST);
        m.put(INTERNAL_ERROR, Response.Status.INTERNAL_SERVER_ERROR);
        m.put(INTERNAL_SERVER_ERROR, Response.Status.INTERNAL_SERVER_ERROR);
        m.put(INVALID_ARGUMENT, Response.Status.BAD_REQUEST);
        m.put(INVALID_DATA, Response.Status.BAD_REQUEST);
        m.put(UAC_UNAUTHORIZED, Response.Status.UNAUTHORIZED);
        STATUS = Collections.unmodifiableMap(m);
    }

    private DCAPIErrorCodes() {
    }

    /** Glue: the HTTP status of a code; an unknown or null code is a server error (500). */
    public static Response.Status status(String code) {
        Response.Status status = code == null ? null : STATUS.get(code);
        return status == null ? Response.Status.INTERNAL_SERVER_ERROR : status;
    }
}
