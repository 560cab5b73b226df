/*
 * Robolectric tests of the membership flows in store S6006: status checks, deposits, registration
 * with fee payment and card linking, enterprise and migrated sign-ups, and registration from
 * inside the earn flow. Each test logs in through loginMain, starts a flow with RewardsFlowUtil or
 * a main-screen button, and walks its screens with helpers that type phone numbers, fetch
 * verification codes from the server, pick dates and return scanner results. Outcomes are checked
 * on screen and by reading member records from the server through StubControl, whose request log
 * also shows which calls a step sent. The helpers are package-visible statics.
 */
package io.snappy.snappyrewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;


import io.snappy.common.view.SnappyTelephoneField;
import io.snappy.snappyrewards.activity.GiftCardCheckActivity;
import io.snappy.snappyrewards.activity.MainSelectionActivity;
import io.snappy.snappyrewards.activity.MembershipCheckActivity;
import io.snappy.snappyrewards.activity.MembershipCheckDoneActivity;
import io.snappy.snappyrewards.activity.MembershipDepositDoneActivity;
import io.snappy.snappyrewards.activity.MembershipDepositLoginActivity;
import io.snappy.snappyrewards.activity.MembershipDepositSummaryActivity;
import io.snappy.snappyrewards.activity.MembershipMigrateActivity;
import io.snappy.snappyrewards.activity.MembershipRegisterActivity;
import io.snappy.snappyrewards.activity.MembershipRegisterCompanyLoginActivity;
import io.snappy.snappyrewards.activity.MembershipSelectionActivity;
import io.snappy.snappyrewards.activity.OperatorPasswordActivity;
import io.snappy.snappyrewards.activity.RewardsGainEnterAmountActivity;
import io.snappy.snappyrewards.activity.RewardsGainEnterMobileActivity;
import io.snappy.snappyrewards.activity.ScanCPActivity;
import io.snappy.snappyrewards.activity.SelectDateActivity;
import io.snappy.snappyrewards.model.RewardsFlowContext;
import io.snappy.snappyrewards.util.RewardsFlowUtil;
import stubserver.StubControl;

/** Members: deposit and fee, cards, registration, enterprise and migrated members, status and gift-card checks (store S6006). */
@RunWith(RobolectricTestRunner.class)
public class MemberTest {

    /**
     * Member records, issued codes and the request log start fresh, and the tests that slice
     * requests() from a saved size rely on this.
     */
    @Before
    public void freshServer() {
        StubControl.reset();
    }

    @Test
    public void checkShowsMemberNonMemberAndGiftCardBalance() {
        MainSelectionActivity main = loginMain();
        // On this server 4165550161 is a member with a $40.00 balance, while 4165550199 is not a
        // member.
        RewardsFlowUtil.startMembershipCheckFlow(main);
        MembershipCheckActivity check = Screens.next(MembershipCheckActivity.class);
        enterPhone(check, "4165550161");
        MembershipCheckDoneActivity done = Screens.next(MembershipCheckDoneActivity.class);
        assertEquals(done.getString(R.string.memberstatus_member), text(done, R.id.membership_status));
        assertEquals("$40.00", text(done, R.id.membership_balance));

        // The check screen stays usable after the done screen is started, so each lookup is run
        // from it again.
        enterPhone(check, "4165550199");
        done = Screens.next(MembershipCheckDoneActivity.class);
        assertEquals(done.getString(R.string.memberstatus_not_member), text(done, R.id.membership_status));

        // A gift-card QR scanned from the check screen opens the gift-card screen with that card's
        // amount and approval status.
        scan(check, R.id.enter_mobile_scan_client_button, "https://shop.example/rwa/giftcard?pcode=PGC6001");
        GiftCardCheckActivity gift = Screens.next(GiftCardCheckActivity.class);
        assertEquals("$30.00", text(gift, R.id.giftcard_amount));
        assertEquals(gift.getString(R.string.gift_card_status_approved), text(gift, R.id.giftcard_status));

        // An unknown gift-card code shows a toast and starts no screen. The toast arrives after
        // the lookup, hence the poll.
        scan(check, R.id.enter_mobile_scan_client_button, "https://shop.example/rwa/giftcard?pcode=NOPE");
        assertTrue(Screens.waitUntil(() -> check.getString(R.string.gift_card_not_found).equals(ShadowToast.getTextOfLatestToast())));
        assertNull(shadowOf(Screens.app()).getNextStartedActivity());
    }

