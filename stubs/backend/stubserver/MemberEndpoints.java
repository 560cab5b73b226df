package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import io.snappy.common.model.Store;
import io.snappy.snappyrewards.model.CustomerCenterREST;
import io.snappy.snappyrewards.model.CustomerStoreRewards;
import io.snappy.snappyrewards.model.CustomerStoreRewardsREST;
import io.snappy.snappyrewards.model.DepositRequest;
import io.snappy.snappyrewards.model.EnterpriseMembershipREST;
import io.snappy.snappyrewards.model.FeePayRequest;
import io.snappy.snappyrewards.model.FeePayResponse;
import io.snappy.snappyrewards.model.GiftCardREST;
import io.snappy.snappyrewards.model.MembershipRegistrationRequest;
import io.snappy.snappyrewards.model.MembershipTransaction;
import io.snappy.snappyrewards.model.RewardsRegistrationRequest;
import io.snappy.snappyrewards.model.RewardsUser;
import io.snappy.snappyrewards.model.RewardsUserOld;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Members on api.rewards.example (SnappyRewardsRESTService): SMS codes and member logins, deposits,
 * the membership fee, linked cards, registration, status checks and gift-card look-ups.
 *   POST /v1/member/validate            {telephone, corpId} -> true (a 6-digit code is issued)
 *   POST /v1/member/migrate             {telephone, externalId} -> true (code issued; the external id is kept)
 *   POST /v1/member/corp                {adminTelephone, corpId} -> EnterpriseMembershipREST (code issued)
 *   POST /v1/rw/membership/login        MembershipLoginRequest -> RewardsUserOld + access-token header
 *   POST /v1/member/login               {qrCodeToken} (a customer id) -> RewardsUserOld + access-token
 *   POST /v1/rw/chargecard/login        {cardNo} (a linked membership card) -> RewardsUserOld + access-token
 *   POST /v1/rw/passkit/login           {serialNo (customer id), token} -> CustomerStoreRewardsREST + access-token
 *   GET  /v1/member                     access-token -> RewardsUserOld
 *   POST /v1/member/register            access-token, MembershipRegistrationRequest -> RewardsUserOld (member, or INFO until the fee is paid)
 *   POST /v1/rw/rewards/register        access-token, RewardsRegistrationRequest -> CustomerStoreRewards
 *   POST /v1/member/deposit             access-token, DepositRequest -> RewardsUserOld (balance + amount + bonus)
 *   POST /v1/rw/membership/fee          FeePayRequest -> FeePayResponse (member from now on)
 *   POST /v1/rw/membership/linkcard     access-token, {cardNo} -> true
 *   POST /v1/member/check               {telephone, corpId} -> MembershipCheckREST
 *   GET  /v1/rw/customer/details        ?customerId | ?telephone&corpId | ?cardNo&corpId -> CustomerCenterREST
 *   GET  /v1/rw/giftcard/               ?code&pcode -> GiftCardREST
 * Codes and customer tokens are State's (issueCode/useCode, customerToken). Test route: GET /_stub/member/code?store=&phone=
 * gives the last code issued; GET /_stub/member?store=&phone= the account.
 */
public final class MemberEndpoints {

    static final String ERR_WRONG_CODE = "MBR_ERR_0001";
    static final String ERR_NO_TOKEN = "MBR_ERR_0002";
    static final String ERR_NO_MEMBER = "MBR_ERR_0003";
    static final String ERR_CARD_IN_USE = "MBR_ERR_0004";
    static final String ERR_UNKNOWN_CORP = "MBR_ERR_0005";
    static final String ERR_UNKNOWN_EXTERNAL = "MBR_ERR_0006";
    static final String ERR_GIFTCARD = "GFT_ERR_0001";

    /** Deposit bonus of a store (seed section "depositBonus"): bonus dollars for a deposit of at least atLeast. */
    static final class DepositBonus {
        double atLeast;
        double bonus;
    }

    private MemberEndpoints() {
    }

