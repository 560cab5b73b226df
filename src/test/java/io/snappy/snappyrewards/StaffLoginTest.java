/*
 * Checks staff login against the stub server: a good login saves store, user, pass code and token
 * in the "FOODYMON" preferences and opens MainSelectionActivity, while a wrong pass code toasts
 * and stays. Restart tests relaunch through the launcher intent and read StubControl.requests() to
 * see whether the saved token was reused or a fresh login was posted. Other tests end the session
 * on the server before logging out, make a guest-book request fail, and crash a background thread
 * to check that a crash report with the store id reaches the server.
 */
package io.snappy.snappyrewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import io.snappy.common.model.CrashReport;
import io.snappy.common.model.SimpleGuest;
import io.snappy.common.service.ServerException;
import io.snappy.common.service.UICallBack;
import io.snappy.snappyrewards.activity.MainSelectionActivity;
import io.snappy.snappyrewards.activity.RewardsLoginActivity;
import stubserver.StubControl;

/** Staff log in, stay logged in across restarts, and are sent back to login when the session dies. */
@RunWith(RobolectricTestRunner.class)
public class StaffLoginTest {

    /**
     * Each test starts from a reset server; the restart tests depend on the saved login from their
     * own first step.
     */
    @Before
    public void freshServer() {
        StubControl.reset();
    }

    @Test
    public void loginLandsOnMainScreenWithLoginSaved() {
        // Returns the intent of the screen the app started after Sign in, not a started screen.
        Intent next = Screens.login("S1001", "alice", "1234");

        assertEquals(MainSelectionActivity.class.getName(), next.getComponent().getClassName());
        Screens.start(next);
        SharedPreferences prefs = Screens.loginPrefs();
        assertEquals("S1001", prefs.getString("FOODYMON_STORE_ID", null));
        assertEquals("alice", prefs.getString("FOODYMON_USER", null));
        assertEquals("1234", prefs.getString("FOODYMON_PASSWORD", null));
        // The token is only checked to be non-empty, since its value comes from the server.
        assertFalse(prefs.getString("FOODYMON_TOKEN", "").isEmpty());
        assertEquals("S1001", ((RewardsApplication) Screens.app()).getStore().getStoreId());
    }

    @Test
    public void guestBookThatCannotBeLoadedReportsTheError() {
        MainSelectionActivity main = Screens.start(Screens.login("S1001", "alice", "1234"));
        // One-slot array so the anonymous callback can write the error the wait below polls.
        ServerException[] failed = new ServerException[1];
        // the guest book's host isn't served here, so the request fails
        ((RewardsApplication) Screens.app()).getStore().getGuests(main, new UICallBack<List<SimpleGuest>>() {
            public void onPostExecute(List<SimpleGuest> result) {
            }
            public void onPostError(ServerException error) {
                failed[0] = error;
            }
            public void onPreExecute() {
            }
        }, true);
        assertTrue(Screens.waitUntil(() -> failed[0] != null));
    }

    @Test
    public void wrongPassCodeShowsServerMessageAndStays() {
        // 9999 is not alice's pass code; signIn returns the login screen instead of the next
        // screen.
        RewardsLoginActivity login = Screens.signIn("S1001", "alice", "9999");

        assertTrue(Screens.waitUntil(() -> ShadowToast.showedToast("Invalid user ID or pass code.")));
        assertFalse(login.isFinishing());
        // No screen at all was started, so the failed login leads nowhere.
        assertNull(shadowOf(Screens.app()).getNextStartedActivity());
    }

    @Test
    public void restartWithSavedLoginGoesStraightToMainScreen() {
        Screens.login("S1001", "alice", "1234");
        // Baseline so only the requests sent by the restart are inspected below.
        int before = StubControl.requests().size();

        Screens.start(Screens.launcherIntent());

        Screens.next(MainSelectionActivity.class);
        List<String> sent = StubControl.requests().subList(before, StubControl.requests().size());
        // With a saved token the restart fetches the store user with GET and posts no login.
        assertTrue(sent.toString(), sent.stream().anyMatch(r -> r.startsWith("GET /v1/bp/store/S1001/alice")));
        assertFalse(sent.toString(), sent.stream().anyMatch(r -> r.startsWith("POST /v1/bp/login")));
    }

    @Test
    public void restartWithDeadTokenLogsInAgainWithSavedPassCode() {
        Screens.login("S1001", "alice", "1234");
        String oldToken = Screens.loginPrefs().getString("FOODYMON_TOKEN", null);
        // Revoking makes the saved token fail, so the restart must post a login with the saved
        // pass code and get a new token.
        StubControl.revokeAllTokens();

        Screens.start(Screens.launcherIntent());

        Screens.next(MainSelectionActivity.class);
        assertTrue(StubControl.requests().contains("POST /v1/bp/login/S1001"));
        assertFalse(oldToken.equals(((RewardsApplication) Screens.app()).getToken()));
    }

    @Test
    public void logOutWithTheSessionEndedOnTheServerShowsTheDialogThenTheLoginScreen() {
        MainSelectionActivity main = Screens.start(Screens.login("S1001", "alice", "1234"));
        // Revoked after login so the logout request meets an ended session.
        StubControl.revokeAllTokens();

        Screens.openGearAndChoose(main, R.id.logout);

        assertTrue(Screens.waitUntil(() -> ShadowDialog.getLatestDialog() != null));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming the dialog leads back to the login screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.next(RewardsLoginActivity.class);
    }

    @Test
    public void crashOnAnyThreadSendsTheAppsLogToTheServer() throws InterruptedException {
        MainSelectionActivity main = Screens.start(Screens.login("S1001", "alice", "1234"));

        // Thrown on a plain thread, so it goes to the uncaught-exception handler, not to the test.
        Thread crash = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        crash.start();
        // Joined so the thread has died before polling for the report.
        crash.join();

        assertTrue(Screens.waitUntil(() -> !StubControl.crashReports().isEmpty()));
        CrashReport report = StubControl.crashReports().get(0);
        assertEquals("S1001", report.getStoreId());
        // The trace must include main's toString followed by " in: RESUMED", tying the report to
        // the screen on show.
        assertTrue(report.getStackTrace(), report.getStackTrace().contains(main + " in: RESUMED"));
    }
}
