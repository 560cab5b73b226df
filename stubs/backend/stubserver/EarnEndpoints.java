package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.snappy.common.model.Store;
import io.snappy.common.model.StoreRating;
import io.snappy.common.model.Tip;
import io.snappy.snappyrewards.model.GiftCardREST;
import io.snappy.snappyrewards.model.RewardPoints;
import io.snappy.snappyrewards.model.RewardsTransaction;
import io.snappy.snappyrewards.model.StoreRatingRequest;
import io.snappy.snappyrewards.service.SnappyRewardsRESTService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Earning rewards on a bill, on api.rewards.example (SnappyRewardsRESTService). Every call needs the
 * staff token in Authorization; the store is the session's.
 *   GET  /v1/rewards/estimate?amount&orderType[&category]  [access-token] -> RewardPoints[] (one entry)
 *   POST /v1/rewards/earn        EarnRewardRequest -> RewardsTransaction; the customer is named by
 *        the access-token header (earnRewardWithAuthToken), else qrCodeToken = customerId
 *        (earnRewardWithQRCode), else telephone + validationCode (earnRewardWithValidation), else
 *        telephone alone (earnReward: an unknown phone is texted a code and answers 404 USR_ERR_0006)
 *   POST /v1/rw/rewards/earn     EarnRewardRequest of a known phone -> RewardsTransaction (earnRewardV2)
 *   POST /v1/rw/chargeCard/earn  ChargeCardEarnRewardRequest, cardNo of a customer's card or linked
 *                                membership card -> RewardsTransaction
 *   POST /v1/rewards/earn/batch  [EarnRewardRequest] (split bill) -> RewardsTransaction[]
 *   POST /v1/rw/validate         MobileValidationCodeRequest -> a code is texted (empty 200)
 *   POST /v1/rewards/ratings     [StoreRatingRequest], header customerId -> kept on the customer (empty 200)
 *   GET  /v1/rw/rewards/earn_later?amount -> RewardsEarnLaterResponse (nothing earned until claimed)
 * Points follow the store's State.EarnRule; a quantity-based store sends the item count as amount.
 * Cash back (type CASHBACK) earns 2% of the bill as creditEarned and no points.
 * A right code with an unknown phone opens an account; when the store requires registration the
 * answer is 404 USR_ERR_0035 with the new account's access-token (the app then registers it).
 * Codes and customer tokens are State's, issued through MemberEndpoints (last code texted:
 * GET /_stub/member/code?store&phone).
 * Test only: GET /_stub/earn/customer?store&phone (the account), POST /_stub/earn/flags?store&name=
 * true|false (a boolean of the store's features or rwSettings, until the next reset; tips=10,15 sets
 * the store's tip percents, none of them the default).
 */
public final class EarnEndpoints {

    static final String ERR_NO_ACCOUNT = "USR_ERR_0006";
    static final String ERR_BAD_REQUEST = "RWD_ERR_0001";
    static final String ERR_UNKNOWN_CARD = "RWD_ERR_0002";

    private static final AtomicInteger NEXT_ID = new AtomicInteger(5000);

    private EarnEndpoints() {
    }

    public static void register(StubServer s) {
        s.route("GET", "/v1/rewards/estimate", EarnEndpoints::estimate);
        s.route("POST", "/v1/rewards/earn", EarnEndpoints::earn);
        s.route("POST", "/v1/rw/rewards/earn", EarnEndpoints::earnV2);
        s.route("POST", "/v1/rw/chargeCard/earn", EarnEndpoints::earnWithCard);
        s.route("POST", "/v1/rewards/earn/batch", EarnEndpoints::batch);
        s.route("POST", "/v1/rw/validate", EarnEndpoints::sendValidation);
        s.route("POST", "/v1/rewards/ratings", EarnEndpoints::ratings);
        s.route("GET", "/v1/rw/rewards/earn_later", EarnEndpoints::earnLater);

        s.route("GET", "/_stub/earn/customer", req -> req.state().customer(req.query("store"), req.query("phone")));
        s.route("POST", "/_stub/earn/flags", EarnEndpoints::setFlags);
    }

    static Object estimate(Request req) {
        Store store = store(req);
        double amount = amount(req.query("amount"));
        RewardPoints p = StubServer.GSON.fromJson("{}", RewardPoints.class);
        p.points = points(req.state(), store, amount);
        String token = req.header(SnappyRewardsRESTService.HEADDER_USER_TOKEN);
        if (token != null) p.tierStatusCode = loggedIn(req, store).tierStatusCode;
        return new RewardPoints[]{p};
    }

    static Object earn(Request req) {
        Store store = store(req);
        State st = req.state();
        JsonObject b = req.bodyJson();
        String phone = str(b, "telephone");
        State.Customer c;
        if (req.header(SnappyRewardsRESTService.HEADDER_USER_TOKEN) != null) {
            c = loggedIn(req, store);
        } else if (str(b, "qrCodeToken") != null) {
            c = st.customerById(str(b, "qrCodeToken"));
            if (c == null || !c.storeId.equals(store.getStoreId())) {
                throw ApiError.notFound(ERR_NO_ACCOUNT, "This QR code belongs to no rewards account at this store.");
            }
        } else if (phone == null) {
            throw ApiError.badRequest(ERR_BAD_REQUEST, "A telephone number is required.");
        } else if (str(b, "validationCode") != null) {
            if (!store.features.rewardsSkipValidation) MemberEndpoints.checkCode(req, phone, str(b, "validationCode"));
            c = st.customer(store.getStoreId(), phone);
            if (c == null) {
                c = openAccount(st, store, phone);
                if (store.features.guestRewardsRegistrationRequired) {
                    return Reply.json(StubServer.errorJson(404, State.ERR_UNKNOWN_CUSTOMER, "Please register to earn rewards."))
                            .status(404).header(SnappyRewardsRESTService.HEADDER_USER_TOKEN, st.customerToken(c));
                }
            }
        } else {
            c = st.customer(store.getStoreId(), phone);
            if (c == null) {
                if (!store.features.rewardsSkipValidation) MemberEndpoints.issueCode(req, phone);
                throw ApiError.notFound(ERR_NO_ACCOUNT, "No rewards account for " + phone + " yet.");
            }
        }
        return earn(st, store, c, b);
    }

    static Object earnV2(Request req) {
        Store store = store(req);
        JsonObject b = req.bodyJson();
        State.Customer c = req.state().customer(store.getStoreId(), str(b, "telephone"));
        if (c == null) throw ApiError.notFound(ERR_NO_ACCOUNT, "No rewards account for " + str(b, "telephone") + ".");
        return earn(req.state(), store, c, b);
    }

    static Object earnWithCard(Request req) {
        Store store = store(req);
        JsonObject b = req.bodyJson();
        String cardNo = str(b, "cardNo");
        for (State.Customer c : req.state().customers(store.getStoreId())) {
            if (cardNo != null && c.memberCards != null && c.memberCards.contains(cardNo)) return earn(req.state(), store, c, b);
            for (GiftCardREST card : c.giftCards) {
                if (cardNo != null && cardNo.equals(card.cardNo)) return earn(req.state(), store, c, b);
            }
        }
        throw ApiError.notFound(ERR_UNKNOWN_CARD, "Card " + cardNo + " belongs to no rewards account at this store.");
    }

    /** Each party by phone (an account is opened for a new one) or by its QR code (customerId). */
    static Object batch(Request req) {
        Store store = store(req);
        State st = req.state();
        JsonElement body = req.hasBody() ? JsonParser.parseString(req.body()) : new JsonArray();
        if (!body.isJsonArray()) throw ApiError.badRequest(ERR_BAD_REQUEST, "A list of earn requests is required.");
        List<State.Customer> parties = new ArrayList<State.Customer>();
        for (JsonElement e : body.getAsJsonArray()) {
            JsonObject b = e.getAsJsonObject();
            State.Customer c = str(b, "qrCodeToken") != null ? st.customerById(str(b, "qrCodeToken")) : st.customer(store.getStoreId(), str(b, "telephone"));
            if (c == null && str(b, "qrCodeToken") == null && str(b, "telephone") != null) c = openAccount(st, store, str(b, "telephone"));
            if (c == null || !c.storeId.equals(store.getStoreId())) {
                throw ApiError.notFound(ERR_NO_ACCOUNT, "A party of this bill has no rewards account at this store.");
            }
            amountOf(b);
            parties.add(c);
        }
        List<RewardsTransaction> out = new ArrayList<RewardsTransaction>();
        JsonArray items = body.getAsJsonArray();
        for (int i = 0; i < items.size(); i++) {
            out.add(earn(st, store, parties.get(i), items.get(i).getAsJsonObject()));
        }
        return out;
    }

    static Object sendValidation(Request req) {
        store(req);
        MemberEndpoints.issueCode(req, str(req.bodyJson(), "telephone"));
        return null;
    }

    /** Each answer must name a question of the store's survey and rate it 1 to 10. */
    static Object ratings(Request req) {
        Store store = store(req);
        State.Customer c = req.state().customerById(req.header("customerId"));
        if (c == null || !c.storeId.equals(store.getStoreId())) {
            throw ApiError.notFound(ERR_NO_ACCOUNT, "No rewards account " + req.header("customerId") + " at this store.");
        }
        StoreRatingRequest[] ratings = req.requireBody(StoreRatingRequest[].class);
        List<String> questions = new ArrayList<String>();
        StoreRating survey = store.getStoreRating();
        if (survey != null) {
            for (StoreRating.StoreRatingItem q : survey.getShortQuestions()) questions.add(q.code);
            for (StoreRating.StoreRatingItem q : survey.getLongQuestions()) questions.add(q.code);
        }
        for (StoreRatingRequest r : ratings) {
            if (!questions.contains(r.type) || r.point < 1 || r.point > 10) {
                throw ApiError.badRequest(ERR_BAD_REQUEST, "Rating " + r.type + " = " + r.point + " is not an answer to this store's survey.");
            }
        }
        java.util.Collections.addAll(c.ratings, ratings);
        return null;
    }

    /** A ticket with a claim link; the points are earned by whoever claims it. */
    static Object earnLater(Request req) {
        Store store = store(req);
        SnappyRewardsRESTService.RewardsEarnLaterResponse out = new SnappyRewardsRESTService.RewardsEarnLaterResponse();
        out.points = points(req.state(), store, amount(req.query("amount")));
        out.url = "https://app.example/app/rewards/claim/" + UUID.randomUUID();
        return out;
    }

    static Object setFlags(Request req) throws Exception {
        Store store = req.state().requireStore(req.query("store"));
        for (String name : req.queryParams().keySet()) {
            if (name.equals("store")) continue;
            if (name.equals("tips")) { // tip percents, comma-separated, none of them the default
                Field tips = Store.class.getDeclaredField("tips");
                tips.setAccessible(true);
                tips.set(store, StubServer.GSON.fromJson("[{amount:" + req.query(name).replace(",", "},{amount:") + "}]", Tip[].class));
                continue;
            }
            boolean value = Boolean.parseBoolean(req.query(name));
            Object holder = store.settings.rwSettings;
            Field f;
            try {
                f = holder.getClass().getField(name);
            } catch (NoSuchFieldException e) {
                holder = store.features;
                f = holder.getClass().getField(name);
            }
            f.setBoolean(holder, value);
        }
        return Boolean.TRUE;
    }

    // ------------------------------------------------------------------

    private static Store store(Request req) {
        return req.state().requireStore(req.requireSession().storeId);
    }

    /** The account of the access-token header (a member login of MemberEndpoints) at this store. */
    private static State.Customer loggedIn(Request req, Store store) {
        return MemberEndpoints.requireMember(req);
    }

    private static State.Customer openAccount(State st, Store store, String phone) {
        State.Customer c = new State.Customer();
        c.storeId = store.getStoreId();
        c.telephone = State.normalizePhone(phone);
        return st.addCustomer(c);
    }

    private static RewardsTransaction earn(State st, Store store, State.Customer c, JsonObject b) {
        double amount = amountOf(b);
        RewardsTransaction t = new RewardsTransaction();
        t.id = "T" + NEXT_ID.incrementAndGet();
        t.customerId = c.customerId;
        t.telephone = c.telephone;
        if ("CASHBACK".equals(str(b, "type"))) {
            t.creditEarned = Math.round(amount * 2) / 100.0;
        } else {
            t.pointsEarned = points(st, store, amount);
            c.points += t.pointsEarned;
            if (t.pointsEarned > 0) {
                st.record(store.getStoreId(), c.customerId, "POINTS_EARNED", quantityBased(store) ? 0 : amount, t.pointsEarned);
            }
        }
        return t;
    }

    private static int points(State st, Store store, double amount) {
        State.EarnRule rule = st.earnRule(store.getStoreId());
        return quantityBased(store) ? rule.points(0, (int) amount) : rule.points(amount, 0);
    }

    private static boolean quantityBased(Store store) {
        return store.settings != null && store.settings.rewardsSettings != null && store.settings.rewardsSettings.quantityBasedRewards;
    }

    private static double amountOf(JsonObject b) {
        return amount(str(b, "amount"));
    }

    private static double amount(String s) {
        double a;
        try {
            a = Double.parseDouble(s);
        } catch (NumberFormatException | NullPointerException e) {
            throw ApiError.badRequest(ERR_BAD_REQUEST, "An amount is required.");
        }
        if (a < 0 || Double.isNaN(a) || Double.isInfinite(a)) throw ApiError.badRequest(ERR_BAD_REQUEST, "The amount must not be negative.");
        return a;
    }

    private static String str(JsonObject b, String name) {
        JsonElement e = b.get(name);
        return e == null || e.isJsonNull() || e.getAsString().isEmpty() ? null : e.getAsString();
    }
}