    public static void register(StubServer s) {
        s.route("POST", "/v1/member/validate", MemberEndpoints::sendCode);
        s.route("POST", "/v1/member/migrate", MemberEndpoints::migrateSendCode);
        s.route("POST", "/v1/member/corp", MemberEndpoints::registerEnterprise);
        s.route("POST", "/v1/rw/membership/login", MemberEndpoints::login);
        s.route("POST", "/v1/member/login", MemberEndpoints::loginByQRCode);
        s.route("POST", "/v1/rw/chargecard/login", MemberEndpoints::loginByCard);
        s.route("POST", "/v1/rw/passkit/login", MemberEndpoints::loginByPasskit);
        s.route("GET", "/v1/member", req -> userOld(requireMember(req)));
        s.route("POST", "/v1/member/register", MemberEndpoints::membershipRegister);
        s.route("POST", "/v1/rw/rewards/register", MemberEndpoints::rewardsRegister);
        s.route("POST", "/v1/member/deposit", MemberEndpoints::deposit);
        s.route("POST", "/v1/rw/membership/fee", MemberEndpoints::feePay);
        s.route("POST", "/v1/rw/membership/linkcard", MemberEndpoints::linkCard);
        s.route("POST", "/v1/member/check", MemberEndpoints::checkStatus);
        s.route("GET", "/v1/rw/customer/details", MemberEndpoints::customerDetails);
        s.route("GET", "/v1/rw/giftcard/", MemberEndpoints::giftCardInfo);
        s.route("GET", "/_stub/member/code", req -> req.state().issuedCode(req.query("store"), req.query("phone")));
        s.route("GET", "/_stub/member", req -> req.state().customer(req.query("store"), req.query("phone")));
    }

    // ------------------------------------------------------------------ codes and logins

    static String issueCode(Request req, String telephone) {
        String phone = State.normalizePhone(telephone);
        if (phone == null || phone.length() < 10) {
            throw ApiError.badRequest("MBR_ERR_0007", "Please enter a valid mobile number.");
        }
        return req.state().issueCode(storeOf(req), phone);
    }

    static void checkCode(Request req, String telephone, String code) {
        if (!req.state().useCode(storeOf(req), telephone, code)) {
            throw ApiError.badRequest(ERR_WRONG_CODE, "The validation code is not correct.");
        }
    }

    static Object sendCode(Request req) {
        issueCode(req, str(req.bodyJson(), "telephone"));
        return Boolean.TRUE;
    }

    /** The external id must be the phone's in the seed (section "migrations": store -> {externalId: phone}). */
    static Object migrateSendCode(Request req) {
        JsonObject b = req.bodyJson();
        String externalId = str(b, "externalId");
        Map<String, Map<String, String>> migrations = req.state().seedSection("migrations",
                new TypeToken<Map<String, Map<String, String>>>() {}.getType());
        Map<String, String> known = migrations == null ? null : migrations.get(storeOf(req));
        if (externalId == null || known == null || !State.normalizePhone(str(b, "telephone")).equals(known.get(externalId))) {
            throw ApiError.notFound(ERR_UNKNOWN_EXTERNAL, "No member " + externalId + " to migrate.");
        }
        issueCode(req, str(b, "telephone"));
        return Boolean.TRUE;
    }

    /** The company id must be one the seed lists for the store (section "corps": store -> [corpId]). */
    static Object registerEnterprise(Request req) {
        JsonObject b = req.bodyJson();
        String corpId = str(b, "corpId");
        Map<String, List<String>> corps = req.state().seedSection("corps", new TypeToken<Map<String, List<String>>>() {}.getType());
        List<String> known = corps == null ? null : corps.get(storeOf(req));
        if (corpId == null || known == null || !known.contains(corpId)) {
            throw ApiError.notFound(ERR_UNKNOWN_CORP, "Company " + corpId + " is not registered.");
        }
        issueCode(req, str(b, "adminTelephone"));
        EnterpriseMembershipREST out = new EnterpriseMembershipREST();
        out.setCorpId(corpId);
        return out;
    }

    /**
     * Checks the code and logs the customer in, making an account for a new phone. REGISTER_CORP
     * makes the phone a member; MIGRATE brings over the imported member (status IMPORT).
     */
    static Object login(Request req) {
        JsonObject b = req.bodyJson();
        String telephone = str(b, "telephone");
        String type = str(b, "type");
        checkCode(req, telephone, str(b, "validationCode"));
        State.Customer c = customerOrNew(req, telephone);
        if ("REGISTER_CORP".equals(type)) {
            c.membershipStatus = RewardsUser.MemberStatus.YES;
        } else if ("MIGRATE".equals(type) && c.membershipStatus == RewardsUser.MemberStatus.NO) {
            c.membershipStatus = RewardsUser.MemberStatus.IMPORT;
        }
        return Reply.json(userOld(c)).header(SnappyHeader.TOKEN, req.state().customerToken(c));
    }

    static Object loginByQRCode(Request req) {
        State.Customer c = customerOfStore(req, req.state().customerById(str(req.bodyJson(), "qrCodeToken")));
        return Reply.json(userOld(c)).header(SnappyHeader.TOKEN, req.state().customerToken(c));
    }

    static Object loginByCard(Request req) {
        State.Customer c = customerOfCard(req, str(req.bodyJson(), "cardNo"));
        if (c == null) throw ApiError.notFound(ERR_NO_MEMBER, "This card is not linked to a member.");
        return Reply.json(userOld(c)).header(SnappyHeader.TOKEN, req.state().customerToken(c));
    }

