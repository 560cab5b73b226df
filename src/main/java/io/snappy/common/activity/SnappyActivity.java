package io.snappy.common.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.snappy.common.util.ProgressView;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's screens. It offers a loading overlay, tells late async callbacks whether the
 * screen still exists (isInitialized), and, for screens that ask for it, keeps the display on and
 * passes the in-app push broadcasts named by getNotificationList to handleNotification while the
 * screen is in the foreground.
 */
public abstract class SnappyActivity extends AppCompatActivity {

    /**
     * Kiosk screens: the display never turns off while the screen is shown.
     */
    private final boolean keepScreenOn;
    /**
     * Registers for the broadcasts of getNotificationList from onResume to onPause.
     */
    private final boolean receiveNotifications;

    /**
     * The content frame (android.R.id.content), set by setContentView; snackbars attach to it.
     */
    protected View rootView;
    /**
     * True from onCreate until onDestroy. Async callbacks check it and drop results that arrive
     * after the screen is gone.
     */
    protected boolean isInitialized = false;

    private ProgressView progressView;
    private BroadcastReceiver notificationReceiver;

    public SnappyActivity() {
        this(false, false);
    }

    public SnappyActivity(boolean keepScreenOn, boolean receiveNotifications) {
        this.keepScreenOn = keepScreenOn;
        this.receiveNotifications = receiveNotifications;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isInitialized = true;
        if (keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        rootView = findViewById(android.R.id.content);
    }

    @Override
    protected void onResume() {
        super.onResume();
        List<String> actions = getNotificationList();
        if (receiveNotifications && !actions.isEmpty()) {
            IntentFilter filter = new IntentFilter();
            for (String action : actions) {
                filter.addAction(action);
            }
            notificationReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    handleNotification(intent.getAction(), intent);
                }
            };
            LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, filter);
        }
    }

    @Override
    protected void onPause() {
        if (notificationReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
            notificationReceiver = null;
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        isInitialized = false;
        super.onDestroy();
    }

    /**
     * Covers the whole content with a dimmed spinner that swallows touches. Showing it twice
     * keeps one.
     */
    public void showLoading() {
        if (progressView == null) {
            progressView = new ProgressView(this);
            progressView.setBackgroundColor(Color.argb(64, 0, 0, 0));
            progressView.setClickable(true);
        }
        if (progressView.getParent() == null) {
            ViewGroup content = findViewById(android.R.id.content);
            content.addView(progressView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public void hideLoading() {
        if (progressView != null && progressView.getParent() != null) {
            ((ViewGroup) progressView.getParent()).removeView(progressView);
        }
    }

    /**
     * Broadcast actions (sent by the push listener with a "data" Bundle extra) this screen
     * handles. Overrides add to the super list.
     */
    public List<String> getNotificationList() {
        return new ArrayList<>();
    }

    /**
     * Called on the main thread for each broadcast of getNotificationList. Returns true when the
     * action was consumed, so overrides pass others on to super.
     */
    public boolean handleNotification(String action, Intent intent) {
        return false;
    }
}
