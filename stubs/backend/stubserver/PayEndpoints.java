package stubserver;

import com.google.gson.JsonObject;

import io.snappy.snappyrewards.model.CustomerCenterREST;
import io.snappy.snappyrewards.model.GiftCardREST;
import io.snappy.snappyrewards.model.MembershipGiftCardPayData;
import io.snappy.snappyrewards.model.MembershipGiftCardPayRequest;
import io.snappy.snappyrewards.model.MembershipGiftCardPayResponse;
import io.snappy.snappyrewards.model.MembershipPayRequest;
import io.snappy.snappyrewards.model.MembershipPayResponse;
import io.snappy.snappyrewards.model.MembershipTransaction;
import io.snappy.snappyrewards.model.StoreChargeCardPayRequest;
import io.snappy.snappyrewards.model.StoreChargeCardPayResponse;
import io.snappy.snappyrewards.model.StoreChargeCardREST;

import java.util.UUID;

/**
 * Paying a bill on api.rewards.example: from the membership balance, with charge cards, with a
 * gift card. Money is in dollars except where the app's model says cents (charge-card balances,
 * gift-card pay amounts).
 *   POST   /v1/rw/membership/pay       access-token, MembershipPayRequest -> MembershipPayResponse
 *   POST   /v1/rw/giftcard/redeem      access-token, {code} -> {code} (the card's balance moves to the member's)
 *   POST   /v1/rw/mobile/login         MobileLoginRequest (code from /v1/rw/validate) -> CustomerCenterREST + access-token
 *   POST   /v1/rw/chargecard/pay       access-token, StoreChargeCardPayRequest -> StoreChargeCardPayResponse
 *   DELETE /v1/rw/chargecard/{cardNo}  access-token -> true (only an empty card)
 *   POST   /v1/rw/giftcard/payment     MembershipGiftCardPayRequest (amount in cents) -> MembershipGiftCardPayResponse
 * A balance below the amount pays what it holds (the rest stays unpaid).
 */
public final class PayEndpoints {

    private PayEndpoints() {
    }

    public static void register(StubServer s) {
        s.route("POST", "/v1/rw/membership/pay", PayEndpoints::membershipPay);
        s.route("POST", "/v1/rw/giftcard/redeem", PayEndpoints::redeemGiftCard);
        s.route("POST", "/v1/rw/mobile/login", PayEndpoints::loginByMobile);
        s.route("POST", "/v1/rw/chargecard/pay", PayEndpoints::chargeCardPay);
        s.route("DELETE", "/v1/rw/chargecard/([^/]+)", PayEndpoints::chargeCardDelete);
        s.route("POST", "/v1/rw/giftcard/payment", PayEndpoints::giftCardPay);
    }

    /** A model without a no-arg constructor (a Parcelable), made as Gson makes it from "{}". */
    static <T> T make(Class<T> type) {
        return StubServer.GSON.fromJson("{}", type);
    }

    static double cents(double dollars) {
        return Math.round(dollars * 100) / 100.0;
    }

    /** Pays bill + tip from the balance, or what the balance holds. */
    static Object membershipPay(Request req) {
        State.Customer c = MemberEndpoints.requireMember(req);
        MembershipPayRequest r = req.requireBody(MembershipPayRequest.class);
        double due = cents(r.billAmount + r.tipAmount);
        if (due <= 0) throw ApiError.badRequest("PAY_ERR_0001", "Nothing to pay.");
        if (c.balance <= 0) throw ApiError.badRequest("PAY_ERR_0002", "The membership balance is empty.");
        double paid = Math.min(due, cents(c.balance));
        c.balance = cents(c.balance - paid);
        MembershipTransaction t = MemberEndpoints.transaction(c);
        t.spending = r.billAmount + r.tipAmount;
        t.tips = r.tipAmount;
        t.paidAmount = paid;
        t.status = MembershipTransaction.TRANSACTION_STATUS.APPROVED;
        req.state().record(c.storeId, c.customerId, "DEPOSIT_SPENT", paid, 1);
        if (r.tipAmount > 0) req.state().record(c.storeId, c.customerId, "TIP", r.tipAmount, 1);
        MembershipPayResponse out = new MembershipPayResponse();
        out.transaction = t;
        out.status = c.membershipStatus;
        out.balance = c.balance;
        out.tierStatusName = c.tierStatusCode;
        return out;
    }

    /** Tops the member's balance up with a gift card of the store (the card is used up). */
    static Object redeemGiftCard(Request req) {
        State.Customer c = MemberEndpoints.requireMember(req);
        String code = MemberEndpoints.str(req.bodyJson(), "code");
        GiftCardREST g = MemberEndpoints.giftCard(req.state(), c.storeId, code);
        if (g == null || g.isChargeCard) throw ApiError.notFound(MemberEndpoints.ERR_GIFTCARD, "Gift card " + code + " not found.");
        if (g.status != GiftCardREST.TRANSACTION_STATUS.APPROVED || g.amount <= 0) {
            throw ApiError.badRequest("GFT_ERR_0002", "This gift card has no balance left.");
        }
        c.balance = cents(c.balance + g.amount);
        req.state().record(c.storeId, c.customerId, "GIFTCARD_REDEEMED", g.amount, 1);
        g.status = GiftCardREST.TRANSACTION_STATUS.CLAIMED;
        JsonObject out = new JsonObject();
        out.addProperty("code", code);
        return out;
    }

