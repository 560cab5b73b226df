/*
 * Drives the earn-rewards flows under Robolectric against a stub server that is reset before each
 * test. A flow runs from the home screen through amount or quantity entry, the membership choice,
 * phone entry and validation, and back home. Store behaviour is switched per test by posting flags
 * to /_stub/earn/flags before login. Results are read through account, which fetches the stub
 * server's record of a phone's points, or through the list of requests the stub server received.
 * The helpers chain the common steps: startEarning reaches the membership choice, toEnterMobile
 * the phone screen, enterPhone submits a number, and backHomeWithSuccess checks the intent that
 * returns home.
 */
package io.snappy.snappyrewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;


import io.snappy.common.service.print.PrintDelegate;
import io.snappy.common.view.SnappyTelephoneField;
import io.snappy.snappyrewards.activity.EnterNumberActivity;
import io.snappy.snappyrewards.activity.ExternalScannerActivity;
import io.snappy.snappyrewards.activity.MainSelectionActivity;
import io.snappy.snappyrewards.activity.MembershipPayLoginActivity;
import io.snappy.snappyrewards.activity.MembershipRegisterActivity;
import io.snappy.snappyrewards.activity.MembershipSelectionActivity;
import io.snappy.snappyrewards.activity.MobileNumberConfirmationActivity;
import io.snappy.snappyrewards.activity.OperatorPasswordActivity;
import io.snappy.snappyrewards.activity.RewardsEnterTableNumberActivity;
import io.snappy.snappyrewards.activity.RewardsGainChooseRewardActivity;
import io.snappy.snappyrewards.activity.RewardsGainEndActivity;
import io.snappy.snappyrewards.activity.RewardsGainEnterAmountActivity;
import io.snappy.snappyrewards.activity.RewardsGainEnterMobileActivity;
import io.snappy.snappyrewards.activity.RewardsGainEnterQuantityActivity;
import io.snappy.snappyrewards.activity.RewardsGainPOSEnterAmountActivity;
import io.snappy.snappyrewards.model.RewardsFlowContext;
import io.snappy.snappyrewards.model.QRScanResult;
import io.snappy.snappyrewards.model.RewardsPrintInfo;
import io.snappy.snappyrewards.util.RewardsUtil;
import stubserver.StubControl;

/** Earning rewards on a bill: amount or quantity, table number, points, split bill, phone and code, survey, earn-later ticket. */
@RunWith(RobolectricTestRunner.class)
public class EarnRewardsTest {

    @Before
    public void freshServer() {
        // Runs before every test, so flags and accounts written by one test are not seen by the
        // next.
        StubControl.reset();
    }

    @Test
    public void amountEntryPointsChosenKnownPhoneEarnsTheEstimate() {
        // With showRewardsOptions set for S1001, the choose-reward screen follows the membership
        // choice.
        StubControl.call("POST", "/_stub/earn/flags?store=S1001&showRewardsOptions=true", null);
        startEarning("S1001", "25");
        RewardsGainChooseRewardActivity choose = Screens.next(RewardsGainChooseRewardActivity.class);
        TextView estimate = choose.findViewById(R.id.rewards_gain_single_points);
        // The estimate loads asynchronously. For a bill of 25 it is expected to read 25.
        assertTrue(Screens.waitUntil(() -> "25".equals(estimate.getText().toString())));

        choose.findViewById(R.id.points_button).performClick();
        RewardsGainEnterMobileActivity mobile = Screens.next(RewardsGainEnterMobileActivity.class);
        assertEquals("25", ((TextView) mobile.findViewById(R.id.enter_mobile_points_earned)).getText().toString());
        // 4165550101 already has an account, so entering it earns without a code.
        enterPhone(mobile, "4165550101");

        backHomeWithSuccess();
        // The existing 120 points plus the 25 from the estimate gives 145.
        assertEquals(120 + 25, account("S1001", "4165550101").get("points").getAsInt());
    }

