/*
 * Robolectric tests that drive the operator screens against a stub server, which StubControl
 * resets before each test. Each test logs in through Screens.login with operator mode set. It
 * seeds state by running the app's own REST calls through appCall, then broadcasts the check-in
 * notification so the customer list reloads. From there it opens rows, taps buttons and confirms
 * dialogs. The assertions read the stub's stored customer record through
 * CustomerKioskTest.standIn. The order matters: check in, then refresh, and only then wait for an
 * exact row count and open a row.
 */
package io.snappy.snappyrewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BiConsumer;

import cz.msebera.android.httpclient.Header;
import io.snappy.common.util.ErrorREST;
import io.snappy.common.util.SnappyRequestCallback;
import io.snappy.snappyrewards.activity.OperatorCustomerDetailActivity;
import io.snappy.snappyrewards.activity.OperatorCustomerPurchaseRequestActivity;
import io.snappy.snappyrewards.activity.OperatorMainActivity;
import io.snappy.snappyrewards.activity.OperatorMembershipDepositActivity;
import io.snappy.snappyrewards.activity.OperatorPurchaseRequestDoneActivity;
import io.snappy.snappyrewards.activity.OperatorRedeemActivity;
import io.snappy.snappyrewards.activity.OperatorWaitingMembershipPayActivity;
import io.snappy.snappyrewards.activity.RewardsGainEnterAmountActivity;
import io.snappy.snappyrewards.model.CustomerPurchaseRequest;
import io.snappy.snappyrewards.service.SnappyRewardsRESTService;
import io.snappy.snappyrewards.util.RewardsUtil;
import stubserver.StubControl;

/** Operator mode: the checked-in list, a customer's detail, requests, deposit and the two-tablet payment. */
@RunWith(RobolectricTestRunner.class)
public class OperatorModeTest {

    @Before
    public void freshServer() {
        // Every test starts from the stub's seeded records. The numbers asserted below depend on
        // them, for example the $50 balance that the rejected top-up leaves untouched.
        StubControl.reset();
    }

    @Test
    public void operatorModeOpensCheckedInListAndRefreshesOnCheckInPush() {
        OperatorMainActivity main = operatorMain();
        RecyclerView list = main.findViewById(R.id.customer_list);
        // The list has no rows until a customer checks in. waitUntil reports whether the condition
        // came true, so a list that never empties fails here.
        assertTrue(Screens.waitUntil(() -> list.getAdapter().getItemCount() == 0));

        // A check-in followed by a 4000-cent gift-card request for the same phone yields two rows:
        // the customer and the request.
        appCall(main, (c, cb) -> SnappyRewardsRESTService.checkInCustomer(c, "4165550101", cb));
        appCall(main, (c, cb) -> SnappyRewardsRESTService.customerGiftcardPurchase(c, request("4165550101", 4000, null), cb));
        // Calls made straight to the REST service send no push, so the broadcast is what makes the
        // list reload.
        refresh(main);

        // Row 0 is the checked-in customer and row 1 the request. Each row type opens a different
        // screen when clicked.
        assertTrue(Screens.waitUntil(() -> list.getChildCount() == 2));
        assertTrue(Screens.visibleTexts(list.getChildAt(0)).contains("Maria Chen"));
        assertTrue(Screens.visibleTexts(list.getChildAt(1)).contains(main.getString(R.string.giftcard_request)));
        list.getChildAt(0).performClick();
        Screens.next(OperatorCustomerDetailActivity.class);
        list.getChildAt(1).performClick();
        Screens.next(OperatorCustomerPurchaseRequestActivity.class);
    }

