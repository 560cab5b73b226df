package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import io.snappy.common.model.CrashReport;
import io.snappy.common.model.Store;
import io.snappy.common.model.StoreStaff;
import io.snappy.snappyrewards.model.CouponREST;
import io.snappy.snappyrewards.model.GiftCardREST;
import io.snappy.snappyrewards.model.PunchCardREST;
import io.snappy.snappyrewards.model.RewardsUser;
import io.snappy.snappyrewards.model.StoreRatingRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The stub server's in-memory state, seeded from seed.json. Sections of the seed:
 *   app        app name ("RW") -> minimum/latest version and update URL (checkAPIVersion)
 *   stores     Store JSON, read straight into io.snappy.common.model.Store; staffList entries
 *              carry userId and password (the pass code)
 *   earnRules  storeId -> how many points a purchase earns (pointsPerDollar, pointsPerItem)
 *   customers  one entry per store account of a customer (Customer below)
 * Later endpoint groups may read further sections with seedSection(name, type).
 *
 * All methods synchronize on this object, as does the server around each handler call.
 */
public final class State {

    /** 401 with this code: TaskRunner drops the session and sends the user back to login. */
    public static final String ERR_INVALID_SESSION = "USR_ERR_0030";
    /** 404 with this code: the app's "no rewards account for this phone" (RewardsGainEnterMobileActivity). */
    public static final String ERR_UNKNOWN_CUSTOMER = "USR_ERR_0035";
    public static final String ERR_UNKNOWN_STORE = "STR_ERR_0001";

    /** A staff login: the token the app keeps and sends back in Authorization. */
    public static final class Session {
        public final String token;
        public final String storeId;
        public final String userId;
        public final long createdAt;

        Session(String token, String storeId, String userId) {
            this.token = token;
            this.storeId = storeId;
            this.userId = userId;
            this.createdAt = System.currentTimeMillis();
        }
    }

    /** Minimum and latest version of one app (versions like "1.8.21"). */
    public static final class AppVersion {
        public String minVersion;
        public String latestVersion;
        public String appUrl;
    }

    /** Points for a purchase: floor(amount * pointsPerDollar) + quantity * pointsPerItem. */
    public static final class EarnRule {
        public double pointsPerDollar;
        public int pointsPerItem;

        public int points(double amount, int quantity) {
            return (int) Math.floor(amount * pointsPerDollar + 1e-9) + quantity * pointsPerItem;
        }
    }

    /** A customer's account at one store. Money is in dollars, as in CustomerStoreRewardsREST.balance. */
    public static final class Customer {
        public String storeId;
        public String customerId;
        public String telephone;
        public String name;
        public String email;
        public int points;
        public String tierStatusCode;
        public RewardsUser.MemberStatus membershipStatus = RewardsUser.MemberStatus.NO;
        public double balance;
        public List<CouponREST> coupons = new ArrayList<CouponREST>();
        public List<PunchCardREST> punchCards = new ArrayList<PunchCardREST>();
        public List<GiftCardREST> giftCards = new ArrayList<GiftCardREST>();
        /** The survey answers the customer sent (sendStoreRating). */
        public List<StoreRatingRequest> ratings = new ArrayList<StoreRatingRequest>();
        /** Membership cards linked to this account (linkMembershipCard), and the deposits and payments, latest first. */
        public List<String> memberCards = new ArrayList<String>();
        public List<io.snappy.snappyrewards.model.MembershipTransaction> transactions = new ArrayList<io.snappy.snappyrewards.model.MembershipTransaction>();
        /** Kiosk (KioskEndpoints): the check-in and the requests waiting for the operator; gift-card login; the operator's code. */
        public List<io.snappy.snappyrewards.model.StoreCheckedInUser> checkIns = new ArrayList<io.snappy.snappyrewards.model.StoreCheckedInUser>();
        public String giftCardCode;
        public String giftCardToken;
        public String operatorCode;
    }

    private final JsonObject seed;

    private final Map<String, Store> stores = new LinkedHashMap<String, Store>();
    private final Map<String, EarnRule> earnRules = new HashMap<String, EarnRule>();
    private final Map<String, AppVersion> appVersions = new HashMap<String, AppVersion>();
    private final List<Customer> customers = new ArrayList<Customer>();
    private final Map<String, Session> sessions = new HashMap<String, Session>();
    private final Set<String> revoked = new HashSet<String>();
    private final List<CrashReport> crashReports = new ArrayList<CrashReport>();
    /** "storeId/telephone" -> the last validation code issued (texted) for it. */
    private final Map<String, String> validationCodes = new HashMap<String, String>();
    /** Customer login tokens (the app's "access-token") -> the account they log in. */
    private final Map<String, Customer> customerTokens = new HashMap<String, Customer>();

