/*
 * Prompts for an operator password typed on an on-screen keypad and finishes with RESULT_OK when
 * the text matches the password held by the application object. In enter mode it instead stores
 * any non-empty typed value as the store's operation password and then finishes with RESULT_OK.
 * Intent extras chosen by the caller decide whether cancelling is offered, whether cancelling also
 * needs the password, the message shown and the label of the done button. The keypad listener
 * edits passwordField, and the done and cancel handlers both read that same field. A reset flow
 * checks the login password in a dialog and then opens a second prompt; onActivityResult forwards
 * that prompt's success as this screen's own.
 */
package io.snappy.snappyrewards.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import io.snappy.common.util.SnappySingleton;
import io.snappy.common.util.UIUtils;
import io.snappy.snappyrewards.R;
import io.snappy.snappyrewards.RewardsApplication;
import io.snappy.snappyrewards.util.RewardsUtil;
import io.snappy.snappyrewards.view.PhoneNumberView;

/**
 * An activity that prompts for an operator password and reports RESULT_OK
 * once the correct password has been entered (or, in enter mode, a new one set).
 *
 * Pass in INTENT_MESSAGE_KEY for the message shown above the password field.
 */
public class OperatorPasswordActivity extends RewardsBaseActivity {

    public static final String INTENT_MESSAGE_KEY = "message";
    /**
     * Boolean extra, false when absent; when false the cancel button is removed from the layout,
     * tapping outside does nothing and back press is ignored.
     */
    public static final String INTENT_ALLOW_CANCEL = "allowCancel";
    /**
     * Boolean extra, false when absent; when true, cancel and back only finish if the typed text
     * matches the application password, and tapping outside never dismisses.
     */
    public static final String INTENT_CANCEL_REQUIRES_PASSWORD = "cancelRequiresPassword";
    /**
     * Optional done button text; a null or empty value keeps the label from the layout.
     */
    public static final String INTENT_OK_LABEL= "okLabel";
    /**
     * Boolean extra, false when absent; when true, done saves the typed value instead of checking
     * it, and the field switches to number input.
     */
    public static final String INTENT_ENTER_MODE = "enterMode";

