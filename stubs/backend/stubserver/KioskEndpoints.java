package stubserver;

import com.google.gson.JsonObject;

import io.snappy.snappyrewards.model.CustomerApproveMembershipPayRequest;
import io.snappy.snappyrewards.model.CustomerCenterREST;
import io.snappy.snappyrewards.model.CustomerPurchaseRequest;
import io.snappy.snappyrewards.model.DepositCustomizationResponse;
import io.snappy.snappyrewards.model.DepositRequest;
import io.snappy.snappyrewards.model.GiftCardREST;
import io.snappy.snappyrewards.model.GiftcardSelfcareCustomization;
import io.snappy.snappyrewards.model.MembershipPendingPay;
import io.snappy.snappyrewards.model.MobileValidationCodeRequest;
import io.snappy.snappyrewards.model.OperatorCancelMembershipPayRequest;
import io.snappy.snappyrewards.model.OperatorStartMembershipPayRequest;
import io.snappy.snappyrewards.model.RWCheckedInUser;
import io.snappy.snappyrewards.model.RewardsCheckinResponse;
import io.snappy.snappyrewards.model.RewardsPaymentTransactionResponse;
import io.snappy.snappyrewards.model.RewardsUser;
import io.snappy.snappyrewards.model.StoreCheckedInUser;
import io.snappy.snappyrewards.service.SnappyRewardsRESTService;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * Customer kiosk and operator dashboard (SnappyRewardsRESTService, staff session in Authorization,
 * api.rewards.example). A check-in is a StoreCheckedInUser of type CHECK_IN kept in the customer's
 * checkIns until check-out; a customer's request (DEPOSIT, GIFT_CARD, PAY_FEE) waits there for the
 * operator; a two-tablet payment is the check-in's pendingPayment (amounts in cents; WAITING_FOR_PAYMENT,
 * then APPROVED or CANCELLED).
 *   POST   /v1/rw/customer/checkin?telephone | /v1/rw/customer/qr_checkin?qr=customerId -> RewardsCheckinResponse
 *   GET    /v1/rw/customer/checkin -> StoreCheckedInUser[];  GET .../checkin/{customerId}?includeData -> RWCheckedInUser
 *   DELETE /v1/rw/customer/checkin?customerId -> true
 *   GET    /v1/rw/giftcard/customization (seed "giftcardCustomization"), /v1/rw/membership/deposit_customization
 *   POST   /v1/rw/giftcard/customer_purchase, /v1/rw/membership/customer_deposit (CustomerPurchaseRequest)
 *   POST   /v1/rw/membership/customer_pay_membership_fee {telephone} -> StoreCheckedInUser
 *   POST   /v1/rw/membership/operator_accept_membership_fee | operator_reject_membership_fee | /v1/rw/complete_purchase_request {id}
 *   POST   /v1/rw/membership/operator_start_pay | operator_cancel_pay | customer_approve_pay
 *   POST   /v1/giftcard/validate {telephone}, /v1/giftcard/login {telephone, validationCode} (-> access-token header)
 *   POST   /v1/rw/giftcard/purchase (access-token, or telephone/sendToEmail + checkedInUserId) -> GiftCardREST
 *   POST   /v1/rw/membership/deposit (DepositRequest, operator) -> RewardsPaymentTransactionResponse
 *   POST   /v1/rw/operator/validate (MobileValidationCodeRequest) -> {code}
 *   GET    /_stub/kiosk/customer?storeId&telephone -> the stand-in's Customer (tests)
 */
public final class KioskEndpoints {

    static final String ERR_NOT_CHECKED_IN = "RW_ERR_0101";
    static final String ERR_AMOUNT = "RW_ERR_0102";
    static final String ERR_REQUEST = "RW_ERR_0103";
    static final String ERR_CODE = "RW_ERR_0104";
    static final String ERR_BALANCE = "RW_ERR_0105";

    private static final Random RANDOM = new Random();

    private KioskEndpoints() {
    }