    static Object loginByPasskit(Request req) {
        State.Customer c = customerOfStore(req, req.state().customerById(str(req.bodyJson(), "serialNo")));
        CustomerStoreRewardsREST out = StubServer.GSON.fromJson(StubServer.GSON.toJson(userOld(c)), CustomerStoreRewardsREST.class);
        return Reply.json(out).header(SnappyHeader.TOKEN, req.state().customerToken(c));
    }

    // ------------------------------------------------------------------ registration

    static Object membershipRegister(Request req) {
        State.Customer c = requireMember(req);
        MembershipRegistrationRequest r = req.requireBody(MembershipRegistrationRequest.class);
        applyAttributes(c, r.memberAttributes);
        // Where the store charges a fee, the registered customer (INFO) becomes a member once it is paid.
        if (c.membershipStatus != RewardsUser.MemberStatus.YES) {
            c.membershipStatus = req.state().requireStore(c.storeId).membershipFeeSupported
                    ? RewardsUser.MemberStatus.INFO : RewardsUser.MemberStatus.YES;
        }
        return userOld(c);
    }

    /** Registers a rewards account; the register bonus is earned at once for a check-in (earnPoints). */
    static Object rewardsRegister(Request req) {
        State.Customer c = requireMember(req);
        RewardsRegistrationRequest r = req.requireBody(RewardsRegistrationRequest.class);
        applyAttributes(c, r.guestAttributes);
        if (r.earnPoints) {
            Store store = req.state().requireStore(c.storeId);
            c.points += store.registerBonus;
            req.state().record(c.storeId, c.customerId, "POINTS_EARNED", 0, store.registerBonus);
        }
        CustomerStoreRewards out = new CustomerStoreRewards();
        out.points = c.points;
        return out;
    }

    static void applyAttributes(State.Customer c, Map<String, String> attrs) {
        if (attrs == null) return;
        for (Map.Entry<String, String> e : attrs.entrySet()) {
            String k = e.getKey().toLowerCase();
            if (k.contains("name") && e.getValue() != null && !e.getValue().isEmpty()) c.name = e.getValue();
            if (k.contains("email") && e.getValue() != null && !e.getValue().isEmpty()) c.email = e.getValue();
        }
    }

    // ------------------------------------------------------------------ money

    /** Balance + amount + the store's bonus for that amount; the deposit is approved at once. */
    static Object deposit(Request req) {
        State.Customer c = requireMember(req);
        DepositRequest r = req.requireBody(DepositRequest.class);
        if (r.depositAmount <= 0) throw ApiError.badRequest("MBR_ERR_0008", "The deposit amount must be above zero.");
        Map<String, DepositBonus> bonuses = req.state().seedSection("depositBonus", new TypeToken<Map<String, DepositBonus>>() {}.getType());
        DepositBonus rule = bonuses == null ? null : bonuses.get(c.storeId);
        double bonus = rule != null && r.depositAmount >= rule.atLeast ? rule.bonus : 0;
        MembershipTransaction t = transaction(c);
        t.deposit = r.depositAmount;
        t.bonusCash = bonus;
        t.paidAmount = r.depositAmount;
        t.status = MembershipTransaction.TRANSACTION_STATUS.APPROVED;
        c.balance += r.depositAmount + bonus;
        req.state().record(c.storeId, c.customerId, "DEPOSIT", r.depositAmount, 1);
        return userOld(c);
    }

    /** The fee is paid at the counter: the customer becomes a member. */
    static Object feePay(Request req) {
        FeePayRequest r = req.requireBody(FeePayRequest.class);
        State.Customer c = customerOfStore(req, req.state().customerById(r.customerId));
        c.membershipStatus = RewardsUser.MemberStatus.YES;
        MembershipTransaction t = transaction(c);
        t.paidAmount = req.state().requireStore(c.storeId).membershipFee;
        t.status = MembershipTransaction.TRANSACTION_STATUS.APPROVED;
        FeePayResponse out = new FeePayResponse();
        out.transaction = t;
        out.balance = c.balance;
        out.status = c.membershipStatus;
        out.tierStatusName = c.tierStatusCode;
        return out;
    }

    static MembershipTransaction transaction(State.Customer c) {
        MembershipTransaction t = new MembershipTransaction();
        t.id = "T" + UUID.randomUUID().toString().substring(0, 8);
        t.storeId = c.storeId;
        c.transactions.add(0, t);
        return t;
    }