    /**
     * Shared by the keypad listener, the done handler and onCancel, so all of them see the same
     * typed text.
     */
    EditText passwordField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isFullScreen = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operator_password);

        passwordField = (EditText) findViewById(R.id.operator_password_field);

        PhoneNumberView keyBoardView = (PhoneNumberView) findViewById(R.id.operator_password_keyboard);
        keyBoardView.hideHelp();

        Button cancel = (Button) findViewById(R.id.operator_password_cancel);
        cancel.setBackground(UIUtils.getButtonBackground(
                getResources().getColor(R.color.rewards_button_backgroundStart),
                getResources().getColor(R.color.rewards_button_backgroundEnd),
                getResources().getColor(R.color.SnappyDefaultThemeLightGray)));
        cancel.setOnClickListener(view -> {
            finish();
        });

        final boolean allowCancel = getIntent().getBooleanExtra(INTENT_ALLOW_CANCEL, false);
        final boolean cancelRequirePassword = getIntent().getBooleanExtra(INTENT_CANCEL_REQUIRES_PASSWORD, false);
        // Cancel taps go through onCancel, which may demand the correct password before finishing.
        cancel.setOnClickListener(view -> onCancel(cancelRequirePassword));

        if (allowCancel) {
            cancel.setVisibility(View.VISIBLE);
            // Outside taps may only close the window when cancelling needs no password; otherwise
            // the guarded path through onCancel would be skipped.
            setFinishOnTouchOutside(!cancelRequirePassword);
        } else {
            cancel.setVisibility(View.GONE);
            setFinishOnTouchOutside(false);
        }

        if (getIntent().getBooleanExtra(INTENT_ENTER_MODE, false)) {
            passwordField.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        TextView message = (TextView) findViewById(R.id.enter_operator_password_message);
        String msg = getIntent().getStringExtra(INTENT_MESSAGE_KEY);
        // A null or empty message hides the view entirely rather than leaving an empty line.
        if (!TextUtils.isEmpty(msg)){
            message.setVisibility(View.VISIBLE);
            message.setText(msg);
        }
        else {
            message.setVisibility(View.GONE);
        }

        final Button reset = findViewById(R.id.reset);
        if (getIntent().getBooleanExtra(INTENT_ENTER_MODE, false)) {
            reset.setVisibility(View.GONE);
        }
        else {
            reset.setVisibility(View.GONE);
            // The login password is checked in a dialog first; only on a match is the second
            // prompt launched with the request code that onActivityResult handles.
            reset.setOnClickListener(view-> {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                View dialogView = layoutInflater.inflate(R.layout.view_prompt_password, null);
                builder.setView(dialogView);
                final EditText passwordView = dialogView.findViewById(R.id.password_edit);

                // The caller's message is reused as the dialog text, so it may be null here.
                builder.setMessage(msg).setTitle(getString(R.string.enter_login_password_title));
                // Add action buttons
                builder.setPositiveButton(getString(R.string.ok),
                    (dialog, id) -> {
                        // TextUtils.equals treats two nulls as equal, so a null stored login
                        // password matches only a null typed value.
                        String password = passwordView.getText() == null ? null : passwordView.getText().toString();
                        String loginPassword = RewardsUtil.getLoginPassword(this, SnappySingleton.getStore().getStoreId());
                        if (TextUtils.equals(loginPassword, password)) {
                            // The result comes back in onActivityResult, which passes RESULT_OK
                            // on and finishes this screen.
                            RewardsUtil.showOperatorPasswordPrompt(this, getString(R.string.reset_operational_password),
                                    true, false, null, RewardsUtil.INTENT_REQUEST_CODE_OPERATION_PASSWORD_PROMPT, true);
                            dialog.dismiss();
                        }
                        else {
                            // AlertDialog buttons close the dialog after their handler runs, so
                            // after this error the user has to tap reset again to retry.
                            UIUtils.showTapToDismissSnackbar(this, rootView,
                                R.string.error_incorrect_password, R.color.snack_bar_failure_color);
                        }
                    });
                // A null listener leaves the default behaviour of simply closing the dialog.
                builder.setNegativeButton(getString(R.string.cancel), null);
                builder.create().show();

            });
        }

        Button done = findViewById(R.id.operator_password_done);
        done.setBackground(UIUtils.getButtonBackground(
                getResources().getColor(R.color.rewards_button_backgroundStart),
                getResources().getColor(R.color.rewards_button_backgroundEnd),
                getResources().getColor(R.color.SnappyDefaultThemeLightGray)));

        String okLabel = getIntent().getStringExtra(INTENT_OK_LABEL);
        if (!TextUtils.isEmpty(okLabel)) {
            done.setText(okLabel);
        }
        done.setOnClickListener(view -> {

            if (getIntent().getBooleanExtra(INTENT_ENTER_MODE, false)) {
                String pwd = passwordField.getText().toString();
                // An empty entry shows a toast and keeps the screen open, so an empty password is
                // never saved.
                if (TextUtils.isEmpty(pwd)) {
                    Toast.makeText(this, R.string.error_operator_password, Toast.LENGTH_LONG).show();
                    return;
                } else {
                    // The password is saved under the current store's id, taken from the store
                    // provided by the base activity.
                    RewardsUtil.setOperationPassword(this, pwd, store.getStoreId());
                    setResult(RESULT_OK);
                    finish();
                }
                return;
            }

            // A null application password fails every attempt. For example, with "1234" stored,
            // typing "1234" finishes with RESULT_OK, while typing "123" shows the error and leaves
            // the screen open.
            String password = ((RewardsApplication)getApplication()).getPassword();
            if (password == null || !password.equals(passwordField.getText().toString())) {
                UIUtils.showTapToDismissSnackbar(this, rootView,
                        R.string.error_operator_password, R.color.snack_bar_failure_color);
                return;
            }
            setResult(RESULT_OK);
            finish();
        });

        keyBoardView.setKeyboardListener(new PhoneNumberView.KeyboardListener() {
            @Override
            public void onKeyPressed(String key) {
                // Appends the pressed key to the current text and writes the result back, so the
                // keypad fully drives the field.
                passwordField.setText(passwordField.getEditableText().append(key));
            }

            @Override
            public void onDeletePressed() {
                Editable editable = passwordField.getEditableText();
                int count = editable.length();
                // The guard makes delete on an empty field a no-op; with "123", count is 3 and
                // delete(2, 3) leaves "12".
                if (count > 0) {
                    editable.delete(count - 1, count);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // When cancelling is not allowed, back press is swallowed, so the user cannot leave
        // without entering the password.
        if (getIntent().getBooleanExtra(INTENT_ALLOW_CANCEL, false)) {
            onCancel(getIntent().getBooleanExtra(INTENT_CANCEL_REQUIRES_PASSWORD, false));
        }
    }

    /**
     * Finishes without calling setResult, so the caller receives Android's default
     * RESULT_CANCELED.
     */
    private void onCancel(boolean cancelRequirePassword) {
        if (cancelRequirePassword) {
            String password = ((RewardsApplication) getApplication()).getPassword();
            if (password == null || !password.equals(passwordField.getText().toString())) {
                Toast.makeText(this, R.string.error_operator_password, Toast.LENGTH_LONG).show();
                return;
            }
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the reset operational password prompt
        if (requestCode == RewardsUtil.INTENT_REQUEST_CODE_OPERATION_PASSWORD_PROMPT) {
            // Any other result leaves this screen open, so the user can still enter the current
            // password.
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