    public static void register(StubServer s) {
        s.route("POST", "/v1/rw/customer/checkin", KioskEndpoints::checkIn);
        s.route("POST", "/v1/rw/customer/qr_checkin", KioskEndpoints::checkInQR);
        s.route("GET", "/v1/rw/customer/checkin", KioskEndpoints::checkedInList);
        s.route("GET", "/v1/rw/customer/checkin/([^/]+)", KioskEndpoints::checkedInOne);
        s.route("DELETE", "/v1/rw/customer/checkin", KioskEndpoints::checkOut);
        s.route("GET", "/v1/rw/giftcard/customization", KioskEndpoints::giftcardCustomization);
        s.route("GET", "/v1/rw/membership/deposit_customization", KioskEndpoints::depositCustomization);
        s.route("POST", "/v1/rw/giftcard/customer_purchase", req -> customerRequest(req, StoreCheckedInUser.TYPE.GIFT_CARD));
        s.route("POST", "/v1/rw/membership/customer_deposit", req -> customerRequest(req, StoreCheckedInUser.TYPE.DEPOSIT));
        s.route("POST", "/v1/rw/membership/customer_pay_membership_fee", KioskEndpoints::feeRequest);
        s.route("POST", "/v1/rw/membership/operator_accept_membership_fee", req -> closeRequest(req, true));
        s.route("POST", "/v1/rw/membership/operator_reject_membership_fee", req -> closeRequest(req, false));
        s.route("POST", "/v1/rw/complete_purchase_request", req -> closeRequest(req, false));
        s.route("POST", "/v1/rw/membership/operator_start_pay", KioskEndpoints::startPay);
        s.route("POST", "/v1/rw/membership/operator_cancel_pay", KioskEndpoints::cancelPay);
        s.route("POST", "/v1/rw/membership/customer_approve_pay", KioskEndpoints::approvePay);
        s.route("POST", "/v1/giftcard/validate", KioskEndpoints::giftCardSendCode);
        s.route("POST", "/v1/giftcard/login", KioskEndpoints::giftCardLogin);
        s.route("POST", "/v1/rw/giftcard/purchase", KioskEndpoints::giftCardPurchase);
        s.route("POST", "/v1/rw/membership/deposit", KioskEndpoints::operatorDeposit);
        s.route("POST", "/v1/rw/operator/validate", KioskEndpoints::operatorValidate);
        s.route("GET", "/_stub/kiosk/customer", req -> req.state().customer(req.query("storeId"), req.query("telephone")));
    }

    // ------------------------------------------------------------------ check in / out

    /** Checks a phone in (a new phone gets an account: isNew); checking in again keeps the one check-in. */
    static Object checkIn(Request req) {
        State.Session session = req.requireSession();
        String phone = State.normalizePhone(req.query("telephone"));
        if (phone == null || phone.length() < 10) throw ApiError.badRequest(ERR_REQUEST, "Please enter a valid mobile number.");
        State st = req.state();
        State.Customer c = st.customer(session.storeId, phone);
        boolean isNew = c == null;
        if (isNew) {
            c = new State.Customer();
            c.storeId = session.storeId;
            c.telephone = phone;
            st.addCustomer(c);
        }
        return checkInAnswer(c, isNew);
    }

    /** The customer QR holds the customer id. */
    static Object checkInQR(Request req) {
        State.Session session = req.requireSession();
        State.Customer c = req.state().customerById(req.query("qr"));
        if (c == null || !c.storeId.equals(session.storeId)) throw ApiError.notFound(State.ERR_UNKNOWN_CUSTOMER, "Unknown QR code.");
        return checkInAnswer(c, false);
    }

    static RewardsCheckinResponse checkInAnswer(State.Customer c, boolean isNew) {
        if (entry(c, StoreCheckedInUser.TYPE.CHECK_IN) == null) c.checkIns.add(newEntry(c, StoreCheckedInUser.TYPE.CHECK_IN));
        RewardsCheckinResponse r = StubServer.GSON.fromJson("{}", RewardsCheckinResponse.class);
        r.customerId = c.customerId;
        r.name = c.name;
        r.telephone = c.telephone;
        r.points = c.points;
        r.balance = c.balance;
        r.isNew = isNew;
        for (io.snappy.snappyrewards.model.PunchCardREST p : c.punchCards) r.punchCardCount += p.earned;
        return r;
    }

    /** Every check-in and waiting request of the store, oldest first. */
    static Object checkedInList(Request req) {
        State.Session session = req.requireSession();
        List<StoreCheckedInUser> out = new ArrayList<StoreCheckedInUser>();
        for (State.Customer c : req.state().customers(session.storeId)) out.addAll(c.checkIns);
        out.sort((a, b) -> Long.compare(a.createTime, b.createTime));
        return out;
    }

    static Object checkedInOne(Request req) {
        State.Customer c = checkedIn(req, req.group(1));
        RWCheckedInUser r = StubServer.GSON.fromJson("{}", RWCheckedInUser.class);
        r.user = entry(c, StoreCheckedInUser.TYPE.CHECK_IN);
        if ("true".equals(req.query("includeData"))) r.data = details(c);
        return r;
    }

