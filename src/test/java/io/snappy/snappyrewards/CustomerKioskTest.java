/*
 * Drives the app's customer kiosk screens under Robolectric against a stub server that StubControl
 * resets before each test. Each test logs in and opens screens through the Screens helper. It
 * clicks and types, then checks two things: the screen reached, and what the stub server recorded
 * for the phone, which standIn reads back as JSON. Asynchronous work is awaited with
 * Screens.waitUntil or by idling the main looper. Results of started activities are fed back by
 * hand with receiveResult.
 */
package io.snappy.snappyrewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;


import io.snappy.common.view.SnappyTelephoneField;
import io.snappy.snappyrewards.activity.CountDownActivity;
import io.snappy.snappyrewards.activity.CustomerApproveMembershipPayActivity;
import io.snappy.snappyrewards.activity.CustomerMobileValidationActivity;
import io.snappy.snappyrewards.activity.CustomerCheckedInActivity;
import io.snappy.snappyrewards.activity.CustomerPurchaseCustomizationActivity;
import io.snappy.snappyrewards.activity.CustomerPurchaseEndActivity;
import io.snappy.snappyrewards.activity.CustomerWelcomeActivity;
import io.snappy.snappyrewards.activity.GiftCardLoginActivity;
import io.snappy.snappyrewards.activity.GiftCardPurchaseActivity;
import io.snappy.snappyrewards.activity.GiftCardSummaryActivity;
import io.snappy.snappyrewards.activity.OperatorPasswordActivity;
import io.snappy.snappyrewards.model.OperatorStartMembershipPayRequest;
import io.snappy.snappyrewards.model.RewardsFlowContext;
import io.snappy.snappyrewards.service.SnappyRewardsRESTService;
import io.snappy.snappyrewards.util.RewardsUtil;
import stubserver.StubControl;

/** Customer (kiosk) mode: check in, balances, idle countdown, purchase and fee requests; selling a gift card. */
@RunWith(RobolectricTestRunner.class)
public class CustomerKioskTest {

    @Before
    public void freshServer() {
        // Resets the stub server before every test, so check-ins and codes recorded by one test
        // are not read by the next.
        StubControl.reset();
    }

    @Test
    public void customerModeOpensCheckInAndAsksOperationPasswordOnFirstRun() {
        // Set before login. With Customer mode set, the login's next screen is
        // CustomerWelcomeActivity, as asserted below.
        RewardsUtil.setOperationMode(Screens.app(), RewardsUtil.OPERATION_MODE.Customer);
        Intent next = Screens.login("S1001", "alice", "1234");
        assertEquals(CustomerWelcomeActivity.class.getName(), next.getComponent().getClassName());
        Screens.start(next);

        // This test stores no operation password for S1001, so the welcome screen opens the
        // password prompt with enterMode true.
        OperatorPasswordActivity prompt = Screens.next(OperatorPasswordActivity.class);
        assertTrue(prompt.getIntent().getBooleanExtra("enterMode", false));
        ((EditText) prompt.findViewById(R.id.operator_password_field)).setText("2468");
        prompt.findViewById(R.id.operator_password_done).performClick();
        // The password typed in the prompt is saved for the store id S1001.
        assertEquals("2468", RewardsUtil.getOperationPassword(Screens.app(), "S1001"));

        // Opening the welcome screen a second time starts nothing, because a password is now
        // stored.
        Screens.start(new Intent(Screens.app(), CustomerWelcomeActivity.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(Screens.app()).getNextStartedActivity());
    }

    @Test
    public void phoneChecksInAndSeesBalanceFromStandIn() {
        CustomerWelcomeActivity welcome = welcome();
        SnappyTelephoneField phone = welcome.findViewById(R.id.phone_field);
        // Nine digits, one fewer than the ten-digit numbers used elsewhere. It is refused with
        // error_invalid_mobile on the input field and no screen opens.
        phone.getInputField().setText("416555010");
        welcome.findViewById(R.id.check_in).performClick();
        assertEquals(welcome.getString(R.string.error_invalid_mobile), String.valueOf(phone.getInputField().getError()));

        phone.getInputField().setText("4165550101");
        welcome.findViewById(R.id.check_in).performClick();
        // Ten digits check in and lead to the checked-in screen.
        CustomerCheckedInActivity checkedIn = Screens.next(CustomerCheckedInActivity.class);

        // The balance line is built from the same string resource with "$50", so the test does not
        // depend on the resource's wording.
        String balance = checkedIn.getString(R.string.membership_deposit_current_balance, "$50");
        // Waits for the VIP status view to turn visible before reading texts, so the balance and
        // the name loaded asynchronously are on screen.
        assertTrue(Screens.waitUntil(() -> checkedIn.findViewById(R.id.membership_deposit_vip_status).getVisibility() == View.VISIBLE));
        assertTrue(Screens.visibleTexts(checkedIn.getWindow().getDecorView()).toString(),
                Screens.visibleTexts(checkedIn.getWindow().getDecorView()).contains(balance));
        assertTrue(Screens.visibleTexts(checkedIn.getWindow().getDecorView()).contains("Maria Chen"));
        // Exactly one CHECK_IN entry is recorded for this phone, so the check-in was sent once.
        JsonArray checkIns = standIn("S1001", "4165550101").getAsJsonArray("checkIns");
        assertEquals(1, checkIns.size());
        assertEquals("CHECK_IN", checkIns.get(0).getAsJsonObject().get("type").getAsString());
    }

    @Test
    public void idleCountdownReturnsToCheckInUnlessTouched() {
        CustomerCheckedInActivity checkedIn = checkIn("4165550101");

        // Advancing the main looper 41 seconds with no touch makes the checked-in screen start
        // CountDownActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(41));
        Intent countdown = Screens.nextStarted();
        assertEquals(CountDownActivity.class.getName(), countdown.getComponent().getClassName());
        CountDownActivity touched = Screens.start(countdown);
        // A touch cancels the countdown with RESULT_CANCELED. Feeding that result back to the
        // checked-in screen starts nothing.
        touched.onUserInteraction();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(touched).getResultCode());
        shadowOf(checkedIn).receiveResult(countdown, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(Screens.app()).getNextStartedActivity());

        // A second idle period starts a new countdown. Left untouched, 11 more seconds finish it
        // with RESULT_OK, and feeding that back sends the checked-in screen to the welcome screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(41));
        countdown = Screens.nextStarted();
        CountDownActivity idle = Screens.start(countdown);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(idle.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(idle).getResultCode());
        shadowOf(checkedIn).receiveResult(countdown, Activity.RESULT_OK, null);
        Screens.next(CustomerWelcomeActivity.class);
    }