    @Test
    public void memberLogsInWithCodeAndDeposits() {
        MainSelectionActivity main = loginMain();
        RewardsFlowUtil.startMembershipDepositFlow(main, new RewardsFlowContext(), true);
        MembershipDepositLoginActivity login = Screens.next(MembershipDepositLoginActivity.class);
        // Deposit login needs the phone first, then the code the server issued for that phone.
        enterPhone(login, "4165550161");
        enterCode(login, "4165550161");
        MembershipDepositSummaryActivity summary = Screens.next(MembershipDepositSummaryActivity.class);
        assertEquals("$40.00", text(summary, R.id.membership_balance));

        ((EditText) summary.findViewById(R.id.enter_amount_field)).setText("60");
        summary.findViewById(R.id.membership_deposit).performClick();
        MembershipDepositDoneActivity done = Screens.next(MembershipDepositDoneActivity.class);

        // 60 deposited + 5 bonus for a deposit of at least 50
        assertEquals(105.0, member("4165550161").get("balance").getAsDouble(), 0.001);
        // The done screen must show the new balance, 40 + 60 + 5 = 105, among its visible texts.
        assertTrue(Screens.visibleTexts(done.getWindow().getDecorView()).toString(),
                Screens.visibleTexts(done.getWindow().getDecorView()).contains("$105.00"));
    }

    @Test
    public void enterKeyInTheAmountDepositsOnce() {
        RewardsFlowUtil.startMembershipDepositFlow(loginMain(), new RewardsFlowContext(), true);
        MembershipDepositLoginActivity login = Screens.next(MembershipDepositLoginActivity.class);
        enterPhone(login, "4165550161");
        enterCode(login, "4165550161");
        EditText amount = Screens.next(MembershipDepositSummaryActivity.class).findViewById(R.id.enter_amount_field);
        amount.setText("60");
        // a hardware Enter: the field gets its key down, then its key up
        amount.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        amount.onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // A balance of 105 rather than 170 (40 + 2 × 65) shows that Enter deposited once, not once
        // for the key-down and again for the key-up.
        Screens.next(MembershipDepositDoneActivity.class);
        assertEquals(105.0, member("4165550161").get("balance").getAsDouble(), 0.001);
    }

    @Test
    public void registerMembershipPaysFeeLinksCardThenLogsInByCard() {
        MainSelectionActivity main = loginMain();
        RewardsFlowUtil.startMembershipRegistrationFlow(main);
        MembershipDepositLoginActivity login = Screens.next(MembershipDepositLoginActivity.class);
        enterPhone(login, "4165550162");
        enterCode(login, "4165550162");
        MembershipRegisterActivity register = Screens.next(MembershipRegisterActivity.class);

        // Saving the log size first lets the test prove that the empty-name check sends no
        // request.
        int before = StubControl.requests().size();
        register.findViewById(R.id.membership_register).performClick();
        EditText name = register.findViewById(R.id.input_field);
        // The error fills the field label "Name" into the template. getError returns a
        // CharSequence, hence String.valueOf.
        assertEquals(register.getString(R.string.error_cannot_be_empty, "Name"), String.valueOf(name.getError()));
        assertEquals(before, StubControl.requests().size());

        name.setText("Omar Haddad");
        // DatePicker months count from zero, so month 2 is March; pickDate checks that the field
        // then reads Mar/05/1990.
        pickDate(register, 1990, 2, 5);
        register.findViewById(R.id.membership_register).performClick();
        MembershipDepositSummaryActivity fee = Screens.next(MembershipDepositSummaryActivity.class);
        // After registration the server holds the member with status INFO until the fee is paid.
        // Paying changes it to YES and hides the fee button.
        assertEquals("INFO", member("4165550162").get("membershipStatus").getAsString());

        fee.findViewById(R.id.membership_membership_fee).performClick();
        assertTrue(Screens.waitUntil(() -> "YES".equals(member("4165550162").get("membershipStatus").getAsString())));
        assertTrue(Screens.waitUntil(() -> fee.findViewById(R.id.membership_membership_fee).getVisibility() != android.view.View.VISIBLE));

        // Linking a card by scan adds exactly one entry to the member's card list.
        scan(fee, R.id.membership_link_card, "https://shop.example/app/membercard?cardNo=MC6100");
        assertTrue(Screens.waitUntil(() -> member("4165550162").getAsJsonArray("memberCards").size() == 1));

        // A second deposit flow logs in by scanning that card instead of phone and code, which
        // sends the charge-card login call.
        RewardsFlowUtil.startMembershipDepositFlow(main, new RewardsFlowContext(), true);
        login = Screens.next(MembershipDepositLoginActivity.class);
        scan(login, R.id.enter_mobile_scan_client_button, "https://shop.example/app/membercard?cardNo=MC6100");
        MembershipDepositSummaryActivity summary = Screens.next(MembershipDepositSummaryActivity.class);
        assertEquals(summary.getString(R.string.memberstatus_member), text(summary, R.id.membership_status));
        assertTrue(StubControl.requests().contains("POST /v1/rw/chargecard/login"));
    }

