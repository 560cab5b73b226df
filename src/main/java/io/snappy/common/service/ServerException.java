/*
 * Checked exception that carries an error code and message, an HTTP status code and an optional
 * Context. TaskRunner reads the status, the code and the Context to choose between a forced-login
 * dialog and the callback's onPostError. The predefined ServerExceptionParam constants provide
 * fixed code and message pairs for failures detected on the client.
 */
package io.snappy.common.service;

import android.content.Context;

import java.util.List;

public class ServerException extends Exception {
    public static final String UNKNOWN_ERROR_CODE = "UNKNOWN_ERROR";
    public static final ServerExceptionParam UNABLE_TO_ENCODE_REQUEST = new ServerExceptionParam("UNABLE_TO_ENCODE_REQUEST", "Unable to encode request");
    /**
     * Code strings need not match the constant names: MISSING_ACTIVITY uses "MISS_ACTIVITY" and
     * NO_NETWORK uses "NETWORK_ERROR".
     */
    public static final ServerExceptionParam MISSING_ACTIVITY  = new ServerExceptionParam("MISS_ACTIVITY", "Missing Activity");
    public static final ServerExceptionParam NO_NETWORK  = new ServerExceptionParam("NETWORK_ERROR", "Lost internet connection, Please check network.");
    public static final ServerExceptionParam UNKNOWN_ERROR = new ServerExceptionParam("UNKNOWN_ERROR", "Unknown error");

    private String errorCode;
    private String errorMsg;
    private List<? extends ServerException> errors;
    private int statusCode;
    private Context context;

    /**
     * The Exception superclass is given no message, so getMessage() returns null;
     * getErrorMessage() or toString() carry the text.
     */
    public ServerException(ServerExceptionParam param) {
        this.errorCode = param.code;
        this.errorMsg  = param.msg;
    }
    public ServerException(String errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public String toString() {
        return "Error Code: " + this.errorCode + ", Message: " + this.errorMsg;

    }

    public String getErrorCode(){
        return errorCode;
    }
    public String getErrorMessage() {
        return errorMsg;
    }

    public List<? extends ServerException> getErrors() {
        return errors;
    }

    /**
     * The status stays 0 unless set; TaskRunner treats only 401 as a possible forced-login case.
     */
    public void setStatusCode(int code) {
        this.statusCode = code;
    }
    public int getStatusCode() {
        return statusCode;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Accepts any Context. TaskRunner shows the forced-login dialog only when this is set, and
     * builds the dialog from it.
     */
    public void setActivity(Context context) {
        this.context = context;
    }

    public static class ServerExceptionParam {
        private String code;
        private String msg;

        /**
         * The constructor is private, so new code and message pairs can only be declared inside
         * ServerException.
         */
        private ServerExceptionParam(String code, String msg) {
            this.code = code;
            this.msg = msg;
        }

    }

}