    @Test
    public void unknownPhoneGetsTheCodePathWrongCodeIsRefusedRightCodeEarns() {
        // 4165550199 has no account, so the validation view appears instead of the flow ending.
        RewardsGainEnterMobileActivity mobile = toEnterMobile("S1001", "25");
        enterPhone(mobile, "4165550199");
        View validate = mobile.findViewById(R.id.validate_mobile_container);
        assertTrue(Screens.waitUntil(() -> validate.getVisibility() == View.VISIBLE));
        // The issued code is read straight from the stub server. No account exists until a code is
        // confirmed.
        String code = StubControl.call("GET", "/_stub/member/code?store=S1001&phone=4165550199", null).getAsString();
        assertNull(account("S1001", "4165550199"));

        EditText codeField = mobile.findViewById(R.id.validate_view_edit);
        // The wrong code is always different from the issued one: 111111 if the code is 000000,
        // otherwise 000000. Setting the text alone submits it, as the toast shows; no button is
        // pressed.
        codeField.setText(code.equals("000000") ? "111111" : "000000");
        assertTrue(Screens.waitUntil(() -> "The validation code is not correct.".equals(ShadowToast.getTextOfLatestToast())));
        // A wrong code creates no account.
        assertNull(account("S1001", "4165550199"));

        codeField.setText(code);
        backHomeWithSuccess();
        // The new account holds only this bill's 25 points.
        assertEquals(25, account("S1001", "4165550199").get("points").getAsInt());
    }

    @Test
    public void storeRequiringRegistrationRegistersTheNewPhoneThenEarnsWithItsLogin() {
        // With guestRewardsRegistrationRequired set, validating a new phone leads to
        // MembershipRegisterActivity.
        StubControl.call("POST", "/_stub/earn/flags?store=S1001&guestRewardsRegistrationRequired=true", null);
        RewardsGainEnterMobileActivity mobile = toEnterMobile("S1001", "25");
        enterPhone(mobile, "4165550177");
        View validate = mobile.findViewById(R.id.validate_mobile_container);
        assertTrue(Screens.waitUntil(() -> validate.getVisibility() == View.VISIBLE));
        ((EditText) mobile.findViewById(R.id.validate_view_edit)).setText(
                StubControl.call("GET", "/_stub/member/code?store=S1001&phone=4165550177", null).getAsString());

        MembershipRegisterActivity register = Screens.next(MembershipRegisterActivity.class);
        // After validation and before registering, the account exists with 0 points. The 25 points
        // arrive only after the register tap.
        assertEquals(0, account("S1001", "4165550177").get("points").getAsInt());
        register.findViewById(R.id.membership_register).performClick();

        Screens.next(MainSelectionActivity.class);
        assertEquals(25, account("S1001", "4165550177").get("points").getAsInt());
    }

    @Test
    public void phoneUnderTenDigitsShowsInvalidMobileAndSendsNothing() {
        RewardsGainEnterMobileActivity mobile = toEnterMobile("S1001", "25");
        // Counted after reaching the phone screen, so only requests made by the tap below could
        // change the count.
        int before = StubControl.requests().size();

        SnappyTelephoneField phone = mobile.findViewById(R.id.enter_mobile_mobile_field);
        // Nine digits, one short of a valid number.
        phone.getInputField().setText("416555010");
        mobile.findViewById(R.id.enter_mobile_next_button).performClick();
        // Idles the main looper so any work queued by the tap has run before checking that nothing
        // was sent or started.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(mobile.getString(R.string.error_invalid_mobile), phone.getInputField().getError().toString());
        assertEquals(before, StubControl.requests().size());
        assertNull(shadowOf(Screens.app()).getNextStartedActivity());
    }

    @Test
    public void quantityStoreEarnsPointsPerItem() {
        // With printTicketToEarnRewards=false, S3003 earns at once.
        // earnLaterStoreQueuesATicketInsteadOfEarning posts no flag and gets a ticket instead.
        StubControl.call("POST", "/_stub/earn/flags?store=S3003&printTicketToEarnRewards=false", null);
        MainSelectionActivity main = Screens.start(Screens.login("S3003", "erin", "4321"));
        Screens.tap(main, main.getString(R.string.main_selection_gain_rewards_no_membership));
        RewardsGainEnterQuantityActivity quantity = Screens.next(RewardsGainEnterQuantityActivity.class);

        // The more button opens EnterNumberActivity. Pressing 1, then 2, then OK gives 12, and
        // that result is passed back to the quantity screen by hand.
        quantity.findViewById(R.id.amount_more).performClick();
        Intent more = Screens.nextStarted();
        EnterNumberActivity number = Screens.start(more);
        number.findViewById(R.id.view_phone_number_1).performClick();
        number.findViewById(R.id.view_phone_number_2).performClick();
        number.findViewById(R.id.dialog_ok).performClick();
        shadowOf(quantity).receiveResult(more, shadowOf(number).getResultCode(), shadowOf(number).getResultIntent());
        quantity.findViewById(R.id.next_btn).performClick();

        RewardsGainEnterMobileActivity mobile = Screens.next(RewardsGainEnterMobileActivity.class);
        // The quantity 12 shows as the amount spent.
        assertEquals("12", ((TextView) mobile.findViewById(R.id.enter_mobile_amount_spent)).getText().toString());
        enterPhone(mobile, "6045550104");
        backHomeWithSuccess();
        // The existing 9 points plus 12, one per item, gives 21.
        assertEquals(9 + 12, account("S3003", "6045550104").get("points").getAsInt());
    }