    @Test
    public void customerDetailEarnsPointsForAnAmountAndDoneChecksOut() {
        // A second store and operator are used, so the points read below come from S2002's copy of
        // the customer.
        OperatorMainActivity main = operatorMain("S2002", "carol", "2468");
        appCall(main, (c, cb) -> SnappyRewardsRESTService.checkInCustomer(c, "4165550101", cb));
        OperatorCustomerDetailActivity detail = openFirstRow(main, OperatorCustomerDetailActivity.class);
        EditText amount = detail.findViewById(R.id.enter_amount_field);
        // Earn stays disabled while the amount field is empty.
        assertFalse(detail.findViewById(R.id.earn_button).isEnabled());

        // "0" enables Earn, but after the confirm dialog the screen rejects a zero amount with the
        // empty-amount toast.
        amount.setText("0");
        detail.findViewById(R.id.earn_button).performClick();
        confirmLatestDialog();
        assertEquals(detail.getString(R.string.error_amount_empty), ShadowToast.getTextOfLatestToast());

        // The field treats typed digits as cents: "1250" is shown as "$12.50".
        amount.setText("1250");
        assertEquals("$12.50", amount.getText().toString());
        detail.findViewById(R.id.earn_button).performClick();
        confirmLatestDialog();
        // The earn on $12.50 has posted once the stub's points reach 65. Afterwards the field is
        // cleared for the next amount.
        assertTrue(Screens.waitUntil(() -> CustomerKioskTest.standIn("S2002", "4165550101").get("points").getAsInt() == 65));
        assertTrue(Screens.waitUntil(() -> amount.getText().length() == 0));

        // Done, once confirmed, checks the customer out. The screen finishes and the stub's
        // checkIns list becomes empty.
        detail.findViewById(R.id.done_btn).performClick();
        confirmLatestDialog();
        assertTrue(Screens.waitUntil(detail::isFinishing));
        assertEquals(0, CustomerKioskTest.standIn("S2002", "4165550101").getAsJsonArray("checkIns").size());
    }

    @Test
    public void operatorRedeemsARewardForTheCustomerAndThePointsFall() {
        OperatorMainActivity main = operatorMain();
        appCall(main, (c, cb) -> SnappyRewardsRESTService.checkInCustomer(c, "4165550101", cb));
        OperatorCustomerDetailActivity detail = openFirstRow(main, OperatorCustomerDetailActivity.class);
        View redeem = detail.findViewById(R.id.redeem_button);
        // Redeem is enabled only after the detail screen has loaded the customer.
        assertTrue(Screens.waitUntil(redeem::isEnabled));

        redeem.performClick();
        // The started intent is kept because Robolectric does not deliver activity results on its
        // own. The redeem screen's result code and data are handed back to the detail screen by
        // hand further down.
        Intent opened = Screens.nextStarted();
        OperatorRedeemActivity redeemScreen = Screens.start(opened);
        RecyclerView rewards = redeemScreen.findViewById(R.id.redeem_item_container);
        assertTrue(Screens.waitUntil(() -> rewards.getChildCount() > 0));
        rewards.getChildAt(0).performClick();
        confirmLatestDialog();
        assertTrue(Screens.waitUntil(redeemScreen::isFinishing));
        shadowOf(detail).receiveResult(opened, shadowOf(redeemScreen).getResultCode(), shadowOf(redeemScreen).getResultIntent());

        // The detail screen reports the reward it received from the redeem screen's result, here
        // "Free coffee", and the stub's points fall to 70.
        assertEquals(detail.getString(R.string.redeem_successful, "Free coffee"), ShadowToast.getTextOfLatestToast());
        assertEquals(70, CustomerKioskTest.standIn("S1001", "4165550101").get("points").getAsInt());
    }

