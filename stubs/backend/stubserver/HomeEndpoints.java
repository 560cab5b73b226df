package stubserver;

import com.google.gson.JsonObject;

import io.snappy.snappyrewards.model.GenericSummary;
import io.snappy.snappyrewards.model.RWSummaryReportRequest;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The home screen's daily summary on api.rewards.example (SnappyRewardsRESTService.getDailySummaryReport):
 *   POST /v1/rw/report      RWSummaryReportRequest {"from": "yyyy-MM-dd"}, Authorization: token
 *                           -> RWSummaryReportResponse: the totals of that day's State.events of the
 *                              session's store (each section {"genericSummary": GenericSummary})
 *   POST /_stub/event       test only: {"storeId","customerId","kind","amount","count"} recorded as
 *                           a State.Event, for flows whose endpoints are not there yet
 */
public final class HomeEndpoints {

    private HomeEndpoints() {
    }

    public static void register(StubServer s) {
        s.route("POST", "/v1/rw/report", HomeEndpoints::dailySummary);
        s.route("POST", "/_stub/event", req -> {
            JsonObject b = req.bodyJson();
            req.state().requireStore(b.get("storeId").getAsString());
            req.state().record(b.get("storeId").getAsString(), b.has("customerId") ? b.get("customerId").getAsString() : null,
                    b.get("kind").getAsString(), b.has("amount") ? b.get("amount").getAsDouble() : 0,
                    b.has("count") ? b.get("count").getAsInt() : 1);
            return Boolean.TRUE;
        });
    }

    static Object dailySummary(Request req) {
        State.Session session = req.requireSession();
        RWSummaryReportRequest body = req.requireBody(RWSummaryReportRequest.class);
        if (body.from == null || !body.from.matches("\\d{4}-\\d{2}-\\d{2}")) {
            throw ApiError.badRequest("RPT_ERR_0001", "The report date must be given as yyyy-MM-dd.");
        }
        GenericSummary points = empty(), giftCards = empty(), coupons = empty(), memberships = empty(), punchCards = empty();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        for (State.Event e : req.state().events) {
            if (!e.storeId.equals(session.storeId) || !body.from.equals(day.format(new Date(e.time)))) continue;
            switch (e.kind) {
                case "POINTS_EARNED": points.totalPointsEarned += e.count; break;
                case "POINTS_REDEEMED": points.totalPointsRedeemed += e.count; break;
                case "PUNCH_EARNED": punchCards.totalPunchCardPointsEarned += e.count; break;
                case "PUNCH_REDEEMED": punchCards.totalPunchCardUnitsRedeemed += e.count; break;
                case "COUPON_SENT": coupons.instancesAssigned += e.count; break;
                case "COUPON_REDEEMED": coupons.instancesRedeemed += e.count; break;
                case "GIFTCARD_PURCHASED": giftCards.purchaseAmount += e.amount; giftCards.purchaseCount += e.count; break;
                case "GIFTCARD_REDEEMED": giftCards.redeemAmount += e.amount; giftCards.redeemCount += e.count; break;
                case "DEPOSIT": memberships.depositAmount += e.amount; memberships.depositTransactionNumber += e.count; break;
                case "DEPOSIT_SPENT": memberships.paidWithDepositAmount += e.amount; memberships.paidWithDepositTransactionNumber += e.count; break;
                case "TIP": memberships.tipsAmount += e.amount; break;
                case "SELFCARE_DEPOSIT": memberships.selfcareDepositAmount += e.amount; break;
                default: break;
            }
        }
        JsonObject out = new JsonObject();
        out.add("pointsSummary", section(points));
        out.add("giftcardsSummary", section(giftCards));
        out.add("couponsSummary", section(coupons));
        out.add("membershipsSummary", section(memberships));
        out.add("punchCardsSummary", section(punchCards));
        return out;
    }

    private static GenericSummary empty() {
        return StubServer.GSON.fromJson("{}", GenericSummary.class);
    }

    private static JsonObject section(GenericSummary g) {
        JsonObject o = new JsonObject();
        o.add("genericSummary", StubServer.GSON.toJsonTree(g));
        return o;
    }
}
