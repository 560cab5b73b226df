/*
 * Walks store S1001's punch card, redeem and send-coupon screens under Robolectric, then reads the
 * customer's account from the server's /_stub/redeem endpoints. home() logs in and opens the main
 * selection screen. redeemAsScannedCustomer reaches the redeem screen by feeding a scanned QR
 * result back to the phone screen, and confirm presses the positive button of the latest alert.
 * Screens started for a result get their results handed back with receiveResult, because the test
 * drives both screens itself. A server reset before each test means every count below starts from
 * the same data.
 */
package io.snappy.snappyrewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;



import io.snappy.snappyrewards.activity.ChooseQuantityActivity;
import io.snappy.snappyrewards.activity.MainSelectionActivity;
import io.snappy.snappyrewards.activity.PunchCardEarnActivity;
import io.snappy.snappyrewards.activity.PunchCardEnterMobileActivity;
import io.snappy.snappyrewards.activity.RedeemPointsForCashActivity;
import io.snappy.snappyrewards.activity.RewardsRedeemActivity;
import io.snappy.snappyrewards.activity.RewardsRedeemEndActivity;
import io.snappy.snappyrewards.activity.RewardsRedeemEnterMobileActivity;
import io.snappy.snappyrewards.activity.ScanCPActivity;
import io.snappy.snappyrewards.activity.SelectCouponActivity;
import io.snappy.snappyrewards.activity.SendCouponEnterMobileActivity;
import stubserver.StubControl;

/** Punch cards, redeeming rewards / coupons / punch cards / custom points, and sending coupons (store S1001). */
@RunWith(RobolectricTestRunner.class)
public class RedeemTest {

    @Before
    public void freshServer() {
        // Resets the server so every customer starts each test with the same points, punches and
        // coupons.
        StubControl.reset();
    }

    @Test
    public void punchesEarnedByPhoneAddToTheCustomersCard() {
        MainSelectionActivity main = home();
        Screens.tap(main, "Punch card");
        PunchCardEarnActivity earn = Screens.next(PunchCardEarnActivity.class);
        RecyclerView cards = earn.findViewById(R.id.punch_card_container);
        // This store's punch card screen lists two cards.
        assertTrue(Screens.waitUntil(() -> cards.getChildCount() == 2));

        // Next with no punches chosen shows error_earn_punch_card and starts no screen.
        earn.findViewById(R.id.next_btn).performClick();
        assertTrue(Screens.waitUntil(() -> Screens.visibleTexts(earn.getWindow().getDecorView())
                .contains(earn.getString(R.string.error_earn_punch_card))));
        assertNull(shadowOf(Screens.app()).getNextStartedActivity());

        GridView coffee = cards.getChildAt(0).findViewById(R.id.amount_container);
        // Grid position 2 means 3 punches, so the card ends at 10 from 7 before.
        coffee.performItemClick(coffee.getChildAt(2), 2, 0);   // 3 punches on the coffee card
        earn.findViewById(R.id.next_btn).performClick();
        PunchCardEnterMobileActivity mobile = Screens.next(PunchCardEnterMobileActivity.class);
        enterPhone(mobile, "4165550101");

        assertTrue(Screens.waitUntil(() -> punches("4165550101", "COFFEE") == 10));
    }

