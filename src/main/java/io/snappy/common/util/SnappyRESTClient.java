/*
 * Sends GET, POST, PUT and DELETE requests through one shared AsyncHttpClient and reports the
 * outcome to a SnappyRequestCallback. Each call builds headers from SnappySingleton state plus the
 * request's own headers, then sends asynchronously. On success, any Authorization header in the
 * response is stored as the new token in SnappySingleton, so the next buildHeaders call sends it
 * back. The body is then parsed with Gson into the caller's type. Every failure goes through
 * handleResponseFailure, which turns the response body into an ErrorREST for onError.
 */
package io.snappy.common.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * A REST client class which uses AscynHttpClient underneath.
 * The main highlight here is the default status handling functionality.
 */

public class SnappyRESTClient {

    private static final String LOG_TAG = SnappyRESTClient.class.getSimpleName();

    /**
     * A single static client is shared by every request, so its timeout and other settings apply
     * to all calls in the process.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    static {
        // Default timeout of 30000 ms, that is 30 seconds, until setClientTimeOut changes it for
        // all later requests.
        client.setTimeout(30000);
    }

    public static void setClientTimeOut(int timeOut) {
        client.setTimeout(timeOut);
    }

    /**
     * Name of a response header that callers can read as a count with getHeaderIntValue.
     */
    public static final String HTTP_HEADER_COLLECTION_COUNT = "Response-Size";

    /**
     * A generic get method; the response is parsed into the given Class or Type.
     */

