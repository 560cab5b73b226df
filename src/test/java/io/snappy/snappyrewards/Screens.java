package io.snappy.snappyrewards;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;



import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helpers: start screens as the app does, follow the screens it starts,. */
public final class Screens {

    private Screens() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper (and waits on background work) until the condition holds or 10 s pass. */
    public static boolean waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        return false;
    }

    /** The launcher intent of the manifest, as the home screen fires it. */
    public static Intent launcherIntent() {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertNotNull("no launcher activity in the manifest", intent);
        return intent;
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) {
        // Host quirk: under Robolectric the resources of a screen with an override configuration
        // load drawable classes with the JVM's class loader, so the framework spinner drawable is
        // loaded once from the application's resources, which later screens then share.
        new android.widget.ProgressBar(app());
        awaitFirebaseToken();
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static Application firebaseSettledFor;

    /**
     * With no network, Firebase's token request fails about 0.3 s after the app starts and the app
     * toasts it; this waits for that toast (at most 3 s) once per application, so that a test's
     * toasts come after it.
     */
    private static void awaitFirebaseToken() {
        if (firebaseSettledFor == app()) {
            return;
        }
        firebaseSettledFor = app();
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end && !org.robolectric.shadows.ShadowToast.showedToast(
                "Error Obtaining FCM Token, this session will not be able to receive notifications")) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Waits for the next screen that the app starts and returns its intent (null if none within 10 s). */
    public static Intent nextStarted() {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Waits for the next screen, checks that it is the expected one, and starts it. */
    public static <T extends Activity> T next(Class<T> expected) {
        Intent intent = nextStarted();
        assertNotNull("no screen was started, expected " + expected.getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return start(intent);
    }

    /**
     * Logs staff in on the login screen as a user would (store id, user id, pass code, Sign in) and
     * returns the intent of the screen the app then starts (null if none).
     */
    public static Intent login(String storeId, String userId, String passCode) {
        signIn(storeId, userId, passCode);
        return nextStarted();
    }

    /** Fills in the login screen and taps Sign in; returns the login screen. */
    public static io.snappy.snappyrewards.activity.RewardsLoginActivity signIn(String storeId, String userId, String passCode) {
        io.snappy.snappyrewards.activity.RewardsLoginActivity login =
                start(new Intent(app(), io.snappy.snappyrewards.activity.RewardsLoginActivity.class));
        ((android.widget.EditText) login.findViewById(R.id.storeid)).setText(storeId);
        ((android.widget.EditText) login.findViewById(R.id.userid)).setText(userId);
        ((android.widget.EditText) login.findViewById(R.id.password)).setText(passCode);
        login.findViewById(R.id.email_sign_in_button).performClick();
        return login;
    }

    public static SharedPreferences loginPrefs() {
        return app().getSharedPreferences("FOODYMON", Context.MODE_PRIVATE);
    }

    /** Clicks the clickable view that shows this text (e.g. a home-screen button). */
    public static void tap(Activity screen, String text) {
        View v = findClickable(screen.getWindow().getDecorView(), text);
        assertNotNull("no button " + text, v);
        v.performClick();
    }

    private static View findClickable(View view, String text) {
        if (view.hasOnClickListeners() && visibleTexts(view).contains(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findClickable(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts of the visible TextViews (and Buttons) of a screen, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    static void openGearAndChoose(Activity main, int itemId) {
        main.findViewById(R.id.setting).performClick();
        ShadowActivity.IntentForResult prompt = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(prompt.intent, Activity.RESULT_OK, null);
        choose(popupMenu(), itemId);
    }

    static void choose(ListView menu, int itemId) {
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId) {
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
                return;
            }
        }
        throw new AssertionError("no menu item " + itemId);
    }

    /** The list of the popup menu on screen (a window of its own). */
    static ListView popupMenu() {
        waitUntil(() -> true);
        try {
            Class<?> wmg = Class.forName("android.view.WindowManagerGlobal");
            Object global = wmg.getMethod("getInstance").invoke(null);
            String[] names = (String[]) wmg.getMethod("getViewRootNames").invoke(global);
            for (int i = names.length - 1; i >= 0; i--) {
                View root = (View) wmg.getMethod("getRootView", String.class).invoke(global, names[i]);
                ListView list = find(root, ListView.class);
                if (list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0
                        && list.getAdapter().getItem(0) instanceof MenuItem) {
                    return list;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no popup menu shown");
    }

    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }
}
