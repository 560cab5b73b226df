package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import io.snappy.common.model.RewardsItem;
import io.snappy.common.model.Store;
import io.snappy.snappyrewards.model.CouponREST;
import io.snappy.snappyrewards.model.CustomerStoreRewardsREST;
import io.snappy.snappyrewards.model.EarnPunchCardResponse;
import io.snappy.snappyrewards.model.PunchCardDefinitionREST;
import io.snappy.snappyrewards.model.PunchCardREST;
import io.snappy.snappyrewards.model.RedeemCouponRequest;
import io.snappy.snappyrewards.model.RedeemCouponResponse;
import io.snappy.snappyrewards.model.RedeemPunchCardRequest;
import io.snappy.snappyrewards.model.RedeemPunchCardResponse;
import io.snappy.snappyrewards.model.RedeemRequest;
import io.snappy.snappyrewards.model.RewardsTransaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Punch cards, redeeming (reward options, custom points, coupons, punch cards) and sending coupons,
 * on api.rewards.example (io.snappy.snappyrewards.service.SnappyRewardsRESTService). Every call needs
 * a staff session (Authorization); the store is the session's. A customer is named by a customer
 * login token in "access-token" (State.customerToken, or "member-" + customerId as the member logins issue;
 * this group's QR login issues the latter), by customerId, or by telephone. SMS codes: State.issueCode/useCode.
 *   GET  /v1/punchcard/definitions            -> PunchCardDefinitionREST[] (seed "punchCardDefinitions": storeId -> list)
 *   POST /v1/punchcard/earn                   access-token or {telephone, validationCode, amounts} -> EarnPunchCardResponse
 *   POST /v1/rw/punchcard/earn                {customerId, amounts} -> empty
 *   GET  /v1/rw/punchcard/customer/?customerId -> PunchCardREST[]
 *   POST /v1/punchcard/redeem                 access-token + RedeemPunchCardRequest -> RedeemPunchCardResponse
 *   POST /v1/rw/punchcard/redeem              {customerId, code} -> RedeemPunchCardResponse
 *   POST /v1/rewards/redeem/validate          {telephone} -> SMS code sent (404 USR_ERR_0006: no account)
 *   POST /v1/rw/qr/login                      {qrCodeToken = customerId} -> CustomerStoreRewardsREST + access-token
 *   GET  /v1/rw/coupon/customer/?customerId   -> CouponREST[]
 *   POST /v1/coupon/redeem                    access-token, or body customerId -> RedeemCouponResponse (coupon used up)
 *   POST /v1/rewards/redeem/commit            access-token + RedeemRequest -> RewardsTransaction
 *   POST /v1/rw/rewards/redeem                {customerId, code | amount} -> empty
 *   GET  /v1/rw/coupon/definitions            -> CouponREST[] (seed "couponDefinitions": storeId -> list)
 *   POST /v1/rw/coupon/send                   {couponCode, qty, telephone} -> empty (qty coupons added)
 *   GET  /_stub/redeem/customer?storeId&telephone    (tests) the account: points, coupons, punchCards
 *   GET  /_stub/redeem/code?storeId&telephone        (tests) the last SMS code sent
 */
public final class RedeemEndpoints {

    static final String ERR_REDEEM_NO_USER = "USR_ERR_0006";
    static final String ERR_BAD_CODE = "USR_ERR_0007";
    static final String ERR_NOT_ENOUGH_POINTS = "RDM_ERR_0001";
    static final String ERR_NO_OPTION = "RDM_ERR_0002";
    static final String ERR_NO_COUPON = "CPN_ERR_0001";
    static final String ERR_CARD_NOT_FULL = "PCD_ERR_0001";
    static final String ERR_NO_CARD = "PCD_ERR_0002";

    static final String TOKEN_PREFIX = "member-";

    private RedeemEndpoints() {
    }

    public static void register(StubServer s) {
        s.route("GET", "/v1/punchcard/definitions", RedeemEndpoints::punchCardDefinitions);
        s.route("POST", "/v1/punchcard/earn", RedeemEndpoints::earnPunchCard);
        s.route("POST", "/v1/rw/punchcard/earn", RedeemEndpoints::earnPunchCardById);
        s.route("GET", "/v1/rw/punchcard/customer/", req -> customerById(req, req.query("customerId")).punchCards);
        s.route("POST", "/v1/punchcard/redeem", req -> redeemPunchCard(req, tokenCustomer(req), req.requireBody(RedeemPunchCardRequest.class).code));
        s.route("POST", "/v1/rw/punchcard/redeem", req -> redeemPunchCard(req, customerById(req, str(req.bodyJson(), "customerId")), str(req.bodyJson(), "code")));
        s.route("POST", "/v1/rewards/redeem/validate", RedeemEndpoints::redeemSendValidation);
        s.route("POST", "/v1/rw/qr/login", RedeemEndpoints::qrLogin);
        s.route("GET", "/v1/rw/coupon/customer/", req -> customerById(req, req.query("customerId")).coupons);
        s.route("POST", "/v1/coupon/redeem", RedeemEndpoints::redeemCoupon);
        s.route("POST", "/v1/rewards/redeem/commit", req -> {
            RedeemRequest r = req.requireBody(RedeemRequest.class);
            return redeemPoints(req, tokenCustomer(req), r.rewardOptionId, r.amount);
        });
        s.route("POST", "/v1/rw/rewards/redeem", req -> {
            JsonObject b = req.bodyJson();
            String amount = str(b, "amount");
            redeemPoints(req, customerById(req, str(b, "customerId")), str(b, "code"), amount == null ? null : parseInt(amount));
            return null;
        });
        s.route("GET", "/v1/rw/coupon/definitions", req -> couponDefinitions(req.state(), storeId(req)));
        s.route("POST", "/v1/rw/coupon/send", RedeemEndpoints::sendCoupon);
        s.route("GET", "/_stub/redeem/customer", req -> req.state().customer(req.query("storeId"), req.query("telephone")));
        s.route("GET", "/_stub/redeem/code", req -> req.state().issuedCode(req.query("storeId"), req.query("telephone")));
    }

    // ------------------------------------------------------------------ punch cards

    static List<PunchCardDefinitionREST> punchCardDefinitions(Request req) {
        Map<String, List<PunchCardDefinitionREST>> all = req.state().seedSection("punchCardDefinitions",
                new TypeToken<Map<String, List<PunchCardDefinitionREST>>>() {}.getType());
        List<PunchCardDefinitionREST> list = all == null ? null : all.get(storeId(req));
        return list == null ? new ArrayList<PunchCardDefinitionREST>() : list;
    }

    /**
     * By access-token (a customer login token, or a scanned customer QR = customerId), else by
     * telephone: a known phone earns at once; an unknown one gets an SMS code (404), and with the
     * right code ("placeHolder" where the store skips validation) the account is opened and 404
     * USR_ERR_0035 answers with its token in access-token, for the registration screen.
     */
    static Object earnPunchCard(Request req) {
        State st = req.state();
        String storeId = storeId(req);
        JsonObject b = req.bodyJson();
        State.Customer c;
        if (req.header("access-token") != null) {
            c = tokenCustomer(req);
        } else {
            String phone = str(b, "telephone");
            if (phone == null || State.normalizePhone(phone).length() < 10) throw ApiError.badRequest("REQ_ERR_0003", "A telephone number is required.");
            c = st.customer(storeId, phone);
            if (c == null) {
                String code = str(b, "validationCode");
                if (code == null) {
                    st.issueCode(storeId, phone);
                    throw ApiError.notFound(State.ERR_UNKNOWN_CUSTOMER, "No rewards account for " + phone + ". A code was sent to it.");
                }
                boolean skip = st.requireStore(storeId).features.rewardsSkipValidation;
                if (!(skip && "placeHolder".equals(code)) && !st.useCode(storeId, phone, code)) {
                    throw ApiError.badRequest(ERR_BAD_CODE, "The validation code is not correct.");
                }
                State.Customer n = new State.Customer();
                n.storeId = storeId;
                n.telephone = State.normalizePhone(phone);
                n = st.addCustomer(n);
                return Reply.json(StubServer.errorJson(404, State.ERR_UNKNOWN_CUSTOMER, "Please register to collect punches."))
                        .status(404).header("access-token", st.customerToken(n));
            }
        }
        addPunches(req, c, b.getAsJsonObject("amounts"));
        EarnPunchCardResponse out = new EarnPunchCardResponse();
        out.customerId = c.customerId;
        out.telephone = c.telephone;
        return out;
    }

    static Object earnPunchCardById(Request req) {
        JsonObject b = req.bodyJson();
        addPunches(req, customerById(req, str(b, "customerId")), b.getAsJsonObject("amounts"));
        return null;
    }

    /** Adds the punches to the customer's card of each definition code (a card is made when missing). */
    static void addPunches(Request req, State.Customer c, JsonObject amounts) {
        if (amounts == null || amounts.size() == 0) throw ApiError.badRequest("REQ_ERR_0004", "No punches to add.");
        List<PunchCardDefinitionREST> defs = punchCardDefinitions(req);
        for (Map.Entry<String, JsonElement> e : amounts.entrySet()) {
            int n = e.getValue().getAsInt();
            if (n <= 0) throw ApiError.badRequest("REQ_ERR_0004", "The number of punches must be positive.");
            PunchCardDefinitionREST def = null;
            for (PunchCardDefinitionREST d : defs) {
                if (d.code.equals(e.getKey())) def = d;
            }
            if (def == null) throw ApiError.notFound(ERR_NO_CARD, "No punch card " + e.getKey() + " at this store.");
            PunchCardREST card = card(c, def.code);
            if (card == null) {
                card = StubServer.GSON.fromJson("{}", PunchCardREST.class);
                card.uuid = "pc-" + UUID.randomUUID();
                card.definitionCode = def.code;
                card.storeId = c.storeId;
                card.name = def.getName();
                card.redeemCount = def.redeemCount;
                c.punchCards.add(card);
            }
            card.earned += n;
            req.state().record(c.storeId, c.customerId, "PUNCH_EARNED", 0, n);
        }
    }

    /** A full card (earned >= redeemCount) is redeemed once and starts again with what is left over. */
    static RedeemPunchCardResponse redeemPunchCard(Request req, State.Customer c, String code) {
        PunchCardREST card = card(c, code);
        if (card == null) throw ApiError.notFound(ERR_NO_CARD, "This customer has no such punch card.");
        if (card.earned < card.redeemCount) {
            throw ApiError.badRequest(ERR_CARD_NOT_FULL, "This punch card has " + card.earned + " of " + card.redeemCount + " punches.");
        }
        card.earned -= card.redeemCount;
        req.state().record(c.storeId, c.customerId, "PUNCH_REDEEMED", 0, 1);
        RedeemPunchCardResponse out = new RedeemPunchCardResponse();
        out.card = card;
        out.customerId = c.customerId;
        out.transactionId = "t-" + UUID.randomUUID();
        return out;
    }

    /** The card of a definition code or card uuid. */
    static PunchCardREST card(State.Customer c, String code) {
        for (PunchCardREST p : c.punchCards) {
            if (p.definitionCode.equals(code) || p.uuid.equals(code)) return p;
        }
        return null;
    }

    // ------------------------------------------------------------------ customer identification

    static Object redeemSendValidation(Request req) {
        String phone = str(req.bodyJson(), "telephone");
        String storeId = storeId(req);
        if (req.state().customer(storeId, phone) == null) {
            throw ApiError.notFound(ERR_REDEEM_NO_USER, "No rewards account for " + phone + " at this store.");
        }
        req.state().issueCode(storeId, phone);
        return Boolean.TRUE;
    }

    static Object qrLogin(Request req) {
        State.Customer c = customerById(req, str(req.bodyJson(), "qrCodeToken"));
        return Reply.json(rewardsOf(req.state(), c)).header("access-token", TOKEN_PREFIX + c.customerId);
    }

    /** The account as the app's CustomerStoreRewardsREST. */
    static CustomerStoreRewardsREST rewardsOf(State st, State.Customer c) {
        CustomerStoreRewardsREST r = StubServer.GSON.fromJson("{}", CustomerStoreRewardsREST.class);
        r.customerId = c.customerId;
        r.storeId = c.storeId;
        r.storeName = st.requireStore(c.storeId).getStoreName();
        r.points = c.points;
        r.balance = c.balance;
        r.tierString = c.tierStatusCode;
        r.membershipStatus = c.membershipStatus;
        r.isMember = c.membershipStatus == io.snappy.snappyrewards.model.RewardsUser.MemberStatus.YES;
        r.coupons = c.coupons;
        r.punchCards = c.punchCards;
        return r;
    }

    static State.Customer tokenCustomer(Request req) {
        String token = req.header("access-token");
        State.Customer c = req.state().customerByToken(token);
        if (c == null && token != null) {   // "member-" + customerId, or a scanned customer QR code (the customerId)
            c = req.state().customerById(token.startsWith(TOKEN_PREFIX) ? token.substring(TOKEN_PREFIX.length()) : token);
        }
        if (c == null || !c.storeId.equals(storeId(req))) {
            throw ApiError.unauthorized("USR_ERR_0031", "The customer is not logged in.");
        }
        return c;
    }

    static State.Customer customerById(Request req, String customerId) {
        State.Customer c = req.state().customerById(customerId);
        if (c == null || !c.storeId.equals(storeId(req))) {
            throw ApiError.notFound(State.ERR_UNKNOWN_CUSTOMER, "No rewards account " + customerId + " at this store.");
        }
        return c;
    }

    // ------------------------------------------------------------------ points, coupons

    /**
     * A reward option costs its redeemPoints (a variable-cash one the given points, worth cashValue
     * each); a custom amount costs that many points. Refused when the customer's points don't suffice.
     * POINTS_REDEEMED records the cash value (amount) and the points (count).
     */
    static RewardsTransaction redeemPoints(Request req, State.Customer c, String optionId, Integer amount) {
        int cost;
        double cash = 0;
        if (optionId != null) {
            RewardsItem option = null;
            for (RewardsItem i : req.state().requireStore(c.storeId).getStoreRewards()) {
                if (i.id.equals(optionId)) option = i;
            }
            if (option == null) throw ApiError.notFound(ERR_NO_OPTION, "No reward " + optionId + " at this store.");
            cost = option.redeemPoints;
            if (option.getOptionType() == RewardsItem.OPTION_TYPE.FIXED_CASH) cash = option.cashValue;
            if (option.getOptionType() == RewardsItem.OPTION_TYPE.VARIABLE_CASH) {   // cashValue per point
                if (amount == null || amount < Math.max(1, cost)) throw ApiError.badRequest("REQ_ERR_0005", "Please redeem at least " + Math.max(1, cost) + " points.");
                cost = amount;
                cash = amount * option.cashValue;
            }
        } else {
            if (amount == null || amount <= 0) throw ApiError.badRequest("REQ_ERR_0005", "The points to redeem must be positive.");
            cost = amount;
        }
        if (c.points < cost) {
            throw ApiError.badRequest(ERR_NOT_ENOUGH_POINTS, "Not enough points: " + c.points + " of " + cost + ".");
        }
        c.points -= cost;
        req.state().record(c.storeId, c.customerId, "POINTS_REDEEMED", cash, cost);
        RewardsTransaction t = new RewardsTransaction();
        t.id = "t-" + UUID.randomUUID();
        t.customerId = c.customerId;
        t.pointsRedeemed = cost;
        t.telephone = c.telephone;
        return t;
    }

    /** Uses up the customer's coupon of that uuid (or code); by access-token, else by the body's customerId. */
    static Object redeemCoupon(Request req) {
        RedeemCouponRequest r = req.requireBody(RedeemCouponRequest.class);
        State.Customer c = req.header("access-token") != null ? tokenCustomer(req) : customerById(req, r.customerId);
        CouponREST found = null;
        for (CouponREST cp : c.coupons) {
            if (r.couponUuid != null ? r.couponUuid.equals(cp.uuid) : cp.code.equals(r.couponCode)) found = cp;
        }
        if (found == null) throw ApiError.notFound(ERR_NO_COUPON, "This coupon is not available (already used?).");
        c.coupons.remove(found);
        req.state().record(c.storeId, c.customerId, "COUPON_REDEEMED", 0, 1);
        RedeemCouponResponse out = new RedeemCouponResponse();
        out.itemCode = found.code;
        out.itemName = found.name;
        out.transactionId = "t-" + UUID.randomUUID();
        out.telephone = c.telephone;
        return out;
    }

    static List<CouponREST> couponDefinitions(State st, String storeId) {
        Map<String, List<CouponREST>> all = st.seedSection("couponDefinitions",
                new TypeToken<Map<String, List<CouponREST>>>() {}.getType());
        List<CouponREST> list = all == null ? null : all.get(storeId);
        return list == null ? new ArrayList<CouponREST>() : list;
    }

    /** Adds qty coupons of the definition to the phone's account, each with its own uuid. */
    static Object sendCoupon(Request req) {
        JsonObject b = req.bodyJson();
        String storeId = storeId(req);
        int qty = parseInt(str(b, "qty"));
        if (qty < 1 || qty > 99) throw ApiError.badRequest("REQ_ERR_0006", "The quantity must be 1 to 99.");
        CouponREST def = null;
        for (CouponREST d : couponDefinitions(req.state(), storeId)) {
            if (d.code.equals(str(b, "couponCode"))) def = d;
        }
        if (def == null) throw ApiError.notFound(ERR_NO_COUPON, "No coupon " + str(b, "couponCode") + " at this store.");
        State.Customer c = req.state().requireCustomer(storeId, str(b, "telephone"));
        for (int i = 0; i < qty; i++) {
            CouponREST cp = StubServer.GSON.fromJson(StubServer.GSON.toJson(def), CouponREST.class);
            cp.uuid = "cp-" + UUID.randomUUID();
            c.coupons.add(cp);
        }
        req.state().record(storeId, c.customerId, "COUPON_SENT", 0, qty);
        return null;
    }

    // ------------------------------------------------------------------

    static String storeId(Request req) {
        return req.requireSession().storeId;
    }

    static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() || "null".equals(e.getAsString()) ? null : e.getAsString();
    }

    static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException | NullPointerException e) {
            throw ApiError.badRequest("REQ_ERR_0007", "Not a whole number: " + s);
        }
    }
}