    @Test
    public void vipPayTakesTheAmountToMembershipPayEvenInAQuantityStore() {
        MainSelectionActivity main = Screens.start(Screens.login("S3003", "erin", "4321"));
        // VIP pay opens the manual amount screen even though S3003 counts quantities.
        Screens.tap(main, main.getString(R.string.main_selection_vip_pay));
        RewardsGainEnterAmountActivity enter = Screens.next(RewardsGainEnterAmountActivity.class);
        EditText amount = enter.findViewById(R.id.enter_amount_field);

        // The empty text fails to parse, so the amount stays 0 and the field shows
        // error_amount_empty. Nothing is started.
        enter.findViewById(R.id.enter_amount_confirm).performClick();
        assertEquals(enter.getString(R.string.error_amount_empty), amount.getError().toString());
        assertNull(shadowOf(Screens.app()).getNextStartedActivity());

        amount.setText("18.50");
        enter.findViewById(R.id.enter_amount_confirm).performClick();
        // "18.50" parses to 18.5 and is stored as totalBillAmount. The flow goes on to
        // MembershipPayLoginActivity with quantityBasedVIPPay set.
        Intent pay = Screens.nextStarted();
        assertEquals(MembershipPayLoginActivity.class.getName(), pay.getComponent().getClassName());
        RewardsFlowContext flowContext = pay.getParcelableExtra("flowContext");
        assertEquals(18.5, flowContext.totalBillAmount, 0.001);
        assertTrue(flowContext.quantityBasedVIPPay);
    }

    @Test
    public void tableNumberIsAskedWhenTheStoreWantsIt() {
        // No flag is posted, yet S2002 asks for a table number before the amount.
        MainSelectionActivity main = Screens.start(Screens.login("S2002", "carol", "2468"));
        Screens.tap(main, main.getString(R.string.main_selection_gain_rewards_no_membership));
        RewardsEnterTableNumberActivity table = Screens.next(RewardsEnterTableNumberActivity.class);

        // Continuing with an empty table number sets error_table_empty on the field and starts
        // nothing.
        table.findViewById(R.id.enter_table_continue).performClick();
        EditText tableNo = table.findViewById(R.id.enter_amount_table_number);
        assertEquals(table.getString(R.string.error_table_empty), tableNo.getError().toString());
        assertNull(shadowOf(Screens.app()).getNextStartedActivity());

        tableNo.setText("12");
        table.findViewById(R.id.enter_table_continue).performClick();
        RewardsGainPOSEnterAmountActivity pos = Screens.next(RewardsGainPOSEnterAmountActivity.class);
        // The table number travels in the flow context to the POS amount screen as the string
        // "12".
        RewardsFlowContext flowContext = pos.getIntent().getParcelableExtra("flowContext");
        assertEquals("12", flowContext.tableNo);
    }

    @Test
    public void splitBillEarnsForEachPartyThroughOneBatch() {
        StubControl.call("POST", "/_stub/earn/flags?store=S1001&showRewardsOptions=true", null);
        // Counted before login, so every request of the split flow falls in the sublist checked at
        // the end.
        int before = StubControl.requests().size();
        startEarning("S1001", "30");
        RewardsGainChooseRewardActivity choose = Screens.next(RewardsGainChooseRewardActivity.class);
        assertEquals(View.VISIBLE, choose.findViewById(R.id.choose_rewards_split_rewards).getVisibility());
        choose.findViewById(R.id.choose_rewards_split_rewards).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Two rounds of points and phone entry. After the first phone, the choose screen comes
        // back for the second party.
        choose.findViewById(R.id.points_button).performClick();
        enterPhone(Screens.next(RewardsGainEnterMobileActivity.class), "4165550101");
        choose = Screens.next(RewardsGainChooseRewardActivity.class);
        choose.findViewById(R.id.points_button).performClick();
        enterPhone(Screens.next(RewardsGainEnterMobileActivity.class), "4165550102");

        backHomeWithSuccess();
        // A bill of 30 split two ways gives 15 each. 4165550101 already had 120, so it ends at
        // 135.
        assertEquals(120 + 15, account("S1001", "4165550101").get("points").getAsInt());
        assertEquals(15, account("S1001", "4165550102").get("points").getAsInt());
        List<String> sent = StubControl.requests().subList(before, StubControl.requests().size());
        // Both parties are earned through exactly one POST to the batch endpoint, found by the
        // request line's prefix.
        assertEquals(1, sent.stream().filter(r -> r.startsWith("POST /v1/rewards/earn/batch")).count());
    }

