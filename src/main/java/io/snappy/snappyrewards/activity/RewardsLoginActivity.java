/*
 * Signs a user into a store. The form collects store ID, user ID and password, and prefills the
 * last IDs and a saved user list from shared preferences. Input is checked before
 * LoginService.authenticate is called, and while a request runs doingLogin blocks repeat attempts
 * from either the button or the keyboard action. A returned Store is put on the application object
 * and its password is saved, then continueToNext opens the screen for the configured operation
 * mode and finishes this one. Failures hide the loading indicator and show a toast.
 */
package io.snappy.snappyrewards.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputEditText;

import io.snappy.common.model.Store;
import io.snappy.common.service.LoginService;
import io.snappy.common.service.ServerException;
import io.snappy.common.service.UICallBack;
import io.snappy.snappyrewards.R;
import io.snappy.snappyrewards.RewardsApplication;
import io.snappy.snappyrewards.util.RewardsFlowUtil;
import io.snappy.snappyrewards.util.RewardsUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class RewardsLoginActivity extends RewardsBaseActivity {

  private TextInputEditText mStoreIDView;
  private AutoCompleteTextView mUserIDView;
  private TextInputEditText mPasswordView;
  private CheckBox remember;
  /**
   * True from the start of authenticate until either callback fires; it stops a second request
   * from being sent while one is pending.
   */
  private boolean doingLogin = false;
  private RewardsApplication app;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    app = (RewardsApplication)getApplication();
    setContentView(R.layout.activity_reward_login_new);

    // Set up the login form.
    DisplayMetrics displaymetrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

    mUserIDView = findViewById(R.id.userid);
    mStoreIDView = findViewById(R.id.storeid);
    mPasswordView = findViewById(R.id.password);
    mPasswordView.setOnEditorActionListener((textView, id, keyEvent) -> {
      // Login starts from the custom login action, IME_NULL or Done; any other action falls
      // through to default handling.
      if (id == R.id.login || id == EditorInfo.IME_NULL || id == EditorInfo.IME_ACTION_DONE) {
        attemptLogin();
        return true;
      }
      return false;
    });

    Button mSignInButton = findViewById(R.id.email_sign_in_button);
    mSignInButton.setOnClickListener(view -> attemptLogin());

    // Values saved by earlier logins; the user set feeds the user ID dropdown.
    SharedPreferences prefs = getSharedPreferences("FOODYMON", MODE_PRIVATE);
    String lastStoreID = prefs.getString("FOODYMON_STORE_ID", null);
    String lastUserId = prefs.getString("FOODYMON_USER", null);
    Set<String> userSet = prefs.getStringSet("FOODYMON_USER_SET", null);
    addIdsToAutoComplete(userSet);

    // Focus goes to the first field still empty. With both IDs saved it lands on the password,
    // with only the user ID saved on the store ID, and otherwise on the user ID.
    View focus = mUserIDView;
    if (lastUserId != null) {
      mUserIDView.setText(lastUserId);
      focus = mStoreIDView;
    }
    if (lastStoreID != null) {
      mStoreIDView.setText(lastStoreID);
      if (focus == mStoreIDView)
        focus = mPasswordView;
    }

    remember = findViewById(R.id.remember_login);
    remember.setChecked(RewardsUtil.getPrefRememberLogin(this));
    // The preference is written as soon as the box changes, not only after a successful login.
    remember.setOnCheckedChangeListener((compoundButton, isChecked) -> {
      RewardsUtil.setPrefRememberLogin(this, isChecked);
    });

    focus.requestFocus();
  }

  private void attemptLogin() {
    if (doingLogin)
      return;

    // Reset errors.
    mUserIDView.setError(null);
    mStoreIDView.setError(null);
    mPasswordView.setError(null);

    // Store values at the time of the login attempt.
    String userid = mUserIDView.getText().toString();
    String password = mPasswordView.getText().toString();
    String storeid = mStoreIDView.getText().toString();

    boolean cancel = false;
    View focusView = null;

    // Check for a valid password, if the user entered one.
    if (!TextUtils.isEmpty(password) && !isPasswordValid(password)) {
      mPasswordView.setError(getString(R.string.error_invalid_password));
      focusView = mPasswordView;
      cancel = true;
    }

    // Check for a valid StoreID, if the user entered one.
    if (!TextUtils.isEmpty(storeid) && !isStoreIdValid(storeid)) {
      mStoreIDView.setError(getString(R.string.error_invalid_storeid));
      focusView = mStoreIDView;
      cancel = true;
    }

    // Check for a valid userid
    if (TextUtils.isEmpty(userid)) {
      mUserIDView.setError(getString(R.string.error_field_required));
      focusView = mUserIDView;
      cancel = true;
    } else if (!isUserIdValid(userid)) {
      mUserIDView.setError(getString(R.string.error_invalid_userid));
      focusView = mUserIDView;
      cancel = true;
    }

    if (cancel) {
      // There was an error; don't attempt login and focus the first
      // form field with an error.
      focusView.requestFocus();
    }
    else {
      // The loading indicator stays up on success because the activity then finishes; only the
      // failure paths hide it.
      showLoading();
      doingLogin = true;
      LoginService.authenticate(this, storeid, userid, password, remember.isChecked(), new UICallBack<Store>() {

        @Override
        public void onPreExecute() {}

        @Override
        public void onPostExecute(Store store) {
          doingLogin = false;
          if (store != null) {      // if this isn't null service call was successful
            // set last password
            RewardsUtil.setLoginPassword(RewardsLoginActivity.this, password, store.getStoreId());
            app.setStore(store);
            continueToNext();
          }
          else {
            hideLoading();
            Toast.makeText(RewardsLoginActivity.this, R.string.unknown_error, Toast.LENGTH_LONG).show();
          }
        }

        @Override
        public void onPostError(ServerException e) {
          doingLogin = false;
          hideLoading();
          // Falls back to a generic message when the server error carries none.
          Toast.makeText(RewardsLoginActivity.this, e.getErrorMessage() == null ? "There was an error during login" : e.getErrorMessage(), Toast.LENGTH_LONG).show();
        }
      });
    }
  }

  /**
   * Operator mode restarts from the operator main flow, Customer mode opens
   * CustomerWelcomeActivity, and any other mode opens MainSelectionActivity. finish then removes
   * the login screen from the back stack.
   */
  private void continueToNext() {
    RewardsUtil.OPERATION_MODE operationMode = RewardsUtil.getOperationMode(this);
    switch (operationMode) {
      case Operator:
        RewardsFlowUtil.restartFromOperatorMain(this);
        break;
      case Customer:
        startActivity(new Intent(this, CustomerWelcomeActivity.class));
        break;
      default:
        startActivity(new Intent(this, MainSelectionActivity.class));
        break;
    }
    finish();
  }

  private boolean isUserIdValid(String userid) {
    return userid.length() > 0;
  }

  private boolean isPasswordValid(String password) {
    return password.length() > 0;
  }

  private boolean isStoreIdValid(String storeid) {
    return storeid.length() > 0;
  }

  /**
   * A null saved set gives an empty dropdown rather than an error.
   */
  private void addIdsToAutoComplete(Set<String> userIds) {
    List<String> userList = new ArrayList<>();
    if (userIds != null)
      userList.addAll(userIds);
    ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, userList);
    mUserIDView.setAdapter(adapter);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The operation password prompt continues on any result code, including cancel.
    if (requestCode == RewardsUtil.INTENT_REQUEST_CODE_OPERATION_PASSWORD_PROMPT) {
      continueToNext();
    }
    else
      super.onActivityResult(requestCode, resultCode, data);
  }
}