    /**
     * What happened at a store, one entry per change (the daily report adds them up). Kinds:
     * POINTS_EARNED, POINTS_REDEEMED (count = points), PUNCH_EARNED, PUNCH_REDEEMED, COUPON_SENT,
     * COUPON_REDEEMED (count), GIFTCARD_PURCHASED, GIFTCARD_REDEEMED, DEPOSIT, DEPOSIT_SPENT, TIP,
     * SELFCARE_DEPOSIT (amount; count 1).
     */
    public static final class Event {
        public final String storeId;
        public final String customerId;
        public final String kind;
        public final double amount;
        public final int count;
        public final long time = System.currentTimeMillis();

        Event(String storeId, String customerId, String kind, double amount, int count) {
            this.storeId = storeId;
            this.customerId = customerId;
            this.kind = kind;
            this.amount = amount;
            this.count = count;
        }
    }

    public final List<Event> events = new ArrayList<Event>();

    public synchronized void record(String storeId, String customerId, String kind, double amount, int count) {
        events.add(new Event(storeId, customerId, kind, amount, count));
    }

    private State(JsonObject seed) {
        this.seed = seed;
        reset();
    }

    static State load(File seedFile) {
        try (Reader r = new InputStreamReader(new FileInputStream(seedFile), StandardCharsets.UTF_8)) {
            return new State(JsonParser.parseReader(r).getAsJsonObject());
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("stub server: can't read seed " + seedFile.getAbsolutePath() + ": " + e, e);
        }
    }

    /** Back to the seed: stores, customers and rules as in the file; no sessions, no crash reports. */
    public synchronized void reset() {
        stores.clear();
        earnRules.clear();
        appVersions.clear();
        customers.clear();
        sessions.clear();
        revoked.clear();
        crashReports.clear();
        validationCodes.clear();
        customerTokens.clear();
        events.clear();

        Map<String, AppVersion> apps = seedSection("app", new TypeToken<Map<String, AppVersion>>() {}.getType());
        if (apps != null) appVersions.putAll(apps);

        List<Store> seedStores = seedSection("stores", new TypeToken<List<Store>>() {}.getType());
        if (seedStores != null) {
            for (Store s : seedStores) {
                if (s.getStoreId() == null || s.getStoreId().isEmpty()) throw new IllegalStateException("seed: a store without storeId");
                if (stores.containsKey(s.getStoreId())) throw new IllegalStateException("seed: store " + s.getStoreId() + " twice");
                if (s.getStaffList() != null) {
                    for (StoreStaff st : s.getStaffList()) {
                        if (st.getUserId() == null) throw new IllegalStateException("seed: staff without userId in " + s.getStoreId());
                        if (st.getStoreId() == null) st.setStoreId(s.getStoreId());
                    }
                }
                stores.put(s.getStoreId(), s);
            }
        }

        Map<String, EarnRule> rules = seedSection("earnRules", new TypeToken<Map<String, EarnRule>>() {}.getType());
        if (rules != null) earnRules.putAll(rules);

        List<Customer> seedCustomers = seedSection("customers", new TypeToken<List<Customer>>() {}.getType());
        if (seedCustomers != null) {
            for (Customer c : seedCustomers) {
                if (!stores.containsKey(c.storeId)) throw new IllegalStateException("seed: customer " + c.telephone + " of unknown store " + c.storeId);
                addCustomer(c);
            }
        }
    }

    // ------------------------------------------------------------------ seed

    /** A section of the seed file read as the given type (a fresh copy each call), or null when absent. */
    public synchronized <T> T seedSection(String name, Type type) {
        JsonElement e = seed.get(name);
        return e == null || e.isJsonNull() ? null : StubServer.GSON.<T>fromJson(e.deepCopy(), type);
    }

    // ------------------------------------------------------------------ stores and staff

    public synchronized List<String> storeIds() {
        return new ArrayList<String>(stores.keySet());
    }

    /** The live Store (changes persist until reset), or null. */
    public synchronized Store store(String storeId) {
        return storeId == null ? null : stores.get(storeId);
    }

    public synchronized Store requireStore(String storeId) {
        Store s = store(storeId);
        if (s == null) throw ApiError.notFound(ERR_UNKNOWN_STORE, "Store " + storeId + " does not exist.");
        return s;
    }

    public synchronized StoreStaff staff(String storeId, String userId) {
        Store s = store(storeId);
        if (s == null || s.getStaffList() == null || userId == null) return null;
        for (StoreStaff st : s.getStaffList()) {
            if (userId.equalsIgnoreCase(st.getUserId())) return st;
        }
        return null;
    }

    /**
     * The Store as the app receives it: the Gson JSON of the Store with "staff" set to the given
     * staff member (when not null) and no pass codes anywhere.
     */
    public synchronized JsonObject storeJson(String storeId, String userId) {
        Store s = requireStore(storeId);
        JsonObject j = StubServer.GSON.toJsonTree(s).getAsJsonObject();
        JsonArray list = j.getAsJsonArray("staffList");
        if (list != null) {
            for (JsonElement e : list) e.getAsJsonObject().remove("password");
        }
        StoreStaff st = staff(storeId, userId);
        if (st != null) {
            JsonObject sj = StubServer.GSON.toJsonTree(st).getAsJsonObject();
            sj.remove("password");
            j.add("staff", sj);
        }
        return j;
    }

