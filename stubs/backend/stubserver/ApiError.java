package stubserver;

import com.google.gson.JsonObject;

/**
 * Thrown by a handler to answer with an error: the HTTP status and the JSON that ErrorREST and
 * ServerException read (errorCode, message/errorMsg, statusCode).
 */
public class ApiError extends RuntimeException {
    public final int status;
    public final String errorCode;

    public ApiError(int status, String errorCode, String message) {
        super(message);
        this.status = status;
        this.errorCode = errorCode;
    }

    public static ApiError badRequest(String errorCode, String message) {
        return new ApiError(400, errorCode, message);
    }

    public static ApiError unauthorized(String errorCode, String message) {
        return new ApiError(401, errorCode, message);
    }

    public static ApiError forbidden(String errorCode, String message) {
        return new ApiError(403, errorCode, message);
    }

    public static ApiError notFound(String errorCode, String message) {
        return new ApiError(404, errorCode, message);
    }

    public JsonObject toJson() {
        return StubServer.errorJson(status, errorCode, getMessage());
    }
}