    public static <T> void genericGet(final Context context, final SnappyRequest request, final SnappyRequestCallback<T> callback, final Object clazz) {
        // clazz may be a Class, or a Type such as one describing a generic list. A null clazz
        // skips parsing and reports a null value. Any other kind of object also produces a null
        // value. Query parameters are passed to client.get separately rather than being merged
        // into request.url.
        BasicHeader headers[] = buildHeaders(context, request);
        client.get(context, request.url, headers, request.requestParams, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                handleResponseFailure(context, statusCode, "GET", request.url, headers, responseString, throwable, callback);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // The first Authorization header in the response, matched case-insensitively,
                // replaces the stored token. Later requests then authenticate with it.
                if (headers != null) {
                    for (int i = 0; i < headers.length; i++) {
                        if ("Authorization".equalsIgnoreCase(headers[i].getName())) {
                            String token = headers[i].getValue();
                            SnappySingleton.setToken(token);
                            break;
                        }
                    }
                }
                if (clazz == null) {
                    callback.onSuccess(null, headers, statusCode);
                } else {
                    Gson gson = new Gson();
                    try {
                        final T value;
                        if (clazz instanceof Class) {
                            value = gson.fromJson(responseString, (Class<T>) clazz);
                        } else if (clazz instanceof Type) {
                            value = gson.fromJson(responseString, (Type) clazz);
                        } else {
                            value = null;
                        }
                        callback.onSuccess(value, headers, statusCode);
                    } catch (JsonSyntaxException e) {
                        ErrorREST error = new ErrorREST(null, "Unable to parse json", statusCode);
                        error.headers = headers;
                        callback.onError(error);
                        e.printStackTrace();
                    }
                }
            }
        });
    }


    /**
     * A generic post method; the request body is sent as JSON.
     */

    public static <T> void genericPost(final Context context, final SnappyRequest request, final SnappyRequestCallback<T> mainCallback, final Class<T> clazz) {
        // The body is sent as UTF-8 JSON. If building the entity throws, the error is logged and
        // the request is sent with no body.
        StringEntity entity = null;
        if (request.requestBody != null) {
            try {
                entity = new StringEntity(request.requestBody, "UTF-8");
            } catch (Exception e) {
                Log.e(LOG_TAG, "body contains non-http charset : " + request.requestBody, e);
            }
        }
        if (request.requestParams != null) {
            // POST carries JSON in its body, so request params are folded into the URL instead.
            // request.url is overwritten, and the failure log then shows this full URL.
            request.url = AsyncHttpClient.getUrlWithQueryString(client.isUrlEncodingEnabled(), request.url, request.requestParams);
        }
        client.post(context, request.url, buildHeaders(context, request), entity, "application/json; charset=UTF-8", new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                handleResponseFailure(context, statusCode, "POST", request.url, headers, responseString, throwable, mainCallback);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (headers != null) {
                    for (int i = 0; i < headers.length; i++) {
                        if ("authorization".equalsIgnoreCase(headers[i].getName())) {
                            String token = headers[i].getValue();
                            SnappySingleton.setToken(token);
                            break;
                        }
                    }
                }
                // Void.class, like null, means the caller expects no body, so onSuccess gets null
                // without any parsing.
                if (clazz == null || clazz == Void.class) {
                    mainCallback.onSuccess(null, headers, statusCode);
                } else {
                    Gson gson = new Gson();
                    try {
                        T response = gson.fromJson(responseString, clazz);
                        mainCallback.onSuccess(response, headers, statusCode);
                    } catch (JsonSyntaxException e) {
                        ErrorREST error = new ErrorREST(null, "Unable to parse json", statusCode);
                        error.headers = headers;
                        mainCallback.onError(error);
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * A generic put method; the request body is sent as JSON.
     */

    public static <T> void genericPut(final Context context, final SnappyRequest request, final SnappyRequestCallback<T> mainCallback, final Class<T> clazz) {
        // Follows the same steps as genericPost, including body encoding, the query-string merge,
        // token capture and JSON parsing, but sends a PUT.
        StringEntity entity = null;
        if (request.requestBody != null) {
            try {
                entity = new StringEntity(request.requestBody, "UTF-8");
            } catch (Exception e) {
                Log.e(LOG_TAG, "body contains non-http charset : " + request.requestBody, e);
            }
        }
        if (request.requestParams != null) {
            request.url = AsyncHttpClient.getUrlWithQueryString(client.isUrlEncodingEnabled(), request.url, request.requestParams);
        }
        client.put(context, request.url, buildHeaders(context, request), entity, "application/json; charset=UTF-8", new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                handleResponseFailure(context, statusCode, "PUT", request.url, headers, responseString, throwable, mainCallback);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (headers != null) {
                    for (int i = 0; i < headers.length; i++) {
                        if ("authorization".equalsIgnoreCase(headers[i].getName())) {
                            String token = headers[i].getValue();
                            SnappySingleton.setToken(token);
                            break;
                        }
                    }
                }
                if (clazz == null || clazz == Void.class) {
                    mainCallback.onSuccess(null, headers, statusCode);
                } else {
                    Gson gson = new Gson();
                    try {
                        T response = gson.fromJson(responseString, clazz);
                        mainCallback.onSuccess(response, headers, statusCode);
                    } catch (JsonSyntaxException e) {
                        ErrorREST error = new ErrorREST(null, "Unable to parse json", statusCode);
                        error.headers = headers;
                        mainCallback.onError(error);
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Handles three cases. A non-empty JSON body becomes the ErrorREST itself, with the status and
     * headers filled in. A non-empty body that is not JSON gives a "General Error" without
     * headers. A null or empty body gives a "General Error" with headers and is not logged. In
     * every case onError is called once.
     */
    private static void handleResponseFailure(Context context, int statusCode, String method, String url, Header[] headers, String responseString, Throwable throwable, SnappyRequestCallback callback) {
        Gson gson = new Gson();
        if (responseString != null && !responseString.isEmpty()) {
            try {
                ErrorREST error = gson.fromJson(responseString, ErrorREST.class);
                error.statusCode = statusCode;
                error.headers = headers;
                callback.onError(error);
                Log.e(LOG_TAG, String.format("Error invoking %1$s on %2$s with status %3$s due to %4$s : %5$s", method, url, statusCode, error.errorCode, error.getMessage()), throwable);
            } catch (JsonSyntaxException e) {
                ErrorREST error = new ErrorREST(null, "General Error", statusCode);
                error.statusCode = statusCode;
                callback.onError(error);
                Log.e(LOG_TAG, String.format("Error invoking %1$s on %2$s with status %3$s", method, url, statusCode), throwable);
            }
        } else {
            ErrorREST error = new ErrorREST(null, "General Error", statusCode);
            error.statusCode = statusCode;
            error.headers = headers;
            callback.onError(error);
        }
    }

    /**
     * A generic delete method; reports success as {@code true}.
     */

    public static void genericDelete(final Context context, final SnappyRequest request, final SnappyRequestCallback<Boolean> mainCallback) {

        // The response body is never parsed. Any success, whatever its status, is reported as
        // true, after capturing a returned Authorization token.
        client.delete(context, request.url, buildHeaders(context, request), request.requestParams, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                handleResponseFailure(context, statusCode, "DELETE", request.url, headers, responseString, throwable, mainCallback);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (headers != null) {
                    for (int i = 0; i < headers.length; i++) {
                        if ("authorization".equalsIgnoreCase(headers[i].getName())) {
                            String token = headers[i].getValue();
                            SnappySingleton.setToken(token);
                            break;
                        }
                    }
                }
                mainCallback.onSuccess(true, headers, statusCode);
            }
        });

    }


    /**
     * returns headers for all the request made from this framework.
     */
    private static BasicHeader[] buildHeaders(Context context, SnappyRequest request) {
        List<BasicHeader> headers = new ArrayList<>();

        if (SnappySingleton.getToken() != null) {
            headers.add(new BasicHeader("Authorization", SnappySingleton.getToken()));
        }

        if (SnappySingleton.getStore() != null) {
            headers.add(new BasicHeader(SnappyRequest.STORE_ID_HEADER, SnappySingleton.getStore().getStoreId()));
        }
        if (SnappySingleton.getUser() != null) {
            headers.add(new BasicHeader(SnappyRequest.USER_ID_HEADER, SnappySingleton.getUser().getUserId()));
        }

        // languageCode is never null here, because SnappyRequest falls back to the default
        // locale's language.
        headers.add(new BasicHeader("Accept-Language", request.languageCode));
        headers.add(new BasicHeader(SnappyRequest.TIME_ZONE_HEADER, TimeZone.getDefault().getID()));
        headers.add(new BasicHeader(SnappyRequest.OS_TYPE_HEADER, SnappyRequest.OS_TYPE_ANDROID));
        headers.add(new BasicHeader(SnappyRequest.OS_VERSION_HEADER, Build.VERSION.RELEASE));
        headers.add(new BasicHeader(SnappyRequest.SDK_VERSION_HEADER, String.valueOf(Build.VERSION.SDK_INT)));
        headers.add(new BasicHeader(SnappyRequest.DEVICE_MODEL_HEADER, getModel()));
        headers.add(new BasicHeader(SnappyRequest.DEVICE_ID_HEADER, getDeviceId(context)));
        headers.add(new BasicHeader(SnappyRequest.APP_NAME_HEADER, SnappySingleton.getAppType()));
        headers.add(new BasicHeader(SnappyRequest.APP_VERSION_HEADER, getVersion(context)));

        String gcmToken = SnappySingleton.getGcmToken();
        if (!TextUtils.isEmpty(gcmToken)) {
            headers.add(new BasicHeader(SnappyRequest.DEVICE_TOKEN, gcmToken));
        }

        for (Map.Entry<String, String> entry : request.headers.entrySet()) {
            headers.add(new BasicHeader(entry.getKey(), entry.getValue()));
        }
        return headers.toArray(new BasicHeader[0]);
    }

    /**
     * Uses the Settings.Secure ANDROID_ID value as the device id.
     */
    private static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Avoids repeating the manufacturer. With manufacturer "M" and model "X1" the result is "M
     * X1", while a model of "M X1" is returned as is. The check is case-sensitive.
     */
    private static String getModel() {
        final String model = Build.MODEL;
        if (model.startsWith(Build.MANUFACTURER)) {
            return model;
        } else {
            return Build.MANUFACTURER + " " + model;
        }
    }

    /**
     * Sends "-1" as the app version when the package manager cannot find this app's own package.
     */
    private static String getVersion(Context context) {
        String versionName;
        PackageInfo packageInfo;
        PackageManager packageManager = context.getPackageManager();
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "Couldn't find package name", e);
            packageInfo = null;
        }
        if (packageInfo == null) {
            versionName = "-1";
        } else {
            versionName = packageInfo.versionName;
        }

        return versionName;
    }

    /**
     * Matches the name case-insensitively and returns the first match's value. Returns null when
     * headers is null or no header matches.
     */
    public static String getHeaderValue(Header[] headers, String headerName) {
        if (headers == null) {
            return null;
        }
        for (Header header : headers) {
            if (headerName.equalsIgnoreCase(header.getName())) {
                return header.getValue();
            }
        }
        return null;
    }

    /**
     * A value of "25" returns 25. A missing header, or a value such as "abc" that fails
     * Integer.parseInt, returns defaultValue.
     */
    public static int getHeaderIntValue(Header[] headers, String headerName, int defaultValue) {
        String strValue = getHeaderValue(headers, headerName);
        if (strValue == null) {
            return defaultValue;
        }
        int value;
        try {
            value = Integer.parseInt(strValue);
        } catch (NumberFormatException e) {
            value = defaultValue;
        }
        return value;
    }

}