    /** A card belongs to one account of a store. */
    static Object linkCard(Request req) {
        State.Customer c = requireMember(req);
        String cardNo = str(req.bodyJson(), "cardNo");
        if (cardNo == null || cardNo.isEmpty()) throw ApiError.badRequest("MBR_ERR_0009", "No card number.");
        State.Customer owner = customerOfCard(req, cardNo);
        if (owner != null && owner != c) throw ApiError.badRequest(ERR_CARD_IN_USE, "This card is already linked to another member.");
        if (owner == null) c.memberCards.add(cardNo);
        return Boolean.TRUE;
    }

    // ------------------------------------------------------------------ look-ups

    static Object checkStatus(Request req) {
        State.Customer c = req.state().customer(storeOf(req), str(req.bodyJson(), "telephone"));
        JsonObject out = new JsonObject();  // MembershipCheckREST (no no-arg constructor)
        out.addProperty("status", (c == null ? RewardsUser.MemberStatus.NO : c.membershipStatus).name());
        if (c != null && c.tierStatusCode != null) out.addProperty("tierStatusName", c.tierStatusCode);
        return out;
    }

    static Object customerDetails(Request req) {
        State st = req.state();
        State.Customer c;
        if (req.query("customerId") != null) c = st.customerById(req.query("customerId"));
        else if (req.query("telephone") != null) c = st.customer(storeOf(req), req.query("telephone"));
        else c = customerOfCard(req, req.query("cardNo"));
        if (c == null || !c.storeId.equals(storeOf(req))) throw ApiError.notFound(State.ERR_UNKNOWN_CUSTOMER, "No customer found.");
        CustomerCenterREST out = new CustomerCenterREST();
        out.customerId = c.customerId;
        out.name = c.name;
        out.telephone = c.telephone;
        out.storeName = st.requireStore(c.storeId).getStoreName();
        out.points = c.points;
        out.balance = c.balance;
        out.hasRewards = true;
        out.hasMembershipDeposit = c.membershipStatus == RewardsUser.MemberStatus.YES;
        out.membershipStatus = c.membershipStatus;
        out.coupons = c.coupons;
        out.punchCards = c.punchCards;
        return out;
    }

    static Object giftCardInfo(Request req) {
        String code = req.query("pcode") != null && !req.query("pcode").isEmpty() ? req.query("pcode") : req.query("code");
        GiftCardREST card = giftCard(req.state(), storeOf(req), code);
        if (card == null) throw ApiError.notFound(ERR_GIFTCARD, "Gift card " + code + " not found.");
        return card;
    }

    static GiftCardREST giftCard(State st, String storeId, String code) {
        if (code == null) return null;
        for (State.Customer c : st.customers(storeId)) {
            for (GiftCardREST g : c.giftCards) {
                if (code.equals(g.cardNo) || code.equals(g.physicalCardNo)) return g;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ helpers

    static String storeOf(Request req) {
        String s = req.storeIdHeader();
        if (s == null) throw ApiError.badRequest(State.ERR_UNKNOWN_STORE, "No store in the request.");
        return s;
    }

    static String str(JsonObject b, String name) {
        return b.has(name) && !b.get(name).isJsonNull() ? b.get(name).getAsString() : null;
    }

    /** The account of the access-token header (the customer must belong to the request's store). */
    static State.Customer requireMember(Request req) {
        State.Customer c = req.state().customerByToken(req.header(SnappyHeader.TOKEN));
        if (c == null) throw ApiError.unauthorized(ERR_NO_TOKEN, "Please log in again.");
        return customerOfStore(req, c);
    }

    static State.Customer customerOfStore(Request req, State.Customer c) {
        if (c == null || !c.storeId.equals(storeOf(req))) throw ApiError.notFound(ERR_NO_MEMBER, "No such member at this store.");
        return c;
    }

    static State.Customer customerOrNew(Request req, String telephone) {
        State.Customer c = req.state().customer(storeOf(req), telephone);
        if (c == null) {
            c = new State.Customer();
            c.storeId = storeOf(req);
            c.telephone = State.normalizePhone(telephone);
            c = req.state().addCustomer(c);
        }
        return c;
    }

    static State.Customer customerOfCard(Request req, String cardNo) {
        for (State.Customer c : req.state().customers(storeOf(req))) {
            if (cardNo != null && c.memberCards.contains(cardNo)) return c;
        }
        return null;
    }

    static RewardsUserOld userOld(State.Customer c) {
        RewardsUserOld u = new RewardsUserOld();
        u.points = c.points;
        u.storeId = c.storeId;
        u.customerId = c.customerId;
        u.currentBalance = c.balance;
        u.setMemberStatus(c.membershipStatus);
        u.tierStatusName = c.tierStatusCode;
        u.memberName = c.name;
        u.email = c.email;
        u.transactionList.addAll(c.transactions);
        return u;
    }

    /** The customer token header of SnappyRewardsRESTService. */
    static final class SnappyHeader {
        static final String TOKEN = "access-token";
    }
}