    @Test
    public void giftCardAndTopUpRequestsReachStandInAndBadInputIsRefused() {
        CustomerCheckedInActivity checkedIn = checkIn("4165550101");

        checkedIn.findViewById(R.id.giftcard_button).performClick();
        CustomerPurchaseCustomizationActivity gift = Screens.next(CustomerPurchaseCustomizationActivity.class);
        EditText amount = gift.findViewById(R.id.custom_field);
        ViewGroup giftPresets = gift.findViewById(R.id.left_column_buttons);
        // Preset buttons are filled in asynchronously, so the test waits for them before pressing
        // continue.
        assertTrue(Screens.waitUntil(() -> giftPresets.getChildCount() > 0));
        // An empty amount gives a toast. Then 5 and 600 give the too-small and too-large toasts,
        // with limits of 10.0 and 500.0, before 40 is accepted.
        gift.findViewById(R.id.continue_btn).performClick();
        assertEquals(gift.getString(R.string.error_amount_empty), ShadowToast.getTextOfLatestToast());
        amount.setText("5");
        gift.findViewById(R.id.continue_btn).performClick();
        assertEquals(gift.getString(R.string.error_amount_too_small, 10.0), ShadowToast.getTextOfLatestToast());
        amount.setText("600");
        gift.findViewById(R.id.continue_btn).performClick();
        assertEquals(gift.getString(R.string.error_amount_too_large, 500.0), ShadowToast.getTextOfLatestToast());
        amount.setText("40");
        ((MaterialCheckBox) gift.findViewById(R.id.email_checkbox)).setChecked(true);
        ((EditText) gift.findViewById(R.id.email_field)).setText("maria@");
        // With the email checkbox ticked, "maria@" is refused as an error on the TextInputLayout,
        // not as a toast.
        gift.findViewById(R.id.continue_btn).performClick();
        assertEquals(gift.getString(R.string.error_invalid_email),
                String.valueOf(((TextInputLayout) gift.findViewById(R.id.email_input_layout)).getError()));
        ((EditText) gift.findViewById(R.id.email_field)).setText("maria@example.com");
        gift.findViewById(R.id.continue_btn).performClick();
        // A valid amount and email start CustomerPurchaseEndActivity.
        assertEquals(CustomerPurchaseEndActivity.class.getName(), Screens.nextStarted().getComponent().getClassName());

        // The top-up starts from the same checked-in screen and picks the first preset button
        // instead of typing an amount.
        checkedIn.findViewById(R.id.membership_deposit_button).performClick();
        CustomerPurchaseCustomizationActivity topUp = Screens.next(CustomerPurchaseCustomizationActivity.class);
        ViewGroup presets = topUp.findViewById(R.id.left_column_buttons);
        assertTrue(Screens.waitUntil(() -> presets.getChildCount() > 0));
        presets.getChildAt(0).performClick();
        topUp.findViewById(R.id.continue_btn).performClick();
        assertEquals(CustomerPurchaseEndActivity.class.getName(), Screens.nextStarted().getComponent().getClassName());

        JsonArray checkIns = standIn("S1001", "4165550101").getAsJsonArray("checkIns");
        // Three entries in order: the check-in, the gift card, then the deposit. The typed 40 is
        // recorded as 4000 cents, and the first preset is expected to be 2000 cents.
        assertEquals(3, checkIns.size());
        JsonObject giftRequest = checkIns.get(1).getAsJsonObject();
        assertEquals("GIFT_CARD", giftRequest.get("type").getAsString());
        assertEquals(4000, giftRequest.getAsJsonObject("data").get("amountInCents").getAsLong());
        assertEquals("maria@example.com", giftRequest.getAsJsonObject("data").get("email").getAsString());
        JsonObject depositRequest = checkIns.get(2).getAsJsonObject();
        assertEquals("DEPOSIT", depositRequest.get("type").getAsString());
        assertEquals(2000, depositRequest.getAsJsonObject("data").get("amountInCents").getAsLong());
    }

