/*
 * Sends GET, POST and DELETE requests to one fixed backend with HttpURLConnection and turns each
 * reply into a typed result or a thrown ServerException. Each public call first resolves the
 * SnappyBaseApplication from the Context and checks connectivity. It then builds the URL from the
 * service name and query, sets JSON and device headers, adds the stored token when the caller gave
 * no Authorization header, and reads the reply. On success, an Authorization response header
 * replaces the token kept on the application object, so every later call sends the token from the
 * most recent successful reply. Non-success bodies are parsed into ServerException and thrown, and
 * I/O failures become NO_NETWORK.
 */
package io.snappy.common.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import io.snappy.common.app.SnappyBaseApplication;
import io.snappy.common.service.ServerException;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class HttpUtils {
    /**
     * Prefix of every request URL; the service name is appended with no separator, so it must
     * start with "/": "/orders" gives ".../v1/orders".
     */
    private static final String BASE_URL = "https://backend.example/v1";
    /**
     * Milliseconds, passed only to setConnectTimeout, so it bounds connecting but not reading the
     * reply.
     */
    private static final int timeout = 5000;

    /**
     * Accepts the application itself, or an Activity whose application is a SnappyBaseApplication;
     * any other Context, including null, fails instanceof and ends in MISS_ACTIVITY.
     */
    private static SnappyBaseApplication getAppFromContext(Context context) throws ServerException {
        SnappyBaseApplication appContext = null;
        if (context instanceof SnappyBaseApplication) {
            appContext = (SnappyBaseApplication) context;
        } else if (context instanceof Activity) {
            if (((Activity) context).getApplication() instanceof SnappyBaseApplication) {
                appContext = (SnappyBaseApplication) ((Activity) context).getApplication();
            } else {
                throw new ServerException("MISS_ACTIVITY", "Unexpected Error");
            }
        } else {
            throw new ServerException("MISS_ACTIVITY", "Unexpected Error");
        }

        return appContext;
    }

    /**
     * Only 200 counts as success here, so a 204 goes down the error path. The class argument picks
     * the result: String gives the raw body, Boolean gives TRUE without reading it, null gives
     * null, and anything else is parsed by Gson.
     */
    public static <T> T get(Context context, String serviceName, Map<String, String> params,
                            Map<String, String> headers, Class<T> T) throws ServerException {
        SnappyBaseApplication appContext = getAppFromContext(context);
        // Runs after context resolution, so an unsupported Context fails with MISS_ACTIVITY even
        // while offline.
        if (!isConnectedToInternet(context)) {
            // GET and DELETE report "NETWORK_ERROR" with this message, while POST uses the
            // NO_NETWORK constant.
            throw new ServerException("NETWORK_ERROR", "Lost internet connection, Please check network.");
        }
        String url = "";
        HttpURLConnection urlConnection = null;
        BufferedInputStream input = null;
        Map<String, List<String>> respHeaderFields = null;
        int responseCode = 0;
        try {
            String query = buildParams(params);
            // "?" is always added, so empty params give a URL ending in "?". With params {page=2,
            // q=tea} and "/items" the URL ends "/items?page=2&q=tea", in the map's iteration
            // order.
            url = getAbsoluteUrl(serviceName, "?" + query);
            URL requestUrl = new URL(url);
            urlConnection = (HttpURLConnection) requestUrl.openConnection();
            urlConnection.setConnectTimeout(timeout);
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
            // Sent only when a store exists; buildHeader later sets "storeid" again regardless of
            // the store.
            if (appContext.getStore() != null) {
                urlConnection.setRequestProperty("storeId", appContext.getStoreId());
            }

            // Caller headers can replace the Content-Type and Accept set above, but buildHeader
            // runs afterwards and overwrites any caller header with one of its names.
            if (!Utils.isEmpty(headers)) {
                for (String header : headers.keySet()) {
                    urlConnection.setRequestProperty(header, headers.get(header));
                }
            }

            buildHeader(urlConnection, appContext);

            // Unlike post and delete, GET sends the stored token even when it is empty.
            if (Utils.isEmpty(headers) || !headers.containsKey("Authorization")) {
                urlConnection.setRequestProperty("Authorization", appContext.getToken());
            }
            urlConnection.setRequestMethod("GET");

            // Sends the request and blocks for the status line; failures here are IOExceptions and
            // become NO_NETWORK below.
            responseCode = urlConnection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                // The token is refreshed only on success, never from an error reply.
                respHeaderFields = urlConnection.getHeaderFields();
                if (!Utils.isEmpty(respHeaderFields)) {
                    updateToken(respHeaderFields, appContext);
                }
                input = new BufferedInputStream(urlConnection.getInputStream());
            } else {
                input = new BufferedInputStream(urlConnection.getErrorStream());
            }
            // The whole body is read into one string so the same text can be parsed on success or
            // logged on failure.
            String response = Utils.inputStreamToString(input);
            Gson gson = new Gson();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                if (T != null) {
                    if (T == String.class) {
                        // Unchecked casts; the Boolean case reports success and ignores whatever
                        // the body held.
                        return (T) response;
                    } else if (T == Boolean.class) {
                        return (T) Boolean.TRUE;
                    } else {
                        return gson.fromJson(response, T);
                    }
                }
                return null;
            } else {
                // Error responses carry a ServerException body
                try {
                    // The error body is expected to be JSON matching ServerException; the HTTP
                    // status is attached, and the Context is attached only when it is an Activity.
                    ServerException se = gson.fromJson(response, ServerException.class);
                    if (se != null) {
                        se.setStatusCode(responseCode);
                        if (context instanceof Activity) {
                            se.setActivity(context);
                        }
                        // This exception passes straight through the ServerException clause below
                        // instead of being wrapped as UNKNOWN_ERROR.
                        throw se;
                    } else {
                        throw new ServerException(ServerException.UNKNOWN_ERROR);
                    }
                } catch (JsonSyntaxException e) {
                    // A body that is not valid JSON, such as an HTML error page, is logged with
                    // its status and replaced by a generic UNKNOWN_ERROR.
                    Log.e("HttpUtils", "Http error with status: " + responseCode + " and message: " + response);
                    throw new ServerException(ServerException.UNKNOWN_ERROR);
                }
            }

        } catch (ServerException se) {
            // Rethrown as is so the broad Exception clause cannot replace the specific error.
            throw se;
        } catch (IOException e) {
            // Covers connect timeouts, unreachable hosts and a malformed URL
            // (MalformedURLException is an IOException), all reported as NO_NETWORK.
            throw new ServerException(ServerException.NO_NETWORK);
        } catch (Exception e) {
            e.printStackTrace();
            // Reached by runtime failures such as a JsonSyntaxException when a 200 body does not
            // match the class, which becomes UNKNOWN_ERROR with Gson's message.
            throw new ServerException("UNKNOWN_ERROR", e.getMessage());
        } finally {
            // Runs on every exit, including the throws above, so the stream is closed and the
            // connection released before the exception reaches the caller.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

    }

    /**
     * A null object sends an empty body with Content-Length 0; otherwise the object is serialized
     * by Gson and sent as UTF-8 bytes.
     */
    public static <T> T post(Context context, String serviceName, Map<String, String> params,
                             Map<String, String> headers, Object object, Class<T> T) throws ServerException {
        byte[] byteArray = new byte[0];
        try {
            if (object != null) {
                Gson gson = new Gson();
                String jsonStr = gson.toJson(object);
                byteArray = jsonStr.getBytes("UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is only reached
            // if that guarantee fails.
            throw new ServerException(ServerException.UNABLE_TO_ENCODE_REQUEST);
        }
        return post(context, serviceName, params, headers, byteArray, T);
    }

    /**
     * postData must not be null: its length is read below, and the resulting NullPointerException
     * would surface as UNKNOWN_ERROR. Success is 200 or 204, and the result follows the same class
     * rules as get.
     */
    public static <T> T post(Context context, String serviceName, Map<String, String> params,
                             Map<String, String> headers, byte[] postData, Class<T> T) throws ServerException {
        SnappyBaseApplication appContext = getAppFromContext(context);
        if (!isConnectedToInternet(context)) {
            throw new ServerException(ServerException.NO_NETWORK);
        }
        String url = "";
        HttpURLConnection urlConnection = null;
        BufferedInputStream input = null;
        int responseCode = 0;
        try {
            // "?" is added only for a non-empty map; a map whose values are all empty still yields
            // a trailing "?" with an empty query.
            String query = !Utils.isEmpty(params) ? "?" + buildParams(params) : "";
            url = getAbsoluteUrl(serviceName, query);
            URL requestUrl = new URL(url);
            urlConnection = (HttpURLConnection) requestUrl.openConnection();
            urlConnection.setConnectTimeout(timeout);
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            urlConnection.setRequestProperty("Accept", "application/json");
            if (appContext.getStore() != null) {
                urlConnection.setRequestProperty("storeId", appContext.getStoreId());
            }
            urlConnection.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
            urlConnection.setRequestMethod("POST");

            if (!Utils.isEmpty(headers)) {
                for (String header : headers.keySet()) {
                    urlConnection.setRequestProperty(header, headers.get(header));
                }
            }

            // The stored token fills in only when the caller passed no Authorization header and
            // the token is non-empty.
            if ((Utils.isEmpty(headers) || !headers.containsKey("Authorization")) &&
                    !TextUtils.isEmpty(appContext.getToken())) {
                urlConnection.setRequestProperty("Authorization", appContext.getToken());
            }

            buildHeader(urlConnection, appContext);
            // Counts bytes, not characters: "é" is one char but two UTF-8 bytes.
            urlConnection.setRequestProperty("Content-Length", Integer.toString(postData.length));
            urlConnection.setDoOutput(true);
            // doOutput must be set before getOutputStream opens the connection; afterwards it can
            // no longer be changed.
            DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
            // The whole body is written and the stream closed before the status is requested, so
            // the request is complete when getResponseCode runs.
            wr.write(postData);
            wr.flush();
            wr.close();

            Map<String, List<String>> respHeaderFields;
            responseCode = urlConnection.getResponseCode();

            // 204 counts as success, and its empty body returns "" for String and null for other
            // classes, because Gson returns null for an empty document.
            boolean success = responseCode == HttpURLConnection.HTTP_OK
                    || responseCode == HttpURLConnection.HTTP_NO_CONTENT;
            if (success) {
                respHeaderFields = urlConnection.getHeaderFields();
                if (!Utils.isEmpty(respHeaderFields)) {
                    updateToken(respHeaderFields, appContext);
                }
                input = new BufferedInputStream(urlConnection.getInputStream());
            } else {
                input = new BufferedInputStream(urlConnection.getErrorStream());
            }

            String response = Utils.inputStreamToString(input);
            Gson gson = new Gson();
            if (success) {
                if (T != null) {
                    if (T == String.class) {
                        return (T) response;
                    } else if (T == Boolean.class) {
                        return (T) Boolean.TRUE;
                    } else {
                        return gson.fromJson(response, T);
                    }
                }
                return null;
            } else {
                // Error responses carry a ServerException body
                try {
                    ServerException se = gson.fromJson(response, ServerException.class);
                    if (se != null) {
                        se.setStatusCode(responseCode);
                        if (context instanceof Activity) {
                            se.setActivity(context);
                        }
                        throw se;
                    } else {
                        throw new ServerException(ServerException.UNKNOWN_ERROR);
                    }
                } catch (JsonSyntaxException e) {
                    Log.e("HttpUtils", "Http error with status: " + responseCode + " and message: " + response);
                    throw new ServerException(ServerException.UNKNOWN_ERROR);
                }
            }
        } catch (ServerException se) {
            throw se;
        } catch (SocketTimeoutException e) {
            throw new ServerException(ServerException.NO_NETWORK);
        } catch (IOException e) {
            throw new ServerException(ServerException.NO_NETWORK);
        } catch (Exception e) {
            e.printStackTrace();
            throw new ServerException("UNKNOWN_ERROR", e.getMessage());
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Success is 200 or 204. Boolean or Object as the class returns TRUE without reading the body,
     * null returns null, and other classes are parsed by Gson from the stream.
     */
    public static <T> T delete(Context context, String serviceName, Map<String, String> params,
                               Map<String, String> headers, Class<T> T) throws ServerException {
        SnappyBaseApplication appContext = getAppFromContext(context);
        if (!isConnectedToInternet(context)) {
            throw new ServerException("NETWORK_ERROR", "Lost internet connection, Please check network.");
        }
        String url = "";
        HttpURLConnection urlConnection = null;
        BufferedInputStream input = null;
        int responseCode = 0;
        try {
            // Same query rule as post: no "?" when params is empty.
            String query = !Utils.isEmpty(params) ? "?" + buildParams(params) : "";
            url = getAbsoluteUrl(serviceName, query);
            URL requestUrl = new URL(url);
            urlConnection = (HttpURLConnection) requestUrl.openConnection();
            urlConnection.setConnectTimeout(timeout);
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            urlConnection.setRequestProperty("Accept", "application/json");
            if (appContext.getStore() != null) {
                urlConnection.setRequestProperty("storeId", appContext.getStoreId());
            }
            urlConnection.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
            urlConnection.setRequestMethod("DELETE");

            if (!Utils.isEmpty(headers)) {
                for (String header : headers.keySet()) {
                    urlConnection.setRequestProperty(header, headers.get(header));
                }
            }

            // As in post, an empty stored token is not sent.
            if ((Utils.isEmpty(headers) || !headers.containsKey("Authorization")) &&
                    !TextUtils.isEmpty(appContext.getToken())) {
                urlConnection.setRequestProperty("Authorization", appContext.getToken());
            }

            buildHeader(urlConnection, appContext);

            responseCode = urlConnection.getResponseCode();

            Map<String, List<String>> respHeaderFields;
            // Unlike get and post, the error body is read and thrown inside this branch, so the
            // code after it runs only on success.
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                respHeaderFields = urlConnection.getHeaderFields();
                if (!Utils.isEmpty(respHeaderFields)) {
                    updateToken(respHeaderFields, appContext);
                }
                input = new BufferedInputStream(urlConnection.getInputStream());
            } else {
                input = new BufferedInputStream(urlConnection.getErrorStream());
                // Error responses carry a ServerException body
                String response = Utils.inputStreamToString(input);
                Gson gson = new Gson();
                try {
                    ServerException se = gson.fromJson(response, ServerException.class);
                    if (se != null) {
                        se.setStatusCode(responseCode);
                        if (context instanceof Activity) {
                            se.setActivity(context);
                        }
                        throw se;
                    } else {
                        throw new ServerException(ServerException.UNKNOWN_ERROR);
                    }
                } catch (JsonSyntaxException e) {
                    Log.e("HttpUtils", "Http error with status: " + responseCode + " and message: " + response);
                    throw new ServerException(ServerException.UNKNOWN_ERROR);
                }
            }

            // Wraps the same buffered stream, which the finally block closes; no charset is given,
            // so the platform default (UTF-8 on Android) is used.
            InputStreamReader reader = new InputStreamReader(input);
            // Object.class is treated like Boolean, so a caller needing no body can pass either
            // one.
            if (T == Boolean.class || T == Object.class) {
                return (T) Boolean.TRUE;
            } else if (T != null) {
                Gson gson = new Gson();
                // Gson reads straight from the stream; an empty 204 body yields null.
                return gson.fromJson(reader, T);
            } else {
                return null;
            }
        } catch (ServerException se) {
            throw se;
        } catch (SocketTimeoutException e) {
            throw new ServerException(ServerException.NO_NETWORK);
        } catch (IOException e) {
            throw new ServerException(ServerException.NO_NETWORK);
        } catch (Exception e) {
            e.printStackTrace();
            throw new ServerException("UNKNOWN_ERROR", e.getMessage());
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Called after the caller headers in all three request methods, so these values always win.
     * "userid" is an empty string when no user is set, and Accept-Language is set again with the
     * same value.
     */
    private static void buildHeader(HttpURLConnection connection, SnappyBaseApplication appContext) {
        connection.setRequestProperty("S_APPVersion", appContext.getVersion());
        connection.setRequestProperty("storeid", appContext.getStoreId());
        connection.setRequestProperty("userid", appContext.getUser_2() != null ? appContext.getUser_2().getUserId() : "");
        connection.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
        connection.setRequestProperty("time-zone", TimeZone.getDefault().getID());
        connection.setRequestProperty("os-type", "Android");
        connection.setRequestProperty("os-version", Build.VERSION.RELEASE);
        connection.setRequestProperty("sdk-version", String.valueOf(Build.VERSION.SDK_INT));
        connection.setRequestProperty("device-model", appContext.getModel());
        connection.setRequestProperty("device-id", appContext.getAndroidId());
        connection.setRequestProperty("app-name", appContext.getAppName());
        connection.setRequestProperty("app-version", appContext.getVersion());
    }

    // Keeps the token sent back in the Authorization response header
    private static void updateToken(Map<String, List<String>> respHeaderFields, SnappyBaseApplication appContext) {
        // Only the first value of the header is kept; the lookup uses the exact key
        // "Authorization".
        if (respHeaderFields.containsKey("Authorization")) {
            String token = respHeaderFields.get("Authorization").get(0);
            // Stores the token when none is held or it differs: a held "abc" and a received "xyz"
            // store "xyz", while a received "abc" changes nothing.
            if (TextUtils.isEmpty(appContext.getToken()) || !appContext.getToken().equals(token)) {
                appContext.setToken(token);
            }
        }
    }

    /**
     * Plain concatenation with no encoding or slash handling; params already starts with "?" or is
     * empty.
     */
    private static String getAbsoluteUrl(String relativeUrl, String params) {
        return BASE_URL + relativeUrl + params;
    }

    /**
     * Skips entries whose value is null or empty and does not URL-encode keys or values. {a=1,
     * b="", c=3} gives "a=1&c=3"; the separator is set only after the first kept pair, so skipped
     * leading entries leave no stray "&".
     */
    private static String buildParams(Map<String, String> params) {
        if (Utils.isEmpty(params)) return "";
        StringBuilder result = new StringBuilder();
        String andSign = "";
        for (String key : params.keySet()) {
            if (!TextUtils.isEmpty(params.get(key))) {
                result.append(andSign);
                result.append(key);
                result.append("=");
                result.append(params.get(key));
                andSign = "&";
            }
        }
        return result.toString();
    }

    /**
     * Returns true as soon as any network reports CONNECTED; a missing ConnectivityManager or
     * network list gives false.
     */
    public static boolean isConnectedToInternet(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null)
                for (NetworkInfo anInfo : info)
                    if (anInfo.getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }

        }
        return false;
    }
}