    @Test
    public void registerMembershipRefusesAMember() {
        // Uses S1001, where the server treats 4165550101 as an existing member.
        Screens.start(Screens.login("S1001", "alice", "1234"));
        MainSelectionActivity main = Screens.start(new Intent(Screens.app(), MainSelectionActivity.class));
        RewardsFlowUtil.startMembershipRegistrationFlow(main);
        MembershipDepositLoginActivity login = Screens.next(MembershipDepositLoginActivity.class);
        int before = StubControl.requests().size();
        enterPhone(login, "4165550101");

        // A member is refused before any code is sent. Only the member check goes out, and the
        // password prompt shows the already-member message.
        Intent prompt = Screens.nextStarted();
        assertEquals(OperatorPasswordActivity.class.getName(), prompt.getComponent().getClassName());
        assertEquals(login.getString(R.string.membership_fee_already_member), prompt.getStringExtra("message"));
        List<String> sent = StubControl.requests().subList(before, StubControl.requests().size());
        assertEquals("[POST /v1/member/check]", sent.toString());
    }

    @Test
    public void enterpriseNeedsCompanyIdAndLogsInAsCorpMember() {
        MainSelectionActivity main = loginMain();
        RewardsFlowUtil.startEnterpriseMembershipRegistrationFlow(main);
        MembershipRegisterCompanyLoginActivity corp = Screens.next(MembershipRegisterCompanyLoginActivity.class);
        // Without a company id the phone step stops at a field error and sends nothing.
        int before = StubControl.requests().size();
        enterPhone(corp, "4165550163");
        EditText companyId = corp.findViewById(R.id.enterprise_id);
        assertEquals(corp.getString(R.string.error_company_id), String.valueOf(companyId.getError()));
        assertEquals(before, StubControl.requests().size());

        companyId.setText("ACME");
        // The phone is entered again after the id because the first attempt did not advance.
        enterPhone(corp, "4165550163");
        enterCode(corp, "4165550163");
        // A corporate member skips the register screen. After the code the flow returns to main,
        // the member is YES, and the corporate endpoint was called.
        Screens.next(MainSelectionActivity.class);
        assertEquals("YES", member("4165550163").get("membershipStatus").getAsString());
        assertTrue(StubControl.requests().contains("POST /v1/member/corp"));
    }

    @Test
    public void migrationNeedsExternalIdThenRegisters() {
        MainSelectionActivity main = loginMain();
        RewardsFlowUtil.startMembershipMigrateFlow(main);
        MembershipMigrateActivity migrate = Screens.next(MembershipMigrateActivity.class);
        // Migration checks the external id before anything is sent, as the enterprise flow checks
        // the company id.
        int before = StubControl.requests().size();
        enterPhone(migrate, "4165550177");
        EditText externalId = migrate.findViewById(R.id.external_id);
        assertEquals(migrate.getString(R.string.error_external_id), String.valueOf(externalId.getError()));
        assertEquals(before, StubControl.requests().size());

        externalId.setText("EXT-77");
        enterPhone(migrate, "4165550177");
        enterCode(migrate, "4165550177");
        // Once the id is given, the member is created with status IMPORT and still passes through
        // the register screen.
        Screens.next(MembershipRegisterActivity.class);
        assertEquals("IMPORT", member("4165550177").get("membershipStatus").getAsString());
    }

    @Test
    public void unknownPhoneInEarnFlowRegistersThenEarns() {
        MainSelectionActivity main = loginMain();
        // The earn flow is entered by tapping the main-screen button found by its label, with an
        // amount of 25.
        Screens.tap(main, main.getString(R.string.main_selection_gain_rewards_with_membership));
        RewardsGainEnterAmountActivity enter = Screens.next(RewardsGainEnterAmountActivity.class);
        ((EditText) enter.findViewById(R.id.enter_amount_field)).setText("25");
        enter.findViewById(R.id.enter_amount_confirm).performClick();
        Screens.next(MembershipSelectionActivity.class).findViewById(R.id.membership_selection_gain_rewards).performClick();
        RewardsGainEnterMobileActivity mobile = Screens.next(RewardsGainEnterMobileActivity.class);
        enterPhone(mobile, "4165550164");
        enterCode(mobile, "4165550164");
        // An unknown phone lands on registration once its code is entered.
        MembershipRegisterActivity register = Screens.next(MembershipRegisterActivity.class);

        int before = StubControl.requests().size();
        register.findViewById(R.id.membership_register).performClick();
        EditText name = register.findViewById(R.id.input_field);
        assertEquals(register.getString(R.string.error_cannot_be_empty, "Name"), String.valueOf(name.getError()));
        assertEquals(before, StubControl.requests().size());

        name.setText("Ivy Chen");
        register.findViewById(R.id.membership_register).performClick();
        Intent home = Screens.nextStarted();
        assertEquals(MainSelectionActivity.class.getName(), home.getComponent().getClassName());
        List<String> sent = StubControl.requests().subList(before, StubControl.requests().size());
        // Registering with a name sends exactly the register call and then the earn call, in that
        // order. The entered amount of 25 becomes 25 points on the new member.
        assertEquals("[POST /v1/rw/rewards/register, POST /v1/rewards/earn]", sent.toString());
        assertEquals("Ivy Chen", member("4165550164").get("name").getAsString());
        assertEquals(25, member("4165550164").get("points").getAsInt());
    }