    @Test
    public void surveyEndScreenSendsTheRatings() {
        // With rewardsSurvey set, the end screen with ratings appears after earning instead of the
        // return home.
        StubControl.call("POST", "/_stub/earn/flags?store=S1001&rewardsSurvey=true", null);
        enterPhone(toEnterMobile("S1001", "25"), "4165550101");
        RewardsGainEndActivity end = Screens.next(RewardsGainEndActivity.class);
        assertTrue(Screens.visibleTexts(end.getWindow().getDecorView()).contains(end.getString(R.string.points_earned, 25)));

        ViewGroup ratings = end.findViewById(R.id.gain_end_rating_container);
        // rating_4 in the first row and the ninth child of the second row's rating bar give 4.0
        // and 9.0. They are sent as SERVICE and RECOMMEND.
        ratings.getChildAt(0).findViewById(R.id.rating_4).performClick();
        ((ViewGroup) ratings.getChildAt(1).findViewById(R.id.long_rating_rating_bar)).getChildAt(8).performClick();
        end.findViewById(R.id.gain_end_submit).performClick();

        Screens.next(MainSelectionActivity.class);
        JsonElement sent = account("S1001", "4165550101").get("ratings");
        // Compared as exact JSON text, so field order and number format both matter.
        assertEquals("[{\"point\":4.0,\"type\":\"SERVICE\"},{\"point\":9.0,\"type\":\"RECOMMEND\"}]", sent.toString());
    }

    @Test
    public void earnLaterStoreQueuesATicketInsteadOfEarning() {
        MainSelectionActivity main = Screens.start(Screens.login("S3003", "erin", "4321"));
        Screens.tap(main, main.getString(R.string.main_selection_gain_rewards_no_membership));
        RewardsGainEnterQuantityActivity quantity = Screens.next(RewardsGainEnterQuantityActivity.class);
        ((android.widget.GridView) quantity.findViewById(R.id.amount_container)).performItemClick(null, 2, 2);
        // Picks the grid item at position 2. The request line checked below expects amount=3.0.
        quantity.findViewById(R.id.next_btn).performClick();

        // With no flag posted, S3003 queues an earn-later ticket and opens the operator password
        // screen.
        Screens.next(OperatorPasswordActivity.class);
        List<PrintDelegate> tasks = ((RewardsApplication) Screens.app()).getPrintThread().getPrintTasks();
        assertEquals(1, tasks.size());
        assertTrue(tasks.get(0) instanceof RewardsPrintInfo.RewardsEarnLaterInfo);
        assertTrue(StubControl.requests().contains("GET /v1/rw/rewards/earn_later?amount=3.0"));
        // 6045550104 keeps its 9 points, so nothing was earned on an account.
        assertEquals(9, account("S3003", "6045550104").get("points").getAsInt());
    }

    @Test
    public void staffFacingPosStoreConfirmsAnUnknownPhoneInsteadOfTextingACode() {
        MainSelectionActivity main = Screens.start(Screens.login("S2002", "carol", "2468"));
        Screens.tap(main, main.getString(R.string.main_selection_gain_rewards_no_membership));
        RewardsEnterTableNumberActivity table = Screens.next(RewardsEnterTableNumberActivity.class);
        ((EditText) table.findViewById(R.id.enter_amount_table_number)).setText("7");
        table.findViewById(R.id.enter_table_continue).performClick();
        RewardsGainPOSEnterAmountActivity pos = Screens.next(RewardsGainPOSEnterAmountActivity.class);
        // The POS amount screen takes its amount from a notification. Here the notification is
        // handed straight to handleNotification with an amount of "20".
        android.os.Bundle data = new android.os.Bundle();
        data.putString("amount", "20");
        pos.handleNotification("externalPayAmountNotification", new Intent("externalPayAmountNotification").putExtra("data", data));

        RewardsGainEnterMobileActivity mobile = Screens.next(RewardsGainEnterMobileActivity.class);
        enterPhone(mobile, "6175550199");
        // An unknown phone at this store opens MobileNumberConfirmationActivity. Its result is fed
        // back to the phone screen by hand.
        Intent confirm = Screens.nextStarted();
        MobileNumberConfirmationActivity confirmation = Screens.start(confirm);
        confirmation.findViewById(R.id.confirm_continue).performClick();
        shadowOf(mobile).receiveResult(confirm, shadowOf(confirmation).getResultCode(), shadowOf(confirmation).getResultIntent());

        backHomeWithSuccess();
        // The new phone's account then holds 40 points, and no code was issued for it.
        assertEquals(40, account("S2002", "6175550199").get("points").getAsInt());
        assertTrue("no code is texted", StubControl.call("GET", "/_stub/member/code?store=S2002&phone=6175550199", null).isJsonNull());
        // Exactly one print task is queued.
        assertEquals(1, ((RewardsApplication) Screens.app()).getPrintThread().getPrintTasks().size());
    }

