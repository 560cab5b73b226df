/*
 * Covers what happens from the launcher intent with the stub server down: LogoActivity runs first,
 * then either the login screen or, with a saved pass code, a login attempt that falls back to it.
 * The last test brings the server up and checks that an empty user id is caught on the login
 * screen before any request is sent.
 */
package io.snappy.snappyrewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.snappy.snappyrewards.activity.LogoActivity;
import io.snappy.snappyrewards.activity.RewardsLoginActivity;
import stubserver.StubControl;

/** The start job: launcher → update check → saved login or the login screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void serverDown() {
        // Every test here starts with the server down, so any login attempt fails.
        StubControl.down(true);
    }

    @After
    public void serverUp() {
        // Brings the server back up after each test so it does not stay down for later tests.
        StubControl.down(false);
    }

    @Test
    public void launchWithoutSavedLoginLandsOnLoginScreen() {
        // Starting the launcher intent shows LogoActivity, the first screen of the start job.
        LogoActivity logo = Screens.start(Screens.launcherIntent());
        assertNotNull(logo);

        RewardsLoginActivity login = Screens.next(RewardsLoginActivity.class);
        assertNotNull(login.findViewById(R.id.storeid));
        assertNotNull(login.findViewById(R.id.userid));
        assertNotNull(login.findViewById(R.id.password));
        // The logo screen finishes once it hands over to the login screen.
        assertTrue(logo.isFinishing());
    }

    @Test
    public void savedPassCodeTriesLoginAndFallsBackToLoginScreen() {
        // Saves store, user and pass code but no token, so the start job has to try a login.
        Screens.loginPrefs().edit().putString("FOODYMON_STORE_ID", "S1001")
                .putString("FOODYMON_USER", "alice").putString("FOODYMON_PASSWORD", "1234").apply();

        Screens.start(Screens.launcherIntent());

        Screens.next(RewardsLoginActivity.class);
        // The login post is recorded even though it fails, and the app then lands on the login
        // screen.
        assertTrue(StubControl.requests().contains("POST /v1/bp/login/S1001"));
    }

    @Test
    public void emptyUserIdShowsRequiredErrorAndSendsNothing() {
        // Brought up here so that any request the click sent would be recorded and counted.
        StubControl.down(false);
        RewardsLoginActivity login = Screens.start(new android.content.Intent(Screens.app(), RewardsLoginActivity.class));
        // Baseline request count, checked after the click to prove nothing was sent.
        int before = StubControl.requests().size();
        ((EditText) login.findViewById(R.id.storeid)).setText("S1001");
        ((EditText) login.findViewById(R.id.password)).setText("1234");

        ((Button) login.findViewById(R.id.email_sign_in_button)).performClick();
        // Runs posted main-thread work so any error or started screen appears before the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        EditText userId = login.findViewById(R.id.userid);
        // The user id field carries the required-field error while store id and pass code are
        // filled.
        assertEquals(login.getString(R.string.error_field_required), userId.getError().toString());
        assertEquals(before, StubControl.requests().size());
        assertNull(shadowOf(Screens.app()).getNextStartedActivity());
    }
}
