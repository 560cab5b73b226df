/*
 * Robolectric tests that drive the rewards home screen against a server that StubControl resets
 * before each test and whose received requests it records. Each test logs a staff member into a
 * store through Screens, then starts or follows the resulting activities and checks views, started
 * intents, saved preferences and the requests sent. When a screen opens another one for a result,
 * the test finishes that step by hand: it starts the intent the shadow captured, then feeds the
 * result back with receiveResult. Stores S1001 and S2002 enable different features, and the
 * assertions rely on those differences.
 */
package io.snappy.snappyrewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import io.snappy.common.activity.PrinterQueueActivity;
import io.snappy.common.activity.setting.PrinterSettingActivity;
import io.snappy.common.util.SnappySingleton;
import io.snappy.snappyrewards.activity.MainSelectionActivity;
import io.snappy.snappyrewards.activity.OperatorPasswordActivity;
import io.snappy.snappyrewards.activity.RewardsLegalActivity;
import io.snappy.snappyrewards.activity.RewardsLoginActivity;
import io.snappy.snappyrewards.activity.RewardsSettingsActivity;
import io.snappy.snappyrewards.activity.RewardsSummaryActivity;
import io.snappy.snappyrewards.util.RewardsUtil;
import stubserver.StubControl;

/** The home screen, its gear menu (operator password, settings, log out), language, daily summary and terms page. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Runs before every test so that seeded events, saved members and the request log from one
     * test never reach the next; the checks that look for a request in the log depend on this
     * empty start.
     */
    @Before
    public void freshServer() {
        StubControl.reset();
    }

    @Test
    public void mainScreenShowsTheButtonsOfTheStoreFlags() {
        // Each expected label is looked up with getString, so the comparison follows whatever
        // locale the resources resolve to.
        MainSelectionActivity main = Screens.start(Screens.login("S1001", "alice", "1234"));
        List<String> texts = Screens.visibleTexts(main.getWindow().getDecorView());
        for (int id : new int[]{R.string.main_selection_gain_rewards_with_membership, R.string.main_selection_punch_card,
                R.string.main_selection_redeem_rewards, R.string.main_selection_membership, R.string.main_selection_gift_card,
                R.string.rewards_summary, R.string.send_coupon}) {
            // The whole text list is the failure message, so a failing run shows what the screen
            // actually displayed.
            assertTrue(texts.toString(), texts.contains(main.getString(id)));
        }
        // S1001 shows the membership-status check and hides the error label. Its printer warning
        // is INVISIBLE rather than GONE, so it still takes its space in the layout.
        assertEquals(View.VISIBLE, main.findViewById(R.id.check_membership_status).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.error_label).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.printer_disconnected).getVisibility()); // S1001 prints nothing

        // S2002: no membership, punch cards or gift cards; receipts printed but no printer set
        MainSelectionActivity grill = Screens.start(Screens.login("S2002", "carol", "2468"));
        texts = Screens.visibleTexts(grill.getWindow().getDecorView());
        // For this store the no-membership earn label takes the place of the membership one, and
        // the redeem button is the only other flow button checked to remain.
        assertTrue(texts.toString(), texts.contains(grill.getString(R.string.main_selection_gain_rewards_no_membership)));
        assertTrue(texts.contains(grill.getString(R.string.main_selection_redeem_rewards)));
        for (int id : new int[]{R.string.main_selection_punch_card, R.string.main_selection_membership, R.string.main_selection_gift_card,
                R.string.main_selection_gain_rewards_with_membership, R.string.send_coupon}) {
            assertFalse(texts.toString(), texts.contains(grill.getString(id)));
        }
        // With receipts printed but no printer chosen, the warning becomes visible. Its text is
        // compared as a literal English string, so this check depends on the default locale.
        TextView printer = grill.findViewById(R.id.printer_disconnected);
        assertEquals(View.VISIBLE, printer.getVisibility());
        assertEquals("Printer not available", printer.getText().toString());
    }

    @Test
    public void gearAsksOperatorPasswordThenOpensTheMenu() {
        MainSelectionActivity main = Screens.start(Screens.login("S1001", "alice", "1234"));
        main.findViewById(R.id.setting).performClick();
        // The gear does not open the menu. It starts the password prompt for a result, and the
        // request code is what lets the main screen tell this result apart when it comes back.
        ShadowActivity.IntentForResult prompt = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(OperatorPasswordActivity.class.getName(), prompt.intent.getComponent().getClassName());
        assertEquals(RewardsUtil.REQUEST_CODE_OPERATOR_PASSWORD, prompt.requestCode);

        // Robolectric does not launch started activities, so the captured intent is started here
        // to act on the prompt.
        OperatorPasswordActivity password = Screens.start(prompt.intent);
        ((TextView) password.findViewById(R.id.operator_password_field)).setText("9999");
        password.findViewById(R.id.operator_password_done).performClick();
        // A wrong code shows a Material snackbar that may only appear after the click, so the test
        // polls until its text view exists; the prompt must stay open.
        assertTrue("no snackbar", Screens.waitUntil(() -> password.findViewById(com.google.android.material.R.id.snackbar_text) != null));
        TextView snack = password.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(password.getString(R.string.error_operator_password), snack.getText().toString());
        assertFalse(password.isFinishing());

        ((TextView) password.findViewById(R.id.operator_password_field)).setText("1234");
        // The same digits used as the login pass code are accepted, and the prompt finishes with
        // RESULT_OK.
        password.findViewById(R.id.operator_password_done).performClick();
        assertTrue(password.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(password).getResultCode());

        // Handing RESULT_OK back to the main screen is what opens the gear popup. Its entries are
        // read from the popup's adapter by menu item id.
        shadowOf(main).receiveResult(prompt.intent, Activity.RESULT_OK, null);
        List<Integer> shown = new ArrayList<>();
        ListAdapter menu = Screens.popupMenu().getAdapter();
        for (int i = 0; i < menu.getCount(); i++) {
            shown.add(((MenuItem) menu.getItem(i)).getItemId());
        }
        assertTrue(shown.contains(R.id.setting));
        assertTrue(shown.contains(R.id.logout));
        // The popup offers no send-coupon entry for S1001, although its main screen shows a
        // send-coupon button.
        assertFalse(shown.contains(R.id.send_coupon));

        // enter mode (kiosk first run): any non-empty code becomes the store's operation password
        Intent enter = new Intent(Screens.app(), OperatorPasswordActivity.class).putExtra(OperatorPasswordActivity.INTENT_ENTER_MODE, true);
        OperatorPasswordActivity entering = Screens.start(enter);
        entering.findViewById(R.id.operator_password_done).performClick();
        assertEquals(entering.getString(R.string.error_operator_password), ShadowToast.getTextOfLatestToast());
        assertFalse(entering.isFinishing());
        ((TextView) entering.findViewById(R.id.operator_password_field)).setText("2468");
        entering.findViewById(R.id.operator_password_done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(entering).getResultCode());
        // The typed code is saved as the operation password of the logged-in store, keyed by its
        // id.
        assertEquals("2468", RewardsUtil.getOperationPassword(Screens.app(), "S1001"));
    }

    @Test
    public void logoutEndsOnLoginWithPassCodeCleared() {
        MainSelectionActivity main = Screens.start(Screens.login("S1001", "alice", "1234"));
        Screens.openGearAndChoose(main, R.id.logout);

        // Logging out ends on the login screen with FLAG_ACTIVITY_CLEAR_TASK, so Back cannot
        // return to the signed-in screens.
        Intent next = Screens.nextStarted();
        assertNotNull(next);
        assertEquals(RewardsLoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // Three effects are checked: the server receives the staff logout call, the saved pass
        // code preference is removed, and the application token is reset to an empty string.
        assertTrue(StubControl.requests().contains("POST /v1/storestaff/logout/"));
        assertNull(Screens.loginPrefs().getString("FOODYMON_PASSWORD", null));
        assertEquals("", ((RewardsApplication) Screens.app()).getToken());
    }

    @Test
    public void changingTheLanguageSavesItAndRecreatesTheScreenInIt() {
        Screens.login("S1001", "alice", "1234");
        // The activity is built through a controller rather than Screens.start so that the test
        // can fetch the instance again after the language change recreates it.
        ActivityController<MainSelectionActivity> controller = Robolectric.buildActivity(MainSelectionActivity.class,
                new Intent(Screens.app(), MainSelectionActivity.class)).setup();
        MainSelectionActivity main = controller.get();
        Spinner language = main.findViewById(R.id.change_language);
        assertEquals(View.VISIBLE, language.getVisibility());
        // The spinner offers two languages, and position 1 is French.
        assertEquals(2, language.getCount());

        language.setSelection(1);
        // The language is saved from the spinner's selection callback, which runs after
        // setSelection returns, so the test polls for the saved code.
        assertTrue(Screens.waitUntil(() -> "fr".equals(RewardsUtil.getSavedLanguage(Screens.app()))));
        assertEquals("fr", SnappySingleton.getLanguageCode());
        MainSelectionActivity again = controller.get();
        // controller.get() now returns a different instance, which shows the screen was recreated
        // rather than relabelled in place. The new one shows French texts and keeps position 1
        // selected.
        assertFalse(main == again);
        List<String> texts = Screens.visibleTexts(again.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Bienvenue !"));
        assertTrue(texts.toString(), texts.contains("Carte-cadeau"));
        assertEquals(1, ((Spinner) again.findViewById(R.id.change_language)).getSelectedItemPosition());
    }

    @Test
    @Config(qualifiers = "w800dp-h2000dp") // every settings row on screen
    public void settingsAreSavedAndStandardModeRestartsOnMain() {
        MainSelectionActivity main = Screens.start(Screens.login("S2002", "carol", "2468"));
        // Customer mode is saved before the gear is opened. In this mode the gear shows the menu
        // without a password, and the operation-mode spinner later starts at position 1.
        RewardsUtil.setOperationMode(Screens.app(), RewardsUtil.OPERATION_MODE.Customer);
        main.findViewById(R.id.setting).performClick(); // staff-facing store: no password
        Screens.choose(Screens.popupMenu(), R.id.setting);
        RewardsSettingsActivity settings = Screens.next(RewardsSettingsActivity.class);
        ListView list = settings.findViewById(R.id.setting_list);
        // The settings list fills asynchronously. Waiting until every adapter row has a child view
        // makes getChildAt(1) and getChildAt(6) point at laid-out rows.
        assertTrue(Screens.waitUntil(() -> list.getChildCount() > 0 && list.getChildCount() == list.getAdapter().getCount()));

        list.performItemClick(list.getChildAt(1), 1, 1); // the printer row
        ShadowActivity.IntentForResult printer = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(PrinterSettingActivity.class.getName(), printer.intent.getComponent().getClassName());
        list.performItemClick(list.getChildAt(6), 6, 6); // the print queue row
        assertEquals(PrinterQueueActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        List<Switch> switches = new ArrayList<>();
        List<Spinner> spinners = new ArrayList<>();
        // Switches and spinners are gathered in view order, so index 0 and 1 follow the order of
        // the rows in the list.
        collect(list, switches, spinners);
        assertEquals(2, switches.size());   // external scanner, print queue
        assertEquals(2, spinners.size());   // operation mode, camera
        // The external-scanner switch starts off and the print-queue switch starts on. Each click
        // saves its setting at once, and turning the queue off also clears the application's print
        // thread.
        assertFalse(switches.get(0).isChecked());
        switches.get(0).performClick();
        assertTrue(RewardsUtil.isExternalScanner(Screens.app()));
        assertTrue(switches.get(1).isChecked());
        switches.get(1).performClick();
        assertFalse(RewardsUtil.isPrintQueue(Screens.app()));
        assertNull(((RewardsApplication) Screens.app()).getPrintThread());

        // Camera spinner position 1 is the Back camera. It is saved from the selection callback,
        // hence the poll.
        spinners.get(1).setSelection(1);
        assertTrue(Screens.waitUntil(() -> RewardsUtil.getCameraMode(Screens.app()) == RewardsUtil.CAMERA_MODE.Back));
        assertEquals(1, spinners.get(0).getSelectedItemPosition()); // Customer, as saved
        // Choosing Standard (position 0) saves the mode and restarts the app on the main screen.
        spinners.get(0).setSelection(0);
        Intent next = Screens.nextStarted();
        assertNotNull(next);
        assertEquals(MainSelectionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(RewardsUtil.OPERATION_MODE.Standard, RewardsUtil.getOperationMode(Screens.app()));
    }

    @Test
    public void dailySummaryShowsTheDaysTotalsOfTheStoreThenExitsThroughTheUnlockPrompt() {
        MainSelectionActivity main = Screens.start(Screens.login("S1001", "alice", "1234"));
        // Seeds the day's totals for S1001: 12 + 30 = 42 points earned, 50 redeemed, a $20.50
        // deposit and one gift card. The S2002 event checks that other stores are left out of the
        // totals.
        event("S1001", "POINTS_EARNED", 0, 12);
        event("S1001", "POINTS_EARNED", 0, 30);
        event("S1001", "POINTS_REDEEMED", 0, 50);
        event("S1001", "DEPOSIT", 20.5, 1);
        event("S1001", "GIFTCARD_PURCHASED", 25, 1);
        event("S2002", "POINTS_EARNED", 0, 999);   // another store

        main.findViewById(R.id.rewards_summary).performClick();
        RewardsSummaryActivity summary = Screens.next(RewardsSummaryActivity.class);
        TextView earned = summary.findViewById(R.id.points_earned);
        // The summary loads asynchronously, so only the first row is polled; the other rows are
        // then read directly. No coupons were sent, so that count is 0.
        assertTrue(earned.getText().toString(), Screens.waitUntil(() -> earned.getText().toString().equals(summary.getString(R.string.summary_points_earned, 42))));
        assertEquals(summary.getString(R.string.summary_points_redeemed, 50), text(summary, R.id.points_redeemed));
        assertEquals(summary.getString(R.string.summary_membership_deposit, "$20.50"), text(summary, R.id.membership_deposit));
        assertEquals(summary.getString(R.string.gift_card_purchased, 1), text(summary, R.id.giftcard_purchased));
        assertEquals(summary.getString(R.string.coupon_sent, 0), text(summary, R.id.coupon_sent));

        // Done does not close the summary. It asks for the unlock password and passes the unlock
        // message as the "message" extra.
        summary.findViewById(R.id.done_btn).performClick();
        ShadowActivity.IntentForResult prompt = shadowOf(summary).getNextStartedActivityForResult();
        assertEquals(OperatorPasswordActivity.class.getName(), prompt.intent.getComponent().getClassName());
        assertEquals(summary.getString(R.string.rewards_unlock_message), prompt.intent.getStringExtra("message"));
        shadowOf(summary).receiveResult(prompt.intent, Activity.RESULT_OK, null);
        // After RESULT_OK the app goes to the main screen with FLAG_ACTIVITY_CLEAR_TOP, which
        // closes the activities above an existing main screen in the task.
        Intent next = Screens.nextStarted();
        assertEquals(MainSelectionActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void termsPageOpensItsUrl() {
        Intent intent = new Intent(Screens.app(), RewardsLegalActivity.class);
        // With INTENT_URL set, the web view loads that URL.
        intent.putExtra(RewardsLegalActivity.INTENT_URL, RewardsLegalActivity.LEARN_MORE_URL);
        RewardsLegalActivity legal = Screens.start(intent);
        assertEquals(RewardsLegalActivity.LEARN_MORE_URL, shadowOf((WebView) legal.findViewById(R.id.legal_web_view)).getLastLoadedUrl());

        // Without the extra, the terms URL is loaded.
        legal = Screens.start(new Intent(Screens.app(), RewardsLegalActivity.class));
        assertEquals(RewardsLegalActivity.TERMS_URL, shadowOf((WebView) legal.findViewById(R.id.legal_web_view)).getLastLoadedUrl());
    }

    // ------------------------------------------------------------------

    private static String text(Activity a, int id) {
        // Fails with ClassCastException if the id is not a TextView, and with NullPointerException
        // if the id is not in the layout.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Records a transaction of the day in the stand-in, as the flow of that kind would. */
    private static void event(String storeId, String kind, double amount, int count) {
        // The body carries the store, the event kind, an amount in dollars for money events and a
        // count of points or items, all sent as JSON to a server endpoint that only tests use.
        com.google.gson.JsonObject body = new com.google.gson.JsonObject();
        body.addProperty("storeId", storeId);
        body.addProperty("kind", kind);
        body.addProperty("amount", amount);
        body.addProperty("count", count);
        StubControl.call("POST", "/_stub/event", body);
    }

    /**
     * Walks the view tree depth-first in child order, so each list keeps layout order. A view is
     * tested against both types before its children are visited.
     */
    private static void collect(View v, List<Switch> switches, List<Spinner> spinners) {
        if (v instanceof Switch) switches.add((Switch) v);
        if (v instanceof Spinner) spinners.add((Spinner) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), switches, spinners);
        }
    }
}