    @Test
    public void giftCardRequestIsApprovedAndTopUpRequestRejected() {
        OperatorMainActivity main = operatorMain();
        appCall(main, (c, cb) -> SnappyRewardsRESTService.checkInCustomer(c, "4165550101", cb));
        appCall(main, (c, cb) -> SnappyRewardsRESTService.customerGiftcardPurchase(c, request("4165550101", 4000, "maria@example.com"), cb));
        appCall(main, (c, cb) -> SnappyRewardsRESTService.membershipCustomerDeposit(c, request("4165550101", 2000, null), cb));
        refresh(main);

        // Three rows: the customer, the gift-card request and the top-up request. Row 1 is the
        // gift-card request.
        OperatorCustomerPurchaseRequestActivity gift = openRow(main, 1, 3, OperatorCustomerPurchaseRequestActivity.class);
        gift.findViewById(R.id.edit_button).performClick();
        EditText amount = gift.findViewById(R.id.custom_field);
        // Confirming an empty edited amount is refused with the deposit error toast, and the
        // screen stays open.
        amount.setText("");
        gift.findViewById(R.id.confirm_button).performClick();
        assertEquals(gift.getString(R.string.error_membership_deposit), ShadowToast.getTextOfLatestToast());
        // A typed decimal point is accepted as well and formatted the same way as digits-only
        // input: "12.50" is shown as "$12.50".
        amount.setText("12.50");
        assertEquals("$12.50", amount.getText().toString());
        gift.findViewById(R.id.confirm_button).performClick();
        OperatorPurchaseRequestDoneActivity done = Screens.next(OperatorPurchaseRequestDoneActivity.class);
        assertTrue(Screens.visibleTexts(done.getWindow().getDecorView()).contains("$12.50"));
        JsonObject maria = CustomerKioskTest.standIn("S1001", "4165550101");
        JsonArray cards = maria.getAsJsonArray("giftCards");
        // The newest gift card carries the edited $12.50, not the $40.00 requested. Two checkIns
        // remain: the customer and the still-pending top-up.
        assertEquals(12.5, cards.get(cards.size() - 1).getAsJsonObject().get("amount").getAsDouble(), 0.001);
        assertEquals(2, maria.getAsJsonArray("checkIns").size());

        refresh(main);
        // After the approval the list holds two rows, and row 1 is now the top-up request.
        OperatorCustomerPurchaseRequestActivity topUp = openRow(main, 1, 2, OperatorCustomerPurchaseRequestActivity.class);
        topUp.findViewById(R.id.reject_button).performClick();
        assertTrue(Screens.waitUntil(topUp::isFinishing));
        // Reject finishes with RESULT_OK. It removes the request from checkIns and leaves the
        // balance at its seeded 50.0.
        assertEquals(Activity.RESULT_OK, shadowOf(topUp).getResultCode());
        maria = CustomerKioskTest.standIn("S1001", "4165550101");
        assertEquals(1, maria.getAsJsonArray("checkIns").size());
        assertEquals(50.0, maria.get("balance").getAsDouble(), 0.001);
    }

    @Test
    public void requestEditedWithoutRetypingKeepsItsCents() {
        OperatorMainActivity main = operatorMain();
        appCall(main, (c, cb) -> SnappyRewardsRESTService.checkInCustomer(c, "4165550101", cb));
        appCall(main, (c, cb) -> SnappyRewardsRESTService.customerGiftcardPurchase(c, request("4165550101", 4025, null), cb));
        refresh(main);

        // The gift-card request is for 4025 cents. Edit followed straight away by Confirm, with
        // nothing typed, must keep the prefilled $40.25, cents included.
        OperatorCustomerPurchaseRequestActivity gift = openRow(main, 1, 2, OperatorCustomerPurchaseRequestActivity.class);
        gift.findViewById(R.id.edit_button).performClick();
        gift.findViewById(R.id.confirm_button).performClick();
        Screens.next(OperatorPurchaseRequestDoneActivity.class);
        JsonArray cards = CustomerKioskTest.standIn("S1001", "4165550101").getAsJsonArray("giftCards");
        assertEquals(40.25, cards.get(cards.size() - 1).getAsJsonObject().get("amount").getAsDouble(), 0.001);
    }