    @Test
    public void scannedCustomerQrEarnsAndOtherScansAreRefused() {
        // In external scanner mode, the scan button starts ExternalScannerActivity, which scan
        // asserts.
        RewardsUtil.setIsExternalScanner(Screens.app(), true);
        RewardsGainEnterMobileActivity mobile = toEnterMobile("S1001", "25");

        int before = StubControl.requests().size();
        // A coupon QR sends no request. An unknown membership card gets a toast. The customer QR
        // for C1002 earns.
        scan(mobile, new QRScanResult.CouponQRResult("WELCOME10", "cp-1001-1", "C1001", null));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(before, StubControl.requests().size());
        scan(mobile, new QRScanResult.MembershipCardQRResult("MC999"));
        assertTrue(Screens.waitUntil(() -> "Card MC999 belongs to no rewards account at this store.".equals(ShadowToast.getTextOfLatestToast())));
        scan(mobile, new QRScanResult.CustomerQRResult("C1002"));

        backHomeWithSuccess();
        // The 25 points land on 4165550102, which the test pairs with C1002. 4165550101 keeps its
        // 120.
        assertEquals(25, account("S1001", "4165550102").get("points").getAsInt());
        assertEquals(120, account("S1001", "4165550101").get("points").getAsInt());
    }

    // ------------------------------------------------------------------ helpers

    /** The flow ends on the home screen with the "rewards successful" toast. */
    private static void backHomeWithSuccess() {
        // The home intent is checked but not started. The success message travels as the
        // toastMessage extra.
        Intent home = Screens.nextStarted();
        assertEquals(MainSelectionActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(Screens.app().getString(R.string.rewards_successful), home.getStringExtra("toastMessage"));
    }

    /** Logs in, taps Earn on the home screen, enters the amount, and picks "earn rewards" on the membership choice. */
    private static RewardsGainEnterMobileActivity toEnterMobile(String store, String amount) {
        startEarning(store, amount);
        // With no extra flags, picking earn rewards leads straight to the phone screen.
        return Screens.next(RewardsGainEnterMobileActivity.class);
    }

    private static void startEarning(String store, String amount) {
        // Always logs in as alice, whatever the store. The S3003 tests call Screens.login with
        // erin themselves.
        MainSelectionActivity main = Screens.start(Screens.login(store, "alice", "1234"));
        Screens.tap(main, main.getString(R.string.main_selection_gain_rewards_with_membership));
        RewardsGainEnterAmountActivity enter = Screens.next(RewardsGainEnterAmountActivity.class);
        ((EditText) enter.findViewById(R.id.enter_amount_field)).setText(amount);
        enter.findViewById(R.id.enter_amount_confirm).performClick();
        MembershipSelectionActivity selection = Screens.next(MembershipSelectionActivity.class);
        // After this tap the caller expects either the choose-reward screen or the phone screen.
        selection.findViewById(R.id.membership_selection_gain_rewards).performClick();
    }

    private static void enterPhone(Activity mobile, String phone) {
        ((SnappyTelephoneField) mobile.findViewById(R.id.enter_mobile_mobile_field)).getInputField().setText(phone);
        // Tapping next submits the number. For an unknown phone, the validation view then appears
        // on the same screen.
        mobile.findViewById(R.id.enter_mobile_next_button).performClick();
    }

    /** Taps the scan button and returns this code as the external scanner would. */
    private static void scan(Activity mobile, QRScanResult code) {
        mobile.findViewById(R.id.enter_mobile_scan_client_button).performClick();
        Intent scanner = Screens.nextStarted();
        assertEquals(ExternalScannerActivity.class.getName(), scanner.getComponent().getClassName());
        // The QRScanResult is returned in the qrCodeUrl extra with RESULT_OK.
        shadowOf(mobile).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("qrCodeUrl", code));
    }

    /** The stand-in's account of a phone at a store (null when there is none). */
    private static JsonObject account(String store, String phone) {
        JsonElement e = StubControl.call("GET", "/_stub/earn/customer?store=" + store + "&phone=" + phone, null);
        // JSON null means the stub server has no account for this phone at this store.
        return e.isJsonNull() ? null : e.getAsJsonObject();
    }
}
