// Stand-in for the host server's REST API exception; a checked exception carrying HTTP status, error code, message and message arguments.
package com.me.dc.common.api.utils;

import com.me.dc.common.api.response.DCAPIErrorCodes;

import javax.ws.rs.core.Response;

/**
 * Thrown by the module's REST code. Without an explicit status the status comes from the code
 * ({@link DCAPIErrorCodes#status(String)}). The message is usually a message key or a plain text;
 * the arguments for the key's placeholders are not kept (this host renders no message texts).
 * The example host's exception mapper answers with {@link #getHttpStatus()} and the JSON body
 * {@code {"error_code": .., "error_description": ..}}.
 */
public class DCAPIException extends Exception {

    private static final long serialVersionUID = 1L;

    private final Response.Status httpStatus;
    private final String errorCode;
    private final String errorMsg;

    public DCAPIException(String errorCode, String errorMsg) {
        this(null, errorCode, errorMsg, null);
    }

    public DCAPIException(String errorCode, String errorMsg, String[] errorArgs) {
        this(null, errorCode, errorMsg, errorArgs);
    }

    public DCAPIException(Response.Status httpStatus, String errorCode, String errorMsg) {
        this(httpStatus, errorCode, errorMsg, null);
    }

    public DCAPIException(Response.Status httpStatus, String errorCode, String errorMsg, String[] errorArgs) {
        super(errorMsg);
        this.httpStatus = httpStatus != null ? httpStatus : DCAPIErrorCodes.status(errorCode);
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public Response.Status getHttpStatus() {
        return httpStatus;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    @Override
    public String toString() {
        return getClass().getName() + "[" + httpStatus.getStatusCode() + " " + errorCode + "]: " + errorMsg;
    }
}