    @Test
    public void rewardIsRedeemedAfterTheSmsCode() {
        Screens.tap(home(), "Redeem rewards");
        RewardsRedeemEnterMobileActivity login = Screens.next(RewardsRedeemEnterMobileActivity.class);
        // An unknown phone toasts the user-not-exist text; a known phone shows the code field
        // instead.
        enterPhone(login, "4165559999");
        assertTrue(Screens.waitUntil(() -> login.getString(R.string.error_rewards_redeem_user_not_exist).equals(ShadowToast.getTextOfLatestToast())));

        enterPhone(login, "4165550101");
        assertTrue(Screens.waitUntil(() -> login.findViewById(R.id.validate_mobile_container).getVisibility() == View.VISIBLE));
        // The code is read from the server's control endpoint; typing it into the field moves on
        // with no button pressed.
        String code = StubControl.call("GET", "/_stub/redeem/code?storeId=S1001&telephone=4165550101", null).getAsString();
        Screens.find(login.findViewById(R.id.enter_mobile_validate_view), EditText.class).setText(code);

        RewardsRedeemActivity redeem = Screens.next(RewardsRedeemActivity.class);
        RecyclerView rewards = redeem.findViewById(R.id.rewards_redeem_item_recycler_view);
        assertTrue(Screens.waitUntil(() -> rewards.getChildCount() == 2));
        rewards.getChildAt(0).performClick();   // "Free coffee" for 50 points
        confirm();
        Screens.next(RewardsRedeemEndActivity.class);
        // 120 points after reset, minus 50 for the reward, leaves 70.
        assertEquals(70, customer("4165550101").get("points").getAsInt());
    }

    @Test
    public void pointsAreRedeemedForCash() {
        RewardsRedeemActivity redeem = redeemAsScannedCustomer(home(), "C1001");
        RecyclerView rewards = redeem.findViewById(R.id.rewards_redeem_item_recycler_view);
        assertTrue(Screens.waitUntil(() -> rewards.getChildCount() == 2));
        rewards.getChildAt(1).performClick();   // "$5 off" for 100 points, a fixed-cash reward

        // The intent is peeked before Screens.next takes the screen, so the cash screen's result
        // can be delivered back to the redeem screen.
        Intent asked = shadowOf(redeem).peekNextStartedActivityForResult().intent;
        RedeemPointsForCashActivity cash = Screens.next(RedeemPointsForCashActivity.class);
        ViewGroup options = cash.findViewById(R.id.redeem_options_container);
        // A fixed-cash reward gives one option; tapping it sets the cash screen's result, which is
        // passed back by hand.
        assertEquals(1, options.getChildCount());
        options.getChildAt(0).performClick();
        shadowOf(redeem).receiveResult(asked, shadowOf(cash).getResultCode(), shadowOf(cash).getResultIntent());

        Screens.next(RewardsRedeemEndActivity.class);
        // 120 − 100 leaves 20 points.
        assertEquals(20, customer("4165550101").get("points").getAsInt());
    }

    @Test
    public void couponAndFullPunchCardAreRedeemedOnce() {
        MainSelectionActivity main = home();
        // the customer's coffee card (7 of 10) is filled by the app's earn-by-customer-id call
        boolean[] earned = new boolean[1];
        // Adds 3 punches through the REST call; the callback throws on any error.
        java.util.Map<String, Integer> punches = new java.util.HashMap<>();
        punches.put("COFFEE", 3);
        io.snappy.snappyrewards.service.SnappyRewardsRESTService.earnPunchCard(main, punches, "C1001", callback(earned));
        assertTrue(Screens.waitUntil(() -> earned[0]));

        RewardsRedeemActivity redeem = redeemAsScannedCustomer(main, "C1001");
        RecyclerView coupons = redeem.findViewById(R.id.rewards_redeem_coupon_recycler_view);
        assertTrue(Screens.waitUntil(() -> coupons.getChildCount() == 1));
        coupons.getChildAt(0).performClick();
        confirm();
        RewardsRedeemEndActivity end = Screens.next(RewardsRedeemEndActivity.class);
        assertEquals("10% off", ((android.widget.TextView) end.findViewById(R.id.rewards_redeem_end_you_have_selected)).getText().toString());
        // The redeemed coupon is gone from the account.
        assertEquals(0, customer("4165550101").getAsJsonArray("coupons").size());

        // The redeem screen is shown again, with the coupon section hidden now that none is left.
        end.findViewById(R.id.redeem_another).performClick();
        RewardsRedeemActivity again = Screens.next(RewardsRedeemActivity.class);
        RecyclerView cards = again.findViewById(R.id.rewards_redeem_punch_card_recycler_view);
        assertTrue(Screens.waitUntil(() -> cards.getChildCount() == 2));
        assertEquals(View.GONE, again.findViewById(R.id.rewards_redeem_coupon_container).getVisibility());
        cards.getChildAt(0).performClick();
        confirm();
        Screens.next(RewardsRedeemEndActivity.class);
        // Redeeming the full card brings its earned punches back to 0.
        assertEquals(0, punches("4165550101", "COFFEE"));

        // the emptied card can't be redeemed again
        String[] error = new String[1];
        // A direct call for the same card gets an error code through onError and changes nothing.
        io.snappy.snappyrewards.service.SnappyRewardsRESTService.redeemPunchCard(main, "C1001", "COFFEE",
                new io.snappy.common.util.SnappyRequestCallback<io.snappy.snappyrewards.model.RedeemPunchCardResponse>() {
                    @Override
                    public void onSuccess(io.snappy.snappyrewards.model.RedeemPunchCardResponse r, cz.msebera.android.httpclient.Header[] h, int s) {
                        error[0] = "redeemed";
                    }

                    @Override
                    public void onError(io.snappy.common.util.ErrorREST e) {
                        error[0] = e.errorCode;
                    }
                });
        assertTrue(Screens.waitUntil(() -> error[0] != null));
        assertEquals("PCD_ERR_0001", error[0]);
        assertEquals(0, punches("4165550101", "COFFEE"));
    }

