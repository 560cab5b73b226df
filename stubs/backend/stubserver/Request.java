package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.sun.net.httpserver.HttpExchange;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * One request as a handler sees it: path groups, query parameters, headers (looked up ignoring
 * case), the body (raw, as JSON, or as an app model class) and the caller's staff session.
 */
public final class Request {
    private final HttpExchange ex;
    private final Matcher path;
    private final byte[] body;
    private final State state;
    private Map<String, List<String>> query;

    Request(HttpExchange ex, Matcher path, byte[] body, State state) {
        this.ex = ex;
        this.path = path;
        this.body = body;
        this.state = state;
    }

    public State state() {
        return state;
    }

    public String method() {
        return ex.getRequestMethod().toUpperCase();
    }

    public String path() {
        return ex.getRequestURI().getPath();
    }

    /** Host header without the port: StubServer.BACKEND_HOST or StubServer.REWARDS_HOST. */
    public String host() {
        return hostOf(ex);
    }

    static String hostOf(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Host");
        if (h == null) return "";
        int colon = h.lastIndexOf(':');
        return colon > 0 && h.indexOf(']') < colon ? h.substring(0, colon) : h;
    }

    // ------------------------------------------------------------------ path

    /** Group i of the route's path regex (1 = first), URL-decoded. */
    public String group(int i) {
        return decodePath(path.group(i));
    }

    public String group(String name) {
        return decodePath(path.group(name));
    }

    // ------------------------------------------------------------------ query

    /** First value of a query parameter, or null. */
    public String query(String name) {
        List<String> v = queryParams().get(name);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    public Map<String, List<String>> queryParams() {
        if (query == null) {
            Map<String, List<String>> q = new LinkedHashMap<String, List<String>>();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null && !raw.isEmpty()) {
                for (String pair : raw.split("&")) {
                    if (pair.isEmpty()) continue;
                    int eq = pair.indexOf('=');
                    String k = decode(eq < 0 ? pair : pair.substring(0, eq));
                    String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
                    List<String> list = q.get(k);
                    if (list == null) q.put(k, list = new ArrayList<String>());
                    list.add(v);
                }
            }
            query = q;
        }
        return query;
    }

    // ------------------------------------------------------------------ headers

    /**
     * A request header, name ignoring case, or null. When sent more than once (SnappyRESTClient
     * adds per-request headers after its own), the last value wins.
     */
    public String header(String name) {
        List<String> v = ex.getRequestHeaders().get(name);
        return v == null || v.isEmpty() ? null : v.get(v.size() - 1);
    }

    public List<String> headers(String name) {
        List<String> v = ex.getRequestHeaders().get(name);
        return v == null ? Collections.<String>emptyList() : v;
    }

    /** The store id header: "storeId"/"storeid" (HttpUtils) or "storeID" (SnappyRESTClient); "-1" means none. */
    public String storeIdHeader() {
        String s = header("storeId");
        return s == null || s.isEmpty() || "-1".equals(s) ? null : s;
    }

    /** The Authorization header as a token (a "Bearer " prefix is dropped; Basic credentials are not a token). */
    public String token() {
        String a = header("Authorization");
        if (a == null) return null;
        a = a.trim();
        if (a.regionMatches(true, 0, "Bearer ", 0, 7)) a = a.substring(7).trim();
        if (a.isEmpty() || a.regionMatches(true, 0, "Basic ", 0, 6)) return null;
        return a;
    }

    /** The staff session of the Authorization token, or null when missing, unknown or revoked. */
    public State.Session session() {
        return state.session(token());
    }

    /** The staff session, or 401 USR_ERR_0030 (TaskRunner then sends the user back to login). */
    public State.Session requireSession() {
        String t = token();
        State.Session s = state.session(t);
        if (s == null) {
            throw ApiError.unauthorized(State.ERR_INVALID_SESSION, t == null
                    ? "You are not logged in. Please log in again."
                    : state.isRevoked(t)
                        ? "Your session has ended. Please log in again."
                        : "Your session is not valid. Please log in again.");
        }
        return s;
    }

    // ------------------------------------------------------------------ body

    public String body() {
        return StubServer.utf8(body);
    }

    public boolean hasBody() {
        return body.length > 0 && !body().trim().isEmpty();
    }

    /** The body as an app model class (Gson); null when empty; 400 when it isn't JSON of that shape. */
    public <T> T body(Class<T> type) {
        if (!hasBody()) return null;
        try {
            return StubServer.GSON.fromJson(body(), type);
        } catch (JsonSyntaxException e) {
            throw ApiError.badRequest("REQ_ERR_0001", "The request body is not a valid " + type.getSimpleName() + ": " + e.getMessage());
        }
    }

    /** The body as a required app model class: 400 when empty. */
    public <T> T requireBody(Class<T> type) {
        T t = body(type);
        if (t == null) throw ApiError.badRequest("REQ_ERR_0002", "A " + type.getSimpleName() + " body is required");
        return t;
    }

    /** The body as a JSON object (empty object when there is no body). */
    public JsonObject bodyJson() {
        if (!hasBody()) return new JsonObject();
        try {
            JsonElement e = JsonParser.parseString(body());
            if (!e.isJsonObject()) throw ApiError.badRequest("REQ_ERR_0001", "The request body is not a JSON object");
            return e.getAsJsonObject();
        } catch (JsonSyntaxException e) {
            throw ApiError.badRequest("REQ_ERR_0001", "The request body is not JSON: " + e.getMessage());
        }
    }

    private static String decodePath(String s) {
        return s == null ? null : decode(s.replace("+", "%2B")); // "+" is literal in a path
    }

    private static String decode(String s) {
        if (s == null) return null;
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }
}
