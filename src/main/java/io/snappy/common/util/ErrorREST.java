package io.snappy.common.util;

import android.text.TextUtils;

import cz.msebera.android.httpclient.Header;

/**
 * An error from the REST backend. Gson fills errorCode and message from the error body;
 * SnappyRESTClient then sets the HTTP status and response headers. Errors made on the device
 * (no body, unparsable JSON) have no errorCode.
 */
public class ErrorREST {
    public String errorCode;
    public String message;
    public int statusCode;
    /**
     * Not part of the JSON.
     */
    public transient Header[] headers;

    public ErrorREST() {
    }

    public ErrorREST(String errorCode, String message, int statusCode) {
        this.errorCode = errorCode;
        this.message = message;
        this.statusCode = statusCode;
    }

    public String getMessage() {
        return message;
    }

    /**
     * True when the server gave no error code of its own (nothing useful to show) or failed
     * itself (5xx), or no response came at all (status 0).
     */
    public boolean isGeneralError() {
        return TextUtils.isEmpty(errorCode) || statusCode >= 500 || statusCode == 0;
    }
}