    /** Checks the code texted by /v1/rw/validate and answers the customer with the charge cards. */
    static Object loginByMobile(Request req) {
        JsonObject b = req.bodyJson();
        String telephone = MemberEndpoints.str(b, "telephone");
        MemberEndpoints.checkCode(req, telephone, MemberEndpoints.str(b, "validationCode"));
        State.Customer c = req.state().customer(MemberEndpoints.storeOf(req), telephone);
        if (c == null) throw ApiError.notFound(State.ERR_UNKNOWN_CUSTOMER, "No customer found.");
        CustomerCenterREST out = (CustomerCenterREST) MemberEndpoints.customerDetails(c, req.state());
        return Reply.json(out).header(MemberEndpoints.SnappyHeader.TOKEN, req.state().customerToken(c));
    }

    static StoreChargeCardREST chargeCard(GiftCardREST g) {
        StoreChargeCardREST out = make(StoreChargeCardREST.class);
        out.code = g.cardNo;
        out.name = g.cardNo;
        out.balance = Math.round(g.amount * 100);  // cents
        return out;
    }

    static GiftCardREST ownChargeCard(State.Customer c, String cardNo) {
        for (GiftCardREST g : c.giftCards) {
            if (g.isChargeCard && g.cardNo.equals(cardNo)) return g;
        }
        throw ApiError.notFound("PAY_ERR_0003", "Charge card " + cardNo + " not found.");
    }

    /** Charges paymentAmount to one card; with allowPartialPay a smaller balance pays what it holds. */
    static Object chargeCardPay(Request req) {
        State.Customer c = MemberEndpoints.requireMember(req);
        StoreChargeCardPayRequest r = req.requireBody(StoreChargeCardPayRequest.class);
        GiftCardREST g = ownChargeCard(c, r.cardNo);
        double due = cents(r.paymentAmount);
        if (due <= 0) throw ApiError.badRequest("PAY_ERR_0001", "Nothing to pay.");
        if (g.amount < due && !r.allowPartialPay) throw ApiError.badRequest("PAY_ERR_0004", "The card's balance is too low.");
        double paid = Math.min(due, cents(g.amount));
        g.amount = cents(g.amount - paid);
        req.state().record(c.storeId, c.customerId, "GIFTCARD_REDEEMED", paid, 1);
        StoreChargeCardPayResponse out = new StoreChargeCardPayResponse();
        out.amountToPay = due;
        out.amountPaid = paid;
        out.amountRemaining = cents(due - paid);
        out.customerId = c.customerId;
        out.transactionId = "T" + UUID.randomUUID().toString().substring(0, 8);
        return out;
    }

    static Object chargeCardDelete(Request req) {
        State.Customer c = MemberEndpoints.requireMember(req);
        GiftCardREST g = ownChargeCard(c, req.group(1));
        if (g.amount > 0) throw ApiError.badRequest("PAY_ERR_0005", "Only an empty card can be deleted.");
        c.giftCards.remove(g);
        return Boolean.TRUE;
    }

    /** Pays up to the card's balance; amounts in cents. */
    static Object giftCardPay(Request req) {
        MembershipGiftCardPayRequest r = req.requireBody(MembershipGiftCardPayRequest.class);
        GiftCardREST g = MemberEndpoints.giftCard(req.state(), MemberEndpoints.storeOf(req), r.physicalCardNo);
        if (g == null || g.isChargeCard) throw ApiError.notFound(MemberEndpoints.ERR_GIFTCARD, "Gift card " + r.physicalCardNo + " not found.");
        if (r.amount <= 0) throw ApiError.badRequest("PAY_ERR_0001", "Nothing to pay.");
        long balance = g.status == GiftCardREST.TRANSACTION_STATUS.APPROVED ? Math.round(g.amount * 100) : 0;
        if (balance <= 0) throw ApiError.badRequest("GFT_ERR_0002", "This gift card has no balance left.");
        long paid = Math.min(r.amount, balance);
        g.amount = (balance - paid) / 100.0;
        req.state().record(MemberEndpoints.storeOf(req), null, "GIFTCARD_REDEEMED", paid / 100.0, 1);
        MembershipGiftCardPayResponse out = make(MembershipGiftCardPayResponse.class);
        out.status = "SUCCESS";
        out.requestId = r.requestId;
        out.data = make(MembershipGiftCardPayData.class);
        out.data.balance = balance - paid;
        out.data.amountPaid = paid;
        out.data.outstanding = r.amount - paid;
        out.data.transactionId = "T" + UUID.randomUUID().toString().substring(0, 8);
        return out;
    }
}