    // ------------------------------------------------------------------ helpers

    static MainSelectionActivity loginMain() {
        // Starts the S6006 login intent, then opens a separate main screen directly; callers get
        // that second instance.
        Screens.start(Screens.login("S6006", "gina", "6006"));
        return Screens.start(new Intent(Screens.app(), MainSelectionActivity.class));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Sets the number through the telephone field's own setter, then presses next, whose click
     * handler validates and sends the request.
     */
    static void enterPhone(Activity a, String phone) {
        ((SnappyTelephoneField) a.findViewById(R.id.enter_mobile_mobile_field)).setTelephone(phone);
        a.findViewById(R.id.enter_mobile_next_button).performClick();
    }

    /** Waits for the code the stand-in sent to the phone and types it in. */
    static void enterCode(Activity a, String phone) {
        // A one-slot array lets the lambda keep the fetched code, since a lambda cannot assign a
        // local variable. The poll ends once the server has issued a code for the phone.
        String[] code = new String[1];
        assertTrue(Screens.waitUntil(() -> (code[0] = code(phone)) != null));
        ((EditText) a.findViewById(R.id.validate_view_edit)).setText(code[0]);
    }

    /** Taps the date attribute (the second field), picks the date on the date screen and hands it back. */
    static void pickDate(MembershipRegisterActivity register, int year, int month, int day) {
        ViewGroup fields = register.findViewById(R.id.membership_register_additional_attributes);
        // Index 1 is the date attribute. Each attribute row has its own input_field, so the id is
        // looked up inside that row.
        EditText date = fields.getChildAt(1).findViewById(R.id.input_field);
        date.performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(register).getNextStartedActivityForResult();
        // Clearing the application's started-activity queue keeps the date screen's launch from
        // being seen by later checks of started activities.
        shadowOf(Screens.app()).clearNextStartedActivities();
        SelectDateActivity select = Screens.start(started.intent);
        ((android.widget.DatePicker) select.findViewById(R.id.date_picker)).updateDate(year, month, day);
        select.findViewById(R.id.ok_button).performClick();
        // Hands back the date screen's own result code and intent, so the register screen handles
        // the result exactly as that screen produced it.
        shadowOf(register).receiveResult(started.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        assertEquals("Mar/05/1990", date.getText().toString());
    }

    /** Taps a scan button and hands the screen what the camera scanner returns for that QR text. */
    static void scan(Activity a, int button, String qr) {
        // Grants the camera permission so that the scan button has it when clicked.
        shadowOf(Screens.app()).grantPermissions(Manifest.permission.CAMERA);
        a.findViewById(button).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(ScanCPActivity.class.getName(), started.intent.getComponent().getClassName());
        // The result is built with the scanner's own filterQRCode, with the allowGiftCard flag
        // taken from the intent the screen sent. The screen therefore receives what the scanner
        // returns for that text.
        Intent data = new Intent().putExtra("qrCodeUrl", ScanCPActivity.filterQRCode(qr, BarcodeFormat.QR_CODE,
                false, false, false, started.intent.getBooleanExtra("allowGiftCard", false)));
        shadowOf(Screens.app()).clearNextStartedActivities();
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, data);
    }

    static String code(String phone) {
        // Returns null while the server answers with a JSON null, meaning it has issued no code
        // for the phone yet; enterCode polls on this.
        JsonElement e = StubControl.call("GET", "/_stub/member/code?store=S6006&phone=" + phone, null);
        return e.isJsonNull() ? null : e.getAsString();
    }

    static JsonObject member(String phone) {
        // Reads the member record as JSON. getAsJsonObject throws if the response is not a JSON
        // object.
        return StubControl.call("GET", "/_stub/member?store=S6006&phone=" + phone, null).getAsJsonObject();
    }
}