    static Object checkOut(Request req) {
        State.Customer c = checkedIn(req, req.query("customerId"));
        c.checkIns.remove(entry(c, StoreCheckedInUser.TYPE.CHECK_IN));
        return Boolean.TRUE;
    }

    // ------------------------------------------------------------------ customer requests

    static Object giftcardCustomization(Request req) {
        State.Session session = req.requireSession();
        Map<String, GiftcardSelfcareCustomization> all = req.state().seedSection("giftcardCustomization",
                new TypeToken<Map<String, GiftcardSelfcareCustomization>>() {}.getType());
        GiftcardSelfcareCustomization g = all == null ? null : all.get(session.storeId);
        if (g == null || !req.state().requireStore(session.storeId).features.guestGiftcardSupported) {
            throw ApiError.notFound(ERR_REQUEST, "Gift cards are not sold at this store.");
        }
        g.storeId = session.storeId;
        return g;
    }

    static Object depositCustomization(Request req) {
        State.Session session = req.requireSession();
        DepositCustomizationResponse r = new DepositCustomizationResponse();
        r.presetAmountsInCents = req.state().requireStore(session.storeId).settings.membershipSettings.presetAmountsInCents;
        r.bonuses = new ArrayList<>();
        return r;
    }

    /** A checked-in customer asks for a gift card or a top-up; the request waits for the operator. */
    static Object customerRequest(Request req, StoreCheckedInUser.TYPE type) {
        State.Session session = req.requireSession();
        CustomerPurchaseRequest body = req.requireBody(CustomerPurchaseRequest.class);
        State.Customer c = req.state().customer(session.storeId, body.telephone);
        if (c == null || entry(c, StoreCheckedInUser.TYPE.CHECK_IN) == null) throw ApiError.notFound(ERR_NOT_CHECKED_IN, "Please check in first.");
        if (body.amountInCents <= 0) throw ApiError.badRequest(ERR_AMOUNT, "Please enter an amount.");
        if (type == StoreCheckedInUser.TYPE.GIFT_CARD) {
            GiftcardSelfcareCustomization g = (GiftcardSelfcareCustomization) giftcardCustomization(req);
            if (body.amountInCents < g.minAmount * 100 || body.amountInCents > g.maxAmount * 100) {
                throw ApiError.badRequest(ERR_AMOUNT, "The amount must be between " + g.minAmount + " and " + g.maxAmount + ".");
            }
        }
        StoreCheckedInUser e = newEntry(c, type);
        e.data = body;
        c.checkIns.add(e);
        return null;
    }

    static Object feeRequest(Request req) {
        State.Session session = req.requireSession();
        State.Customer c = req.state().customer(session.storeId, req.bodyJson().has("telephone") ? req.bodyJson().get("telephone").getAsString() : null);
        if (c == null || entry(c, StoreCheckedInUser.TYPE.CHECK_IN) == null) throw ApiError.notFound(ERR_NOT_CHECKED_IN, "Please check in first.");
        if (c.membershipStatus == RewardsUser.MemberStatus.YES) throw ApiError.badRequest(ERR_REQUEST, "You are already a member.");
        StoreCheckedInUser e = newEntry(c, StoreCheckedInUser.TYPE.PAY_FEE);
        e.data = req.requireBody(CustomerPurchaseRequest.class);
        c.checkIns.add(e);
        return e;
    }

    /** Approve (fee: the customer becomes a member) or reject/complete: the request leaves the list. */
    static Object closeRequest(Request req, boolean approveFee) {
        State.Session session = req.requireSession();
        String id = req.bodyJson().has("id") ? req.bodyJson().get("id").getAsString() : null;
        for (State.Customer c : req.state().customers(session.storeId)) {
            for (StoreCheckedInUser e : c.checkIns) {
                if (e.id.equals(id) && e.type != StoreCheckedInUser.TYPE.CHECK_IN) {
                    if (approveFee && e.type == StoreCheckedInUser.TYPE.PAY_FEE) c.membershipStatus = RewardsUser.MemberStatus.YES;
                    c.checkIns.remove(e);
                    return null;
                }
            }
        }
        throw ApiError.notFound(ERR_REQUEST, "This request is no longer waiting.");
    }

    // ------------------------------------------------------------------ two-tablet payment