    @Test
    public void feeRequestIsSentAndTheButtonComesBackOnTheOperatorsAnswer() {
        CustomerWelcomeActivity welcome = welcome();
        RewardsApplication app = (RewardsApplication) Screens.app();
        // Once the welcome screen has started, the app's topic list includes both the approved and
        // the rejected membership-pay topics for S1001.
        assertTrue(app.getGCMTopicList().contains("S1001-operatormembershippayapproved"));
        assertTrue(app.getGCMTopicList().contains("S1001-operatormembershippayrejected"));
        // Set on the store object held by SnappySingleton before check-in. The test then expects
        // the fee button to become visible.
        io.snappy.common.util.SnappySingleton.getStore().features.membershipSeparateRegistrationSupported = true;
        CustomerCheckedInActivity checkedIn = checkIn(welcome, "4165550102");
        View fee = checkedIn.findViewById(R.id.membership_fee_pay_button);
        assertTrue(Screens.waitUntil(() -> fee.getVisibility() == View.VISIBLE));

        // Confirming the dialog sends a PAY_FEE request, and the button is expected to turn
        // disabled.
        fee.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Screens.waitUntil(() -> !fee.isEnabled()));
        JsonObject request = standIn("S1001", "4165550102").getAsJsonArray("checkIns").get(1).getAsJsonObject();
        assertEquals("PAY_FEE", request.get("type").getAsString());

