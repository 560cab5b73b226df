/*
 * Robolectric tests for paying a bill at store S6006 as a member. A bill amount enters through the
 * earn screen, or through a pushed Firebase message, and leads to the membership selection screen.
 * From there it branches to paying from the membership balance, charge cards or a scanned gift
 * card. Logins reuse MemberTest's phone and code helpers. The tip screen's result is handed back
 * to the summary screen by hand, and StubControl flag calls change the store's tip and reward
 * rules for single tests. Balances and card amounts are checked in the stub's record of
 * 4165550161.
 */
package io.snappy.snappyrewards;

import static io.snappy.snappyrewards.MemberTest.enterCode;
import static io.snappy.snappyrewards.MemberTest.enterPhone;
import static io.snappy.snappyrewards.MemberTest.loginMain;
import static io.snappy.snappyrewards.MemberTest.member;
import static io.snappy.snappyrewards.MemberTest.scan;
import static io.snappy.snappyrewards.MemberTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;


import io.snappy.snappyrewards.activity.ChargeCardPayActivity;
import io.snappy.snappyrewards.activity.MainSelectionActivity;
import io.snappy.snappyrewards.activity.MembershipGiftCardPayDoneActivity;
import io.snappy.snappyrewards.activity.MembershipGiftCardPaySummaryActivity;
import io.snappy.snappyrewards.activity.MembershipPayChooseTipActivity;
import io.snappy.snappyrewards.activity.MembershipPayDoneActivity;
import io.snappy.snappyrewards.activity.MembershipPayLoginActivity;
import io.snappy.snappyrewards.activity.MembershipPaySummaryActivity;
import io.snappy.snappyrewards.activity.MembershipSelectionActivity;
import io.snappy.snappyrewards.activity.RewardsGainEnterAmountActivity;
import io.snappy.snappyrewards.activity.RewardsGainEnterMobileActivity;
import io.snappy.snappyrewards.activity.ScanCPActivity;
import io.snappy.snappyrewards.service.RewardsGcmListenerService;
import stubserver.StubControl;

