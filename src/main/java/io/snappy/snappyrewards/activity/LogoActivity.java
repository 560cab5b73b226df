/*
 * Launch screen that first checks for a forced app update, then restores a saved login and opens
 * the screen for the device's operation mode. A forced update shows a dialog that cannot be
 * cancelled and offers the update link; from there the flow does not go on to login. Otherwise, or
 * when the update check fails, tryLogin runs. It tries the saved token through getUser when all
 * four saved values exist, falls back to authenticate with the saved passcode, and ends on the
 * login screen when neither yields a valid store.
 */
package io.snappy.snappyrewards.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;

import io.snappy.common.model.Store;
import io.snappy.common.model.UpdateResultREST;
import io.snappy.common.service.LoginService;
import io.snappy.common.service.ServerException;
import io.snappy.common.service.UICallBack;
import io.snappy.common.util.Utils;
import io.snappy.snappyrewards.R;
import io.snappy.snappyrewards.RewardsApplication;
import io.snappy.snappyrewards.util.RewardsFlowUtil;
import io.snappy.snappyrewards.util.RewardsUtil;

public class LogoActivity extends Activity {

    private ProgressBar progressBar;
    private RewardsApplication app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A launcher start while this activity is not the task root means the app's task already
        // exists. Finishing here keeps its screens in place instead of running the login sequence
        // again on top of them.
        if (!isTaskRoot()
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && getIntent().getAction() != null
                && getIntent().getAction().equals(Intent.ACTION_MAIN)) {

            finish();
            return;
        }

        setContentView(R.layout.activity_logo);

        progressBar = (ProgressBar) findViewById(R.id.logo_progress);
        app = (RewardsApplication) getApplication();

        showProgress(true);
        LoginService.checkForUpdate(LogoActivity.this, new UICallBack<UpdateResultREST>() {
            @Override
            public void onPreExecute() {
            }

            @Override
            public void onPostExecute(final UpdateResultREST updateResultREST) {
                showProgress(false);
                // A null update result counts as no forced upgrade, so login proceeds.
                if (updateResultREST != null && updateResultREST.forceUpgrade) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(LogoActivity.this);
                    builder.setTitle(getString(R.string.new_version_title))
                            .setMessage(getString(R.string.new_version_body))
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok, (dialog, id) -> {
                                // Any failure to open the update link, such as a bad URL or no app
                                // to handle it, is swallowed, and the update label is shown either
                                // way.
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateResultREST.appUrl));
                                    startActivity(intent);
                                } catch (Exception e) {
                                    // ignore
                                }
                                findViewById(R.id.update_label).setVisibility(View.VISIBLE);
                            });
                    builder.show();
                } else {
                    tryLogin();
                }
            }

            @Override
            public void onPostError(final ServerException e) {
                showProgress(false);
                tryLogin();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /*
     * kick off an async task to try to log the user in
     */
    private void tryLogin() {
        // All four values come from one private preferences file.
        SharedPreferences settings = getSharedPreferences("FOODYMON", 0);
        final String operatorId = settings.getString("FOODYMON_USER", null);
        final String storeId = settings.getString("FOODYMON_STORE_ID", null);
        final String passCode = settings.getString("FOODYMON_PASSWORD", null);
        final String token = settings.getString("FOODYMON_TOKEN", null);

        // If any value is missing but a passcode is saved, authenticate runs with whatever store
        // and operator ids exist, even empty ones. With no passcode, it goes straight to the login
        // screen. For example, a missing token with a saved passcode leads to authenticate.
        if (TextUtils.isEmpty(operatorId) || TextUtils.isEmpty(storeId) || TextUtils.isEmpty(passCode) || TextUtils.isEmpty(token)) {
            if (!TextUtils.isEmpty(passCode)) {
                authenticate(storeId, operatorId, passCode);
            } else {
                startLoginActivity();
            }
        } else {
            showProgress(true);

            LoginService.getUser(this, storeId, operatorId, token, new UICallBack<Store>() {
                @Override
                public void onPreExecute() {
                }

                @Override
                public void onPostExecute(final Store store) {
                    showProgress(false);
                    // A rejected token or a server error falls back to password authentication, so
                    // a stale token still logs in when the passcode is valid.
                    if (Utils.isValidStore(store)) {
                        app.setStore(store);
                        app.setToken(token);

                        startMainActivity();
                    } else {
                        authenticate(storeId, operatorId, passCode);
                    }
                }

                @Override
                public void onPostError(final ServerException e) {
                    showProgress(false);

                    authenticate(storeId, operatorId, passCode);
                }
            });
        }
    }

    private void authenticate(String storeId, String operatorId, String passCode) {
        showProgress(true);

        LoginService.authenticate(this, storeId, operatorId, passCode, true, new UICallBack<Store>() {
            @Override
            public void onPreExecute() {
            }

            @Override
            public void onPostExecute(Store store) {
                showProgress(false);
                // An invalid store or an error both end on the login screen, with no further
                // retries.
                if (Utils.isValidStore(store)) {
                    app.setStore(store);
                    startMainActivity();
                } else {
                    startLoginActivity();
                }
            }

            @Override
            public void onPostError(ServerException e) {
                showProgress(false);
                startLoginActivity();
            }
        });
    }

    private void startLoginActivity() {
        // The login screen opens after a one-second delay, and finish removes this screen so back
        // does not return to it.
        new Handler().postDelayed(() -> {
            Intent intent = new Intent(LogoActivity.this, RewardsLoginActivity.class);
            startActivity(intent);
            finish();
        }, 1000);
    }

    private void startMainActivity() {
        // Customer and Operator modes go straight to their start screens, and any other value
        // opens the mode selection screen.
        RewardsUtil.OPERATION_MODE operationMode = RewardsUtil.getOperationMode(this);
        switch (operationMode) {
            case Customer:
                startActivity(new Intent(LogoActivity.this, CustomerWelcomeActivity.class));
                break;
            case Operator:
                RewardsFlowUtil.restartFromOperatorMain(this);
                break;
            default:
                // app operation mode not set, let the user choose
                Intent intent = new Intent(LogoActivity.this, MainSelectionActivity.class);
                startActivity(intent);
                break;
        }
        finish();
    }

    /**
     * The end listener sets the visibility again once the fade finishes, so the bar ends visible
     * or gone to match show.
     */
    private void showProgress(final boolean show) {
        int duration = getResources().getInteger(android.R.integer.config_shortAnimTime);


        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        progressBar.animate().setDuration(duration).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }
}