    @Test
    public void customPointsAreCheckedThenRedeemedOnlyWhenTheySuffice() {
        RewardsRedeemActivity redeem = redeemAsScannedCustomer(home(), "C1001");
        EditText amount = redeem.findViewById(R.id.custom_field);
        View button = redeem.findViewById(R.id.redeem_button);

        // An empty amount toasts error_amount_empty, and 12.5 is refused with error_custom_amount
        // before any confirmation.
        button.performClick();
        assertEquals(redeem.getString(R.string.error_amount_empty), ShadowToast.getTextOfLatestToast());
        amount.setText("12.5");
        button.performClick();
        assertEquals(redeem.getString(R.string.error_custom_amount), ShadowToast.getTextOfLatestToast());

        // 500 is more than the 120 points, so the server refuses it after confirmation and the
        // balance stays at 120.
        amount.setText("500");
        button.performClick();
        confirm();
        assertTrue(Screens.waitUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("Not enough points")));
        assertEquals(120, customer("4165550101").get("points").getAsInt());

        // 30 is enough: 120 − 30 leaves 90.
        amount.setText("30");
        button.performClick();
        confirm();
        Screens.next(RewardsRedeemEndActivity.class);
        assertEquals(90, customer("4165550101").get("points").getAsInt());
    }

    @Test
    public void couponIsSentToAPhoneInTheChosenQuantity() {
        Screens.tap(home(), "Send coupon");
        SelectCouponActivity select = Screens.next(SelectCouponActivity.class);
        RecyclerView list = select.findViewById(R.id.coupon_container);
        assertTrue(Screens.waitUntil(() -> list.getChildCount() == 1));   // only the manually sent one
        list.getChildAt(0).performClick();

        Intent asked = shadowOf(select).peekNextStartedActivityForResult().intent;
        ChooseQuantityActivity quantity = Screens.next(ChooseQuantityActivity.class);
        // Two taps on plus give the quantity of 3 that the three coupons below show.
        quantity.findViewById(R.id.btn_plus).performClick();
        quantity.findViewById(R.id.btn_plus).performClick();
        quantity.findViewById(R.id.confirm_button).performClick();
        // The quantity result goes back to the select screen, which then opens the phone step.
        shadowOf(select).receiveResult(asked, shadowOf(quantity).getResultCode(), shadowOf(quantity).getResultIntent());

        SendCouponEnterMobileActivity mobile = Screens.next(SendCouponEnterMobileActivity.class);
        enterPhone(mobile, "4165550102");

        // The send is checked by waiting until the account holds three coupons; each must carry
        // the code WELCOME10.
        assertTrue(Screens.waitUntil(() -> customer("4165550102").getAsJsonArray("coupons").size() == 3));
        for (JsonElement c : customer("4165550102").getAsJsonArray("coupons")) {
            assertEquals("WELCOME10", c.getAsJsonObject().get("code").getAsString());
        }
    }

    // ------------------------------------------------------------------ helpers

    private static MainSelectionActivity home() {
        Screens.login("S1001", "alice", "1234");
        // The main screen is started directly after login.
        return Screens.start(new Intent(Screens.app(), MainSelectionActivity.class));
    }

    /** Redeem → scan the customer's QR code (as the scanner returns it) → the redeem screen. */
    private static RewardsRedeemActivity redeemAsScannedCustomer(MainSelectionActivity main, String customerId) {
        Screens.tap(main, "Redeem rewards");
        RewardsRedeemEnterMobileActivity login = Screens.next(RewardsRedeemEnterMobileActivity.class);
        // The camera permission is granted so that the scan button starts ScanCPActivity for a
        // result.
        shadowOf(Screens.app()).grantPermissions(Manifest.permission.CAMERA);
        login.findViewById(R.id.enter_mobile_scan_client_button).performClick();
        Intent scan = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(ScanCPActivity.class.getName(), scan.getComponent().getClassName());
        // Also takes the scan intent off the application's queue of started screens, so the next
        // screen taken afterwards is the redeem one.
        shadowOf(Screens.app()).getNextStartedActivity();
        // filterQRCode turns the scanned URL for the customer id into the value sent back under
        // "qrCodeUrl"; its flags are passed as they stand.
        Intent result = new Intent().putExtra("qrCodeUrl",
                ScanCPActivity.filterQRCode("https://shop.example/app/user/" + customerId, BarcodeFormat.QR_CODE, true, true, false, false));
        shadowOf(login).receiveResult(scan, Activity.RESULT_OK, result);
        return Screens.next(RewardsRedeemActivity.class);
    }

    private static void enterPhone(Activity screen, String phone) {
        ((io.snappy.common.view.SnappyTelephoneField) screen.findViewById(R.id.enter_mobile_mobile_field)).getInputField().setText(phone);
        screen.findViewById(R.id.enter_mobile_next_button).performClick();
    }

    /** Taps "Yes" on the confirmation dialog. */
    private static void confirm() {
        // Waits for a showing AlertDialog, since the confirmation can appear only after a server
        // answer.
        assertTrue(Screens.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Sets done on success and throws an AssertionError with the error's message on error.
     */
    private static <T> io.snappy.common.util.SnappyRequestCallback<T> callback(boolean[] done) {
        return new io.snappy.common.util.SnappyRequestCallback<T>() {
            @Override
            public void onSuccess(T t, cz.msebera.android.httpclient.Header[] headers, int statusCode) {
                done[0] = true;
            }

            @Override
            public void onError(io.snappy.common.util.ErrorREST error) {
                throw new AssertionError(error.getMessage());
            }
        };
    }

    /** The customer's S1001 account at the stand-in. */
    private static JsonObject customer(String telephone) {
        return StubControl.call("GET", "/_stub/redeem/customer?storeId=S1001&telephone=" + telephone, null).getAsJsonObject();
    }

    private static int punches(String telephone, String definitionCode) {
        // Returns the earned count of the card with that definition code, or 0 when the customer
        // has no such card.
        for (JsonElement c : customer(telephone).getAsJsonArray("punchCards")) {
            if (definitionCode.equals(c.getAsJsonObject().get("definitionCode").getAsString())) {
                return c.getAsJsonObject().get("earned").getAsInt();
            }
        }
        return 0;
    }
}
