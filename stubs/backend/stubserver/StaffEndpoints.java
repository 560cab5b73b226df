package stubserver;

import io.snappy.common.model.CrashReport;
import io.snappy.common.model.StoreStaff;
import io.snappy.common.model.UpdateResultREST;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The start and staff jobs on backend.example (io.snappy.common.service.LoginService, ErrorHandler):
 *   GET  /v1/system/checkAPIVersion         -> UpdateResultREST
 *   POST /v1/bp/login/{storeId}             Basic user:passcode -> Store (+ Authorization: token)
 *   GET  /v1/bp/store/{storeId}/{userId}    Authorization: token -> Store
 *   POST /v1/storestaff/logout/             Authorization: token -> true (token revoked)
 *   POST /v1/system/crashreport/            CrashReport -> true (kept in memory)
 */
public final class StaffEndpoints {

    static final String ERR_LOGIN_MISSING = "USR_ERR_0001";
    static final String ERR_LOGIN_WRONG = "USR_ERR_0002";

    private StaffEndpoints() {
    }

    public static void register(StubServer s) {
        s.route("GET", "/v1/system/checkAPIVersion", StaffEndpoints::checkApiVersion);
        s.route("POST", "/v1/bp/login/([^/]+)", StaffEndpoints::login);
        s.route("GET", "/v1/bp/store/([^/]+)/([^/]+)", StaffEndpoints::getStore);
        s.route("POST", "/v1/storestaff/logout/", StaffEndpoints::logout);
        s.route("POST", "/v1/system/crashreport/", StaffEndpoints::crashReport);
    }

    /**
     * The app sends its versionName in "app-version" (and "S_APPVersion") and its type in
     * "app-name" ("RW"). forceUpgrade when that version is below the seed's minVersion for the app;
     * an unknown app or an unreadable version ("-1") is not forced.
     */
    static Object checkApiVersion(Request req) {
        String appName = req.header("app-name");
        String version = req.header("app-version");
        if (version == null || version.isEmpty()) version = req.header("S_APPVersion");
        UpdateResultREST out = new UpdateResultREST();
        State.AppVersion app = req.state().appVersion(appName);
        if (app != null) {
            out.appUrl = app.appUrl;
            out.forceUpgrade = isVersion(version) && isVersion(app.minVersion)
                    && compareVersions(version, app.minVersion) < 0;
        }
        return out;
    }

    /**
     * Basic user:passcode for a store's staff member. Wrong, unknown or missing -> 403 with a
     * message the login screen shows. Ok -> the Store with "staff" set, and a fresh token in the
     * Authorization response header (HttpUtils keeps it as the app's token).
     */
    static Object login(Request req) {
        String storeId = req.group(1);
        String auth = req.header("Authorization");
        if (auth == null || !auth.trim().regionMatches(true, 0, "Basic ", 0, 6)) {
            throw new ApiError(403, ERR_LOGIN_MISSING, "Please enter your user ID and pass code.");
        }
        String userPass;
        try {
            userPass = new String(Base64.getMimeDecoder().decode(auth.trim().substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new ApiError(403, ERR_LOGIN_MISSING, "Please enter your user ID and pass code.");
        }
        int colon = userPass.indexOf(':');
        String userId = colon < 0 ? userPass : userPass.substring(0, colon);
        String passCode = colon < 0 ? "" : userPass.substring(colon + 1);
        if (userId.isEmpty() || passCode.isEmpty()) {
            throw new ApiError(403, ERR_LOGIN_MISSING, "Please enter your user ID and pass code.");
        }
        State st = req.state();
        if (st.store(storeId) == null) {
            throw new ApiError(403, State.ERR_UNKNOWN_STORE, "Store ID " + storeId + " is not registered.");
        }
        StoreStaff staff = st.staff(storeId, userId);
        if (staff == null || !passCode.equals(staff.getPassword())) {
            throw new ApiError(403, ERR_LOGIN_WRONG, "Invalid user ID or pass code.");
        }
        State.Session session = st.newSession(storeId, staff.getUserId());
        return Reply.json(st.storeJson(storeId, staff.getUserId())).header("Authorization", session.token);
    }

    /**
     * Restores a saved login: the token in Authorization must be live and belong to that store and
     * user, else 401 USR_ERR_0030. Unknown store -> 404.
     */
    static Object getStore(Request req) {
        String storeId = req.group(1);
        String userId = req.group(2);
        State.Session session = req.requireSession();
        State st = req.state();
        st.requireStore(storeId);
        if (!session.storeId.equals(storeId) || !session.userId.equalsIgnoreCase(userId)) {
            throw ApiError.unauthorized(State.ERR_INVALID_SESSION, "This session belongs to another store or user. Please log in again.");
        }
        if (st.staff(storeId, userId) == null) {
            st.revoke(session.token);
            throw ApiError.unauthorized(State.ERR_INVALID_SESSION, "User " + userId + " is no longer staff of this store. Please log in again.");
        }
        return Reply.json(st.storeJson(storeId, userId)).header("Authorization", session.token);
    }

    /** Revokes the token in Authorization; 401 USR_ERR_0030 when it is not a live session. */
    static Object logout(Request req) {
        State.Session session = req.requireSession();
        req.state().revoke(session.token);
        return Boolean.TRUE;
    }

    /** Keeps the report (storeId/userId filled from the headers when the body has none). */
    static Object crashReport(Request req) {
        CrashReport r = req.requireBody(CrashReport.class);
        if (r.getStoreId() == null) r.setStoreId(req.storeIdHeader());
        if (r.getUserId() == null) {
            String u = req.header("userid");
            if (u != null && !u.isEmpty()) r.setUserId(u);
        }
        req.state().addCrashReport(r);
        return Boolean.TRUE;
    }

    // ------------------------------------------------------------------ versions

    static boolean isVersion(String v) {
        return v != null && v.matches("\\d+(\\.\\d+)*");
    }

    /** Compares dotted versions numerically: "1.8.21" > "1.8.3"; missing parts count as 0. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? Long.parseLong(x[i]) : 0;
            long q = i < y.length ? Long.parseLong(y[i]) : 0;
            if (p != q) return p < q ? -1 : 1;
        }
        return 0;
    }
}