    static Object startPay(Request req) {
        OperatorStartMembershipPayRequest body = req.requireBody(OperatorStartMembershipPayRequest.class);
        State.Customer c = checkedIn(req, body.customerId);
        if (body.amount <= 0) throw ApiError.badRequest(ERR_AMOUNT, "Please enter an amount.");
        if (c.membershipStatus != RewardsUser.MemberStatus.YES) throw ApiError.badRequest(ERR_REQUEST, "This customer is not a member.");
        MembershipPendingPay p = StubServer.GSON.fromJson("{}", MembershipPendingPay.class);
        p.amount = body.amount;
        p.status = "WAITING_FOR_PAYMENT";
        entry(c, StoreCheckedInUser.TYPE.CHECK_IN).pendingPayment = p;
        return null;
    }

    static Object cancelPay(Request req) {
        OperatorCancelMembershipPayRequest body = req.requireBody(OperatorCancelMembershipPayRequest.class);
        StoreCheckedInUser e = entry(checkedIn(req, body.customerId), StoreCheckedInUser.TYPE.CHECK_IN);
        if (e.pendingPayment == null || !"WAITING_FOR_PAYMENT".equals(e.pendingPayment.status)) {
            throw ApiError.notFound(ERR_REQUEST, "No payment is waiting.");
        }
        e.pendingPayment.status = "CANCELLED";
        return null;
    }

    /** Pays the waiting amount plus tip (cents) from the balance; the payment stays, APPROVED, with its tip. */
    static Object approvePay(Request req) {
        CustomerApproveMembershipPayRequest body = req.requireBody(CustomerApproveMembershipPayRequest.class);
        State.Customer c = checkedIn(req, body.customerId);
        StoreCheckedInUser e = entry(c, StoreCheckedInUser.TYPE.CHECK_IN);
        if (e.pendingPayment == null || !"WAITING_FOR_PAYMENT".equals(e.pendingPayment.status)) {
            throw ApiError.notFound(ERR_REQUEST, "No payment is waiting.");
        }
        double amount = e.pendingPayment.amount / 100.0;
        double tip = Math.max(0, body.tip) / 100.0;
        if (c.balance + 1e-9 < amount + tip) throw ApiError.badRequest(ERR_BALANCE, "The balance is not enough.");
        c.balance -= amount + tip;
        req.state().record(c.storeId, c.customerId, "DEPOSIT_SPENT", amount, 1);
        if (tip > 0) req.state().record(c.storeId, c.customerId, "TIP", tip, 1);
        e.pendingPayment.tip = Math.max(0, body.tip);
        e.pendingPayment.status = "APPROVED";
        return null;
    }

    // ------------------------------------------------------------------ gift cards, deposit, codes

    static Object giftCardSendCode(Request req) {
        State.Session session = req.requireSession();
        String phone = State.normalizePhone(req.bodyJson().has("telephone") ? req.bodyJson().get("telephone").getAsString() : null);
        if (phone == null || phone.length() < 10) throw ApiError.badRequest(ERR_REQUEST, "Please enter a valid mobile number.");
        State.Customer c = req.state().customer(session.storeId, phone);
        if (c == null) {
            c = new State.Customer();
            c.storeId = session.storeId;
            c.telephone = phone;
            req.state().addCustomer(c);
        }
        c.giftCardCode = String.format("%06d", RANDOM.nextInt(1000000));
        return Boolean.TRUE;
    }

    static Object giftCardLogin(Request req) {
        State.Session session = req.requireSession();
        JsonObject b = req.bodyJson();
        State.Customer c = req.state().customer(session.storeId, b.has("telephone") ? b.get("telephone").getAsString() : null);
        String code = b.has("validationCode") ? b.get("validationCode").getAsString() : null;
        if (c == null || c.giftCardCode == null || !c.giftCardCode.equals(code)) throw ApiError.badRequest(ERR_CODE, "The validation code is wrong.");
        c.giftCardCode = null;
        c.giftCardToken = "gct-" + UUID.randomUUID();
        return Reply.json(Boolean.TRUE).header(SnappyRewardsRESTService.HEADDER_USER_TOKEN, c.giftCardToken);
    }