        // The broadcast's data bundle carries the id of the PAY_FEE request recorded by the stub
        // server. After it arrives, the button is expected to be enabled again.
        Bundle data = new Bundle();
        data.putString("requestId", request.get("id").getAsString());
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("operatorRejectMembershipFeePayNotification").putExtra("data", data));
        assertTrue(Screens.waitUntil(fee::isEnabled));
    }

    @Test
    public void giftCardIsSoldToAVerifiedPhoneAndHeldByTheStandIn() {
        // Only the login is needed here; the intent it returns is not started. The gift card login
        // screen is opened directly with an empty flow context.
        Screens.login("S1001", "alice", "1234");
        GiftCardLoginActivity login = Screens.start(new Intent(Screens.app(), GiftCardLoginActivity.class)
                .putExtra("flowContext", new RewardsFlowContext()));
        ((SnappyTelephoneField) login.findViewById(R.id.enter_mobile_mobile_field)).getInputField().setText("6475550199");
        login.findViewById(R.id.enter_mobile_next_button).performClick();
        // Waits until the stub server has a giftCardCode for this phone. Typing that code into the
        // validation field is enough to open the purchase screen; no button is pressed.
        assertTrue(Screens.waitUntil(() -> standIn("S1001", "6475550199") != null && standIn("S1001", "6475550199").has("giftCardCode")));

        ((EditText) login.findViewById(R.id.validate_view_edit)).setText(standIn("S1001", "6475550199").get("giftCardCode").getAsString());
        GiftCardPurchaseActivity purchase = Screens.next(GiftCardPurchaseActivity.class);
        ((EditText) purchase.findViewById(R.id.enter_amount_field)).setText("30");
        // Continuing with 30 opens the operator password prompt. Feeding RESULT_OK back lets the
        // sale go on to the summary screen.
        purchase.findViewById(R.id.enter_amount_continue).performClick();
        Intent prompt = Screens.nextStarted();
        assertEquals(OperatorPasswordActivity.class.getName(), prompt.getComponent().getClassName());
        shadowOf(purchase).receiveResult(prompt, Activity.RESULT_OK, null);

        Screens.next(GiftCardSummaryActivity.class);
        // The stub server holds one card of 30.0 with status APPROVED for this phone.
        JsonArray cards = standIn("S1001", "6475550199").getAsJsonArray("giftCards");
        assertEquals(1, cards.size());
        assertEquals(30.0, cards.get(0).getAsJsonObject().get("amount").getAsDouble(), 0.001);
        assertEquals("APPROVED", cards.get(0).getAsJsonObject().get("status").getAsString());
    }

    @Test
    public void operatorStartedPaymentIsApprovedByTheCustomerAfterTheCode() {
        CustomerWelcomeActivity welcome = welcome();
        // Uses OperatorModeTest.appCall to make the operator-side REST calls from this screen: it
        // checks in the customer, then starts a payment of 1500 for C1001.
        OperatorModeTest.appCall(welcome, (c, cb) -> SnappyRewardsRESTService.checkInCustomer(c, "4165550101", cb));
        OperatorStartMembershipPayRequest start = new OperatorStartMembershipPayRequest();
        start.customerId = "C1001";
        start.amount = 1500;
        OperatorModeTest.appCall(welcome, (c, cb) -> SnappyRewardsRESTService.initiateMembershipPayment(c, start, cb));
        Bundle data = new Bundle();
        data.putString("telephone", "4165550101");
        data.putString("customerId", "C1001");
        // Broadcast by hand with the phone and customer id. It opens the mobile validation screen.
        LocalBroadcastManager.getInstance(welcome).sendBroadcast(
                new Intent("operatorMembershipPayNotification").putExtra("data", data));

        CustomerMobileValidationActivity validation = Screens.next(CustomerMobileValidationActivity.class);
        // A one-element array, because a lambda cannot assign to a local variable but can store
        // the polled code in an array slot.
        String[] code = {null};
        assertTrue(Screens.waitUntil(() -> (code[0] = stubText("/_stub/member/code?store=S1001&phone=4165550101")) != null));
        ((EditText) validation.findViewById(R.id.validate_view_edit)).setText(code[0]);
        CustomerApproveMembershipPayActivity approve = Screens.next(CustomerApproveMembershipPayActivity.class);
        approve.findViewById(R.id.approve_btn).performClick();

        // Approving finishes the screen. The balance is then expected at 35.0, and the first
        // check-in's pending payment is expected to be APPROVED.
        assertTrue(Screens.waitUntil(approve::isFinishing));
        JsonObject maria = standIn("S1001", "4165550101");
        assertEquals(35.0, maria.get("balance").getAsDouble(), 0.001);
        assertEquals("APPROVED", maria.getAsJsonArray("checkIns").get(0).getAsJsonObject()
                .getAsJsonObject("pendingPayment").get("status").getAsString());
    }

    // ------------------------------------------------------------------ helpers

    /** Logs in at S1001 in Customer mode with the operation password set, and opens the check-in screen. */
    private static CustomerWelcomeActivity welcome() {
        // Sets Customer mode and an operation password before login, so login lands on the
        // check-in screen without the first-run password prompt.
        RewardsUtil.setOperationMode(Screens.app(), RewardsUtil.OPERATION_MODE.Customer);
        RewardsUtil.setOperationPassword(Screens.app(), "2468", "S1001");
        return Screens.start(Screens.login("S1001", "alice", "1234"));
    }

    private static CustomerCheckedInActivity checkIn(String telephone) {
        // Each call logs in again through welcome().
        return checkIn(welcome(), telephone);
    }

    private static CustomerCheckedInActivity checkIn(CustomerWelcomeActivity welcome, String telephone) {
        ((SnappyTelephoneField) welcome.findViewById(R.id.phone_field)).getInputField().setText(telephone);
        // Types the phone and taps check in. The caller gets the checked-in screen, or the
        // assertion in Screens.next fails.
        welcome.findViewById(R.id.check_in).performClick();
        return Screens.next(CustomerCheckedInActivity.class);
    }

    /** The stand-in's account of a phone at a store (null when none). */
    static JsonObject standIn(String storeId, String telephone) {
        // Any answer that is not a JSON object, such as JSON null, becomes null. This lets callers
        // poll until an account appears.
        JsonElement e = StubControl.call("GET", "/_stub/kiosk/customer?storeId=" + storeId + "&telephone=" + telephone, null);
        return e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    private static String stubText(String path) {
        JsonElement e = StubControl.call("GET", path, null);
        // JSON null means nothing has been recorded yet. Any other answer is read as a string,
        // such as a validation code.
        return e.isJsonNull() ? null : e.getAsString();
    }
}