/** Paying a bill at S6006: membership balance with a tip, charge cards, a gift card; the POS-pushed bill. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {

    @Before
    public void freshServer() {
        // Each test starts from the stub's seeded data, such as the member's $40 balance and the
        // seeded card amounts.
        StubControl.reset();
    }

    @Test
    public void memberPaysBillWithTipThenEarnsOnTheBill() {
        MembershipPaySummaryActivity summary = paySummary("20", "4165550161");
        assertEquals("$40.00", text(summary, R.id.membership_balance));
        // The member pays $20 + $3 = $23, which leaves 40 − 23 = 17.
        payWithDefaultTip(summary, R.id.membership_pay);   // 15% of $20

        MembershipPayDoneActivity done = Screens.next(MembershipPayDoneActivity.class);
        assertEquals(17.0, member("4165550161").get("balance").getAsDouble(), 0.001);
        assertEquals("$23.00", text(done, R.id.membership_pay_amount));
        done.findViewById(R.id.membership_done_continue).performClick();
        Screens.next(MainSelectionActivity.class);
        // Points are read only after Continue has taken the member back to main selection.
        assertEquals(50, member("4165550161").get("points").getAsInt());   // 30 + 1 per dollar of the $20 bill
    }

    @Test
    public void storeWithOneTipAndNoDefaultPaysTheBillWithNoTip() {
        // With a single 10% tip and no default, the member pays only the $20 bill, so the balance
        // goes 40 → 20.
        StubControl.call("POST", "/_stub/earn/flags?store=S6006&tips=10", null);
        MembershipPaySummaryActivity summary = paySummary("20", "4165550161");
        payWithDefaultTip(summary, R.id.membership_pay);   // "Other" is highlighted, its field empty

        MembershipPayDoneActivity done = Screens.next(MembershipPayDoneActivity.class);
        assertEquals("$20.00", text(done, R.id.membership_pay_amount));
        assertEquals(20.0, member("4165550161").get("balance").getAsDouble(), 0.001);
    }

    @Test
    public void balanceBelowBillPaysInPartAfterConfirmAndNoRewardsWhereTheStoreSaysNot() {
        StubControl.call("POST", "/_stub/earn/flags?store=S6006&membershipPayNoRewards=true", null);
        MembershipPaySummaryActivity summary = paySummary("50", "4165550161");
        // The total of $57.50 exceeds the $40 balance. A confirm dialog appears, and nothing is
        // deducted until it is accepted.
        payWithDefaultTip(summary, R.id.membership_pay);   // $50 + $7.50 against $40
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(confirm);
        assertEquals(40.0, member("4165550161").get("balance").getAsDouble(), 0.001);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        MembershipPayDoneActivity done = Screens.next(MembershipPayDoneActivity.class);
        // The whole $40 is paid, and 57.50 − 40 = $17.50 is shown as unpaid. Because of the store
        // flag the points stay at their seeded 30.
        assertEquals(0.0, member("4165550161").get("balance").getAsDouble(), 0.001);
        assertEquals("$40.00", text(done, R.id.membership_pay_amount));
        assertEquals("$17.50", text(done, R.id.membership_unpaid_amount));
        done.findViewById(R.id.membership_done_continue).performClick();
        Screens.next(MainSelectionActivity.class);
        assertEquals(30, member("4165550161").get("points").getAsInt());
    }

    @Test
    public void pushedBillOpensSelectionAndEachChoiceStartsItsFlow() {
        MainSelectionActivity main = loginMain();
        // Intents left over from login are cleared, so that the null check below sees only what
        // the pushes start.
        shadowOf(Screens.app()).clearNextStartedActivities();
        // A zero amount and a non-numeric amount are both ignored. Neither starts any screen.
        push("amount", "0");
        push("amount", "twelve");
        assertNull(shadowOf(Screens.app()).getNextStartedActivity());

        push("amount", "20");
        MembershipSelectionActivity selection = Screens.next(MembershipSelectionActivity.class);
        assertEquals("$20.00", text(selection, R.id.membership_bill_amount));

        // Pay and charge card both open the login screen and differ only in the "chargeCard"
        // extra. Each default is the opposite of the expected value, so a missing extra fails.
        selection.findViewById(R.id.membership_selection_pay).performClick();
        Intent pay = Screens.nextStarted();
        assertEquals(MembershipPayLoginActivity.class.getName(), pay.getComponent().getClassName());
        assertFalse(pay.getBooleanExtra("chargeCard", true));
        selection.findViewById(R.id.membership_selection_charge_card).performClick();
        assertTrue(Screens.nextStarted().getBooleanExtra("chargeCard", false));
        // The camera permission is granted before the gift-card choice, which is then expected to
        // start ScanCPActivity for a result.
        shadowOf(Screens.app()).grantPermissions(android.Manifest.permission.CAMERA);
        selection.findViewById(R.id.membership_selection_gift_card).performClick();
        assertEquals(ScanCPActivity.class.getName(), shadowOf(selection).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // The scan intent is cleared so that Screens.next finds the enter-mobile screen started by
        // gain rewards.
        shadowOf(Screens.app()).clearNextStartedActivities();
        selection.findViewById(R.id.membership_selection_gain_rewards).performClick();
        Screens.next(RewardsGainEnterMobileActivity.class);

        // pushed while another screen is in front: that screen restarts main with the pending amount
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        // The restart carries the pushed amount as the double extra "pendingAmount": "15" becomes
        // 15.0.
        push("amount", "15");
        Intent restart = Screens.nextStarted();
        assertEquals(MainSelectionActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(15.0, restart.getDoubleExtra("pendingAmount", 0), 0.001);
        // The intent is cleared before it is delivered by hand, so that Screens.next picks up only
        // the selection screen that main opens for it.
        shadowOf(Screens.app()).clearNextStartedActivities();
        // main is singleTop: the clear-top restart reaches the running main as a new intent
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, restart);
        assertEquals("$15.00", text(Screens.next(MembershipSelectionActivity.class), R.id.membership_bill_amount));
    }

    @Test
    public void chargeCardsPayAcrossTwoCardsAndAnEmptyCardIsDeleted() {
        ChargeCardPayActivity cards = chargeCards("20");
        payButton(cards, 0).performClick();   // CC6001: $15 of $20
        // The copy is effectively final for the lambda, because cards is reassigned further down.
        ChargeCardPayActivity first = cards;
        assertTrue(Screens.waitUntil(() -> first.getString(R.string.remaining_amount_to_pay, "$5.00").equals(text(first, R.id.amount_to_pay))));
        // The stub shows CC6001 emptied, and the screen's remaining amount shows $5.00.
        assertEquals(0.0, chargeCard("CC6001").get("amount").getAsDouble(), 0.001);
        payButton(cards, 1).performClick();   // CC6002: the remaining $5
        Screens.next(MainSelectionActivity.class);
        assertEquals(5.0, chargeCard("CC6002").get("amount").getAsDouble(), 0.001);
        // Paying the rest takes the member home, and the bill earns the same 20 points as a
        // balance payment: 30 → 50.
        assertEquals(50, member("4165550161").get("points").getAsInt());

        cards = chargeCards("8");
        // Tapping pay on a card with nothing left deletes it from the record. chargeCard then
        // returns null.
        payButton(cards, 0).performClick();   // the empty CC6001: delete
        assertTrue(Screens.waitUntil(() -> chargeCard("CC6001") == null));
    }

    @Test
    public void giftCardPaysBillAndItsBalanceFalls() {
        MembershipSelectionActivity selection = selection("20");
        // The scanned link names PGC6001, and the summary shows gift card GC6001 with $30. The $23
        // bill with tip leaves 30 − 23 = 7.
        scan(selection, R.id.membership_selection_gift_card, "https://shop.example/rwa/giftcard?pcode=PGC6001");
        MembershipGiftCardPaySummaryActivity summary = Screens.next(MembershipGiftCardPaySummaryActivity.class);
        assertEquals("$30.00", text(summary, R.id.membership_balance));
        payWithDefaultTip(summary, R.id.membership_pay);

        Screens.next(MembershipGiftCardPayDoneActivity.class);
        assertEquals(7.0, giftCard("GC6001").get("amount").getAsDouble(), 0.001);
    }

    // ------------------------------------------------------------------ helpers

    /** Home, "earn" with the bill amount, and the membership selection screen. */
    static MembershipSelectionActivity selection(String amount) {
        // Screens.tap finds the home button by its label text, not by a view id.
        MainSelectionActivity main = loginMain();
        Screens.tap(main, main.getString(R.string.main_selection_gain_rewards_with_membership));
        RewardsGainEnterAmountActivity enter = Screens.next(RewardsGainEnterAmountActivity.class);
        ((EditText) enter.findViewById(R.id.enter_amount_field)).setText(amount);
        enter.findViewById(R.id.enter_amount_confirm).performClick();
        return Screens.next(MembershipSelectionActivity.class);
    }

    static MembershipPaySummaryActivity paySummary(String amount, String phone) {
        // The phone number is passed both as the phone and to enterCode, and the login is expected
        // to reach the balance summary.
        selection(amount).findViewById(R.id.membership_selection_pay).performClick();
        MembershipPayLoginActivity login = Screens.next(MembershipPayLoginActivity.class);
        enterPhone(login, phone);
        enterCode(login, phone);
        return Screens.next(MembershipPaySummaryActivity.class);
    }

    static ChargeCardPayActivity chargeCards(String amount) {
        // Logs in the fixed member 4165550161 with the charge-card extra set. This leads to the
        // card list instead of the summary.
        selection(amount).findViewById(R.id.membership_selection_charge_card).performClick();
        MembershipPayLoginActivity login = Screens.next(MembershipPayLoginActivity.class);
        enterPhone(login, "4165550161");
        enterCode(login, "4165550161");
        return Screens.next(ChargeCardPayActivity.class);
    }

    static View payButton(ChargeCardPayActivity cards, int position) {
        // The list is measured and laid out at a fixed 4000×1000, so that RecyclerView binds its
        // holders. findViewHolderForAdapterPosition gives null for an unbound position. The
        // assertion message reports the item count, layout manager and child count.
        RecyclerView list = cards.findViewById(R.id.cards_container);
        list.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 4000, 1000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("cards " + list.getAdapter().getItemCount() + " lm " + list.getLayoutManager() + " children " + list.getChildCount(), holder);
        return holder.itemView.findViewById(R.id.pay_button);
    }

    /** Taps Pay, takes the default tip on the tip screen and hands its result back. */
    static void payWithDefaultTip(Activity summary, int payButton) {
        // Intents are cleared first, so the started intent read next is the tip screen's. It is
        // started by hand, and its result code and data are passed back to the summary screen.
        shadowOf(Screens.app()).clearNextStartedActivities();
        summary.findViewById(payButton).performClick();
        ShadowActivity.IntentForResult started = shadowOf(summary).getNextStartedActivityForResult();
        assertEquals(MembershipPayChooseTipActivity.class.getName(), started.intent.getComponent().getClassName());
        shadowOf(Screens.app()).clearNextStartedActivities();
        MembershipPayChooseTipActivity tip = Screens.start(started.intent);
        tip.findViewById(R.id.tip_pay_button).performClick();
        shadowOf(summary).receiveResult(started.intent, shadowOf(tip).getResultCode(), shadowOf(tip).getResultIntent());
    }

    static JsonObject chargeCard(String cardNo) {
        // In the stub's record charge cards sit in the same giftCards array, so the lookup is
        // shared.
        return giftCard(cardNo);
    }

    static JsonObject giftCard(String cardNo) {
        // A linear search by cardNo over 4165550161's cards. It returns null when none matches,
        // which is how a deleted card is detected.
        for (com.google.gson.JsonElement g : member("4165550161").getAsJsonArray("giftCards")) {
            if (cardNo.equals(g.getAsJsonObject().get("cardNo").getAsString())) return g.getAsJsonObject();
        }
        return null;
    }

    /** A POS bill pushed to the store's topic, as Firebase delivers it. */
    static void push(String... keyValues) {
        // The message comes from the store's external-amount topic. Arguments are key/value pairs,
        // so an odd count throws on keyValues[i + 1].
        RemoteMessage.Builder b = new RemoteMessage.Builder("S6006@fcm.example");
        b.addData("from", "/topics/S6006-externalamount");
        for (int i = 0; i < keyValues.length; i += 2) b.addData(keyValues[i], keyValues[i + 1]);
        // The service is created by Robolectric and given the message directly. The following
        // wait's condition is already true, and its result is ignored.
        Robolectric.setupService(RewardsGcmListenerService.class).onMessageReceived(b.build());
        Screens.waitUntil(() -> true);
    }
}