    /**
     * The buyer is the customer of the access-token (kiosk sale) or, from the operator, the one of
     * checkedInUserId (the request's id; the app completes the request afterwards) or the phone.
     */
    static Object giftCardPurchase(Request req) {
        State.Session session = req.requireSession();
        State st = req.state();
        JsonObject b = req.bodyJson();
        double amount = b.has("amount") ? Double.parseDouble(b.get("amount").getAsString()) : 0;
        if (amount <= 0) throw ApiError.badRequest(ERR_AMOUNT, "Please enter an amount.");
        String token = req.header(SnappyRewardsRESTService.HEADDER_USER_TOKEN);
        State.Customer buyer = null;
        if (token != null) {
            for (State.Customer c : st.customers(session.storeId)) if (token.equals(c.giftCardToken)) buyer = c;
            if (buyer == null) throw ApiError.unauthorized(ERR_CODE, "Please verify the phone number again.");
        } else {
            String id = b.has("checkedInUserId") ? b.get("checkedInUserId").getAsString() : null;
            for (State.Customer c : st.customers(session.storeId)) {
                for (StoreCheckedInUser e : c.checkIns) if (e.id.equals(id)) buyer = c;
            }
            if (buyer == null && b.has("telephone")) buyer = st.customer(session.storeId, b.get("telephone").getAsString());
            if (buyer == null) throw ApiError.notFound(State.ERR_UNKNOWN_CUSTOMER, "No customer for this gift card.");
        }
        GiftCardREST card = new GiftCardREST();
        card.cardNo = "GC" + (2000 + st.events.size() + RANDOM.nextInt(1000) * 1000);
        card.physicalCardNo = b.has("physicalCardNo") ? b.get("physicalCardNo").getAsString() : null;
        card.amount = amount;
        card.status = GiftCardREST.TRANSACTION_STATUS.APPROVED;
        buyer.giftCards.add(card);
        st.record(session.storeId, buyer.customerId, "GIFTCARD_PURCHASED", amount, 1);
        return card;
    }

    /** Operator top-up of the phone's balance (a request's checkedInUserId is completed by the app afterwards). */
    static Object operatorDeposit(Request req) {
        State.Session session = req.requireSession();
        DepositRequest body = req.requireBody(DepositRequest.class);
        State.Customer c = req.state().customer(session.storeId, body.telephone);
        if (c == null) throw ApiError.notFound(State.ERR_UNKNOWN_CUSTOMER, "No account for " + body.telephone + ".");
        if (body.depositAmount <= 0) throw ApiError.badRequest(ERR_AMOUNT, "Please enter an amount.");
        c.balance += body.depositAmount;
        req.state().record(session.storeId, c.customerId, "DEPOSIT", body.depositAmount, 1);
        RewardsPaymentTransactionResponse r = StubServer.GSON.fromJson("{}", RewardsPaymentTransactionResponse.class);
        r.balance = c.balance;
        return r;
    }

    /** A code for the operator to read out to the customer (kept as the customer's operatorCode). */
    static Object operatorValidate(Request req) {
        State.Session session = req.requireSession();
        MobileValidationCodeRequest body = req.requireBody(MobileValidationCodeRequest.class);
        State.Customer c = req.state().requireCustomer(session.storeId, body.telephone);
        c.operatorCode = String.format("%06d", RANDOM.nextInt(1000000));
        JsonObject r = new JsonObject();
        r.addProperty("code", c.operatorCode);
        return r;
    }

    // ------------------------------------------------------------------ helpers

    static StoreCheckedInUser entry(State.Customer c, StoreCheckedInUser.TYPE type) {
        for (StoreCheckedInUser e : c.checkIns) if (e.type == type) return e;
        return null;
    }

    static StoreCheckedInUser newEntry(State.Customer c, StoreCheckedInUser.TYPE type) {
        StoreCheckedInUser e = StubServer.GSON.fromJson("{}", StoreCheckedInUser.class);
        e.id = "K" + UUID.randomUUID().toString().substring(0, 8);
        e.type = type;
        e.customerId = c.customerId;
        e.telephone = c.telephone;
        e.firstName = c.name;
        e.storeId = c.storeId;
        e.createTime = System.currentTimeMillis();
        return e;
    }

    /** The customer of the session's store checked in under that id, or 404. */
    static State.Customer checkedIn(Request req, String customerId) {
        State.Session session = req.requireSession();
        State.Customer c = req.state().customerById(customerId);
        if (c == null || !c.storeId.equals(session.storeId) || entry(c, StoreCheckedInUser.TYPE.CHECK_IN) == null) {
            throw ApiError.notFound(ERR_NOT_CHECKED_IN, "This customer is not checked in.");
        }
        return c;
    }

    static CustomerCenterREST details(State.Customer c) {
        CustomerCenterREST d = new CustomerCenterREST();
        d.customerId = c.customerId;
        d.name = c.name;
        d.telephone = c.telephone;
        d.points = c.points;
        d.balance = c.balance;
        d.hasRewards = true;
        d.hasMembershipDeposit = c.membershipStatus == RewardsUser.MemberStatus.YES;
        d.membershipStatus = c.membershipStatus;
        d.coupons = c.coupons;
        d.punchCards = c.punchCards;
        return d;
    }
}