    @Test
    public void operatorDepositsToAMembersBalance() {
        OperatorMainActivity main = operatorMain();
        // Turns on operator-mode deposits in the shared store settings before the detail screen is
        // opened.
        io.snappy.common.util.SnappySingleton.getStore().settings.rwSettings.depositOnOperatorMode = true;
        appCall(main, (c, cb) -> SnappyRewardsRESTService.checkInCustomer(c, "4165550101", cb));
        OperatorCustomerDetailActivity detail = openFirstRow(main, OperatorCustomerDetailActivity.class);
        // The detail screen has finished loading once Redeem becomes enabled, and only then is its
        // menu used.
        assertTrue(Screens.waitUntil(() -> detail.findViewById(R.id.redeem_button).isEnabled()));

        detail.findViewById(R.id.menu).performClick();
        // Opens the popup menu and picks the membership-deposit entry, which starts the deposit
        // screen.
        Screens.choose(Screens.popupMenu(), R.id.membership_deposit);
        OperatorMembershipDepositActivity deposit = Screens.next(OperatorMembershipDepositActivity.class);
        ((EditText) deposit.findViewById(R.id.enter_amount_field)).setText("12.50");
        deposit.findViewById(R.id.membership_deposit).performClick();

        // On success the deposit screen restarts the operator main screen and passes the success
        // text as a "toastMessage" extra. The balance becomes 50 + 12.50 = 62.5.
        Intent back = Screens.nextStarted();
        assertEquals(OperatorMainActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(deposit.getString(R.string.membership_deposit_success), back.getStringExtra("toastMessage"));
        assertEquals(62.5, CustomerKioskTest.standIn("S1001", "4165550101").get("balance").getAsDouble(), 0.001);
    }

    @Test
    public void twoTabletPaymentIsStartedCancelledThenStartedAndApproved() {
        // The customer's pending payment is recorded on the first check-in entry. Its status is
        // read back from the stub after each step.
        RewardsGainEnterAmountActivity enter = paymentAmountEntered("20");

        enter.findViewById(R.id.enter_amount_confirm).performClick();
        OperatorWaitingMembershipPayActivity waiting = Screens.next(OperatorWaitingMembershipPayActivity.class);
        assertEquals("WAITING_FOR_PAYMENT", pendingPayment().get("status").getAsString());
        // Cancel finishes the waiting screen and marks the pending payment CANCELLED.
        waiting.findViewById(R.id.cancel_btn).performClick();
        assertTrue(Screens.waitUntil(waiting::isFinishing));
        assertEquals("CANCELLED", pendingPayment().get("status").getAsString());

        // The same amount screen still holds "20", so a second confirm starts a new waiting screen
        // for the same bill.
        enter.findViewById(R.id.enter_amount_confirm).performClick();
        OperatorWaitingMembershipPayActivity again = Screens.next(OperatorWaitingMembershipPayActivity.class);
        // Proceed plus the confirm dialog approve the payment. The balance drops from 50 to 30.
        again.findViewById(R.id.proceed_btn).performClick();
        confirmLatestDialog();
        assertTrue(Screens.waitUntil(again::isFinishing));
        assertEquals("APPROVED", pendingPayment().get("status").getAsString());
        assertEquals(30.0, CustomerKioskTest.standIn("S1001", "4165550101").get("balance").getAsDouble(), 0.001);
    }

    @Test
    public void twoTabletPaymentAsksForTheBillToTheCent() {
        // "1.15" must reach the stub as exactly 115 cents. Reading it with getAsLong makes a
        // rounded 114 fail the assertion.
        RewardsGainEnterAmountActivity enter = paymentAmountEntered("1.15");
        enter.findViewById(R.id.enter_amount_confirm).performClick();
        Screens.next(OperatorWaitingMembershipPayActivity.class);
        assertEquals(115, pendingPayment().get("amount").getAsLong());
    }

    // ------------------------------------------------------------------ helpers

    /** A checked-in member's two-tablet payment, from the customer's menu to the amount typed in. */
    private static RewardsGainEnterAmountActivity paymentAmountEntered(String amount) {
        // Shared opening for the two-tablet tests. It checks the customer in, opens their detail
        // screen, picks membership pay from the menu and types the amount without confirming it.
        OperatorMainActivity main = operatorMain();
        appCall(main, (c, cb) -> SnappyRewardsRESTService.checkInCustomer(c, "4165550101", cb));
        OperatorCustomerDetailActivity detail = openFirstRow(main, OperatorCustomerDetailActivity.class);
        detail.findViewById(R.id.menu).performClick();
        Screens.choose(Screens.popupMenu(), R.id.membership_pay);
        RewardsGainEnterAmountActivity enter = Screens.next(RewardsGainEnterAmountActivity.class);
        ((EditText) enter.findViewById(R.id.enter_amount_field)).setText(amount);
        return enter;
    }

    private static OperatorMainActivity operatorMain() {
        // Store S1001 with operator alice is the default. The checked-in customer 4165550101 is
        // read back from that store.
        return operatorMain("S1001", "alice", "1234");
    }

    private static OperatorMainActivity operatorMain(String storeId, String userId, String passCode) {
        // The mode is set before login. The assertion then checks that login leads to the operator
        // main screen, not another home screen.
        RewardsUtil.setOperationMode(Screens.app(), RewardsUtil.OPERATION_MODE.Operator);
        Intent next = Screens.login(storeId, userId, passCode);
        assertEquals(OperatorMainActivity.class.getName(), next.getComponent().getClassName());
        return Screens.start(next);
    }

    private static <T extends Activity> T openFirstRow(OperatorMainActivity main, Class<T> screen) {
        // The broadcast makes the list load the check-in, and exactly one row is expected.
        refresh(main);
        return openRow(main, 0, 1, screen);
    }

    /** Waits for the list to show rows rows, then opens one. */
    private static <T extends Activity> T openRow(OperatorMainActivity main, int row, int rows, Class<T> screen) {
        // The row count must match exactly. This way a list that still shows rows from before a
        // change fails, rather than a wrong row being opened.
        RecyclerView list = main.findViewById(R.id.customer_list);
        assertTrue(Screens.waitUntil(() -> list.getChildCount() == rows));
        list.getChildAt(row).performClick();
        return Screens.next(screen);
    }

    /** The check-in push, as RewardsGcmListenerService broadcasts it: the list reloads. */
    private static void refresh(OperatorMainActivity main) {
        // Sent through LocalBroadcastManager on the main activity's context, the same local
        // channel the app's check-in notification uses.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent(RewardsApplication.REWARDS_CHECK_IN_NOTIFICATION));
    }

    private static void confirmLatestDialog() {
        // The latest dialog must exist and be an AlertDialog. Idling the main looper lets work
        // posted by the click run before the caller asserts.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static CustomerPurchaseRequest request(String telephone, long cents, String email) {
        // Builds a purchase request with the amount in cents. The email may be null, as most tests
        // leave it.
        CustomerPurchaseRequest r = new CustomerPurchaseRequest();
        r.telephone = telephone;
        r.amountInCents = cents;
        r.email = email;
        return r;
    }

    private static JsonObject pendingPayment() {
        // Reads S1001's copy of the customer and takes the pendingPayment of checkIns[0], the
        // single check-in these tests create.
        JsonObject maria = CustomerKioskTest.standIn("S1001", "4165550101");
        return maria.getAsJsonArray("checkIns").get(0).getAsJsonObject().getAsJsonObject("pendingPayment");
    }

    /** Runs one of the app's own calls and waits for its success. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    static void appCall(Activity activity, BiConsumer<Activity, SnappyRequestCallback> call) {
        // Single-element arrays let the anonymous callback set values that the effectively-final
        // rule would otherwise forbid.
        boolean[] done = {false};
        String[] error = {null};
        // The raw SnappyRequestCallback in the BiConsumer type is why rawtypes and unchecked
        // warnings are suppressed.
        call.accept(activity, new SnappyRequestCallback<Object>() {
            @Override
            public void onSuccess(Object response, Header[] headers, int statusCode) {
                done[0] = true;
            }

            @Override
            public void onError(ErrorREST errorREST) {
                // An error also sets done, so the wait ends at once. The non-null message then
                // fails the assertion below and shows what the call reported.
                error[0] = errorREST.getMessage();
                done[0] = true;
            }
        });
        assertTrue(Screens.waitUntil(() -> done[0]));
        assertEquals(null, error[0]);
    }
}