    // ------------------------------------------------------------------ sessions

    public synchronized Session newSession(String storeId, String userId) {
        Session s = new Session("stub-" + UUID.randomUUID(), storeId, userId);
        sessions.put(s.token, s);
        return s;
    }

    /** The live session of a token, or null (missing, unknown or revoked). */
    public synchronized Session session(String token) {
        return token == null ? null : sessions.get(token);
    }

    public synchronized boolean isRevoked(String token) {
        return token != null && revoked.contains(token);
    }

    /** Ends a session; true when it was live. */
    public synchronized boolean revoke(String token) {
        if (token == null || sessions.remove(token) == null) return false;
        revoked.add(token);
        return true;
    }

    public synchronized int revokeAll() {
        int n = sessions.size();
        revoked.addAll(sessions.keySet());
        sessions.clear();
        return n;
    }

    // ------------------------------------------------------------------ customers and rules

    /** Digits only, without a leading North American "1": "+1 (416) 555-0101" -> "4165550101". */
    public static String normalizePhone(String phone) {
        if (phone == null) return null;
        String d = phone.replaceAll("[^0-9]", "");
        return d.length() == 11 && d.startsWith("1") ? d.substring(1) : d;
    }

    public synchronized List<Customer> customers(String storeId) {
        List<Customer> out = new ArrayList<Customer>();
        for (Customer c : customers) {
            if (c.storeId.equals(storeId)) out.add(c);
        }
        return out;
    }

    /** The live customer account of a phone number at a store, or null. */
    public synchronized Customer customer(String storeId, String telephone) {
        String t = normalizePhone(telephone);
        if (t == null || t.isEmpty()) return null;
        for (Customer c : customers) {
            if (c.storeId.equals(storeId) && t.equals(normalizePhone(c.telephone))) return c;
        }
        return null;
    }

    public synchronized Customer requireCustomer(String storeId, String telephone) {
        Customer c = customer(storeId, telephone);
        if (c == null) throw ApiError.notFound(ERR_UNKNOWN_CUSTOMER, "No rewards account for " + telephone + " at this store.");
        return c;
    }

    public synchronized Customer customerById(String customerId) {
        for (Customer c : customers) {
            if (c.customerId != null && c.customerId.equals(customerId)) return c;
        }
        return null;
    }

    /** Adds an account (a customerId is made when missing) and returns it. */
    public synchronized Customer addCustomer(Customer c) {
        if (c.customerId == null || c.customerId.isEmpty()) c.customerId = "C" + (1000 + customers.size() + 1);
        if (c.coupons == null) c.coupons = new ArrayList<CouponREST>();
        if (c.punchCards == null) c.punchCards = new ArrayList<PunchCardREST>();
        if (c.giftCards == null) c.giftCards = new ArrayList<GiftCardREST>();
        if (c.checkIns == null) c.checkIns = new ArrayList<io.snappy.snappyrewards.model.StoreCheckedInUser>();
        if (c.membershipStatus == null) c.membershipStatus = RewardsUser.MemberStatus.NO;
        customers.add(c);
        return c;
    }

    /** The store's earn rule (1 point per dollar when the seed has none). */
    public synchronized EarnRule earnRule(String storeId) {
        EarnRule r = earnRules.get(storeId);
        if (r == null) {
            r = new EarnRule();
            r.pointsPerDollar = 1;
        }
        return r;
    }

    public synchronized AppVersion appVersion(String appName) {
        return appName == null ? null : appVersions.get(appName);
    }

    // ------------------------------------------------------------------ validation codes and customer tokens

    /** Issues (as if texted) a fresh 6-digit validation code for a phone at a store; only the last one counts. */
    public synchronized String issueCode(String storeId, String telephone) {
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        validationCodes.put(storeId + "/" + normalizePhone(telephone), code);
        return code;
    }

    /** The last code issued for a phone at a store, or null. */
    public synchronized String issuedCode(String storeId, String telephone) {
        return validationCodes.get(storeId + "/" + normalizePhone(telephone));
    }

    /** True when code is the last one issued for the phone; a matching code is used up. */
    public synchronized boolean useCode(String storeId, String telephone, String code) {
        String key = storeId + "/" + normalizePhone(telephone);
        if (code == null || !code.equals(validationCodes.get(key))) return false;
        validationCodes.remove(key);
        return true;
    }

    /** A fresh customer login token for an account. */
    public synchronized String customerToken(Customer c) {
        String token = "cust-" + UUID.randomUUID();
        customerTokens.put(token, c);
        return token;
    }

    /** The account a customer token logs in, or null. */
    public synchronized Customer customerByToken(String token) {
        return token == null ? null : customerTokens.get(token);
    }

    private static final java.util.Random RANDOM = new java.util.Random();

    // ------------------------------------------------------------------ crash reports

    public synchronized void addCrashReport(CrashReport r) {
        crashReports.add(r);
    }

    public synchronized List<CrashReport> crashReports() {
        return Collections.unmodifiableList(new ArrayList<CrashReport>(crashReports));
    }
}
