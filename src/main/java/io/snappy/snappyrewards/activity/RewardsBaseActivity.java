/*
 * Base activity for the rewards screens. It localizes each screen by wrapping the base context
 * with the saved language code, keeps the window immersive, and wires the optional back, exit and
 * language controls every time the activity starts. An exit goes through onExitToMain, which
 * either prints and restarts at once or first asks for the operator password; the password result
 * comes back through onActivityResult and then reaches printThenExit. Printing uses the
 * application's print thread when there is one. Otherwise jobs print one by one, and any unprinted
 * remainder goes to RewardsPrintReceiptActivity, whose return restarts the flow. toastMessage
 * survives recreation and is passed to the restarts that end an exit.
 */
package io.snappy.snappyrewards.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import io.snappy.common.activity.SnappyActivity;
import io.snappy.common.model.Language;
import io.snappy.common.model.Store;
import io.snappy.common.service.LoginService;
import io.snappy.common.service.PrintService;
import io.snappy.common.service.ServerException;
import io.snappy.common.service.UICallBack;
import io.snappy.common.service.print.PrintCallback;
import io.snappy.common.service.print.SnappyPrintAdapter;
import io.snappy.common.util.SnappySingleton;
import io.snappy.common.util.UIUtils;
import io.snappy.common.util.Utils;
import io.snappy.snappyrewards.R;
import io.snappy.snappyrewards.RewardsApplication;
import io.snappy.snappyrewards.model.RewardsFlowContext;
import io.snappy.snappyrewards.model.RewardsPrintInfo;
import io.snappy.snappyrewards.util.Res;
import io.snappy.snappyrewards.util.RewardsContextWrapper;
import io.snappy.snappyrewards.util.RewardsFlowUtil;
import io.snappy.snappyrewards.util.RewardsUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Subclasses inherit the exit, print and language handling; the activity also listens for system
 * UI visibility changes so it can restore immersive mode.
 */
public abstract class RewardsBaseActivity extends SnappyActivity implements View.OnSystemUiVisibilityChangeListener {

    public RewardsBaseActivity() {
        super(true, true);
    }

    /**
     * Bundle key under which toastMessage survives recreation, such as the recreate() after a
     * language change.
     */
    private static final String STATE_TOAST_MESSAGE = "toastMessage";
    /**
     * Found in onStart and null when the layout lacks them, so setBackAndExitVisibility does
     * nothing before onStart or on such layouts.
     */
    View rewardsBack;
    View rewardsExit;
    private Res res;
    /**
     * Message handed to the main screen on restart; set by the seven-argument onExitToMain and
     * read by printThenExit, doFinish and doOperatorFinish.
     */
    private String toastMessage;

    /**
     * Checked in onCreate and onResume; when true the action bar is hidden and immersive mode is
     * applied and reapplied.
     */
    boolean isFullScreen = true;

    /**
     * Jobs of the current print run, replaced by doPrint; doSequentialPrint walks it by index and
     * startPrintActivity copies its tail.
     */
    List<RewardsPrintInfo> printInfos = new ArrayList<>();

    /**
     * Read from SnappySingleton once in onCreate; onStart and onLanguageSelected read the
     * singleton again instead of using this field.
     */
    protected Store store;

    @Override
    protected void attachBaseContext(Context base) {
        // The saved language code is applied here, before any resources load, which is why a
        // language change has to call recreate().
        super.attachBaseContext(RewardsContextWrapper.wrap(base, SnappySingleton.getLanguageCode()));
    }

    @Override
    public void applyOverrideConfiguration(Configuration configuration){
        // Everything except uiMode is replaced by the base context's configuration, so the
        // override carries whatever the wrapped base context set up, while uiMode still comes from
        // the caller.
        if (configuration != null)
        {
            int uiMode = configuration.uiMode;
            configuration.setTo(getBaseContext().getResources().getConfiguration());
            configuration.uiMode=uiMode;
        }
        super.applyOverrideConfiguration(configuration);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState!=null){
            // Restored early so that an exit after recreation still shows the pending message.
            toastMessage = savedInstanceState.getString(STATE_TOAST_MESSAGE);
        }
        if (isFullScreen) {
            UIUtils.setImmersiveMode(this);
            if(getSupportActionBar()!=null)
                getSupportActionBar().hide();
            // Lets onSystemUiVisibilityChange reapply immersive mode when the system bars
            // reappear.
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);
        }

        store = SnappySingleton.getStore();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(STATE_TOAST_MESSAGE, toastMessage);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Views are looked up here rather than in onCreate, so subclasses that call setContentView
        // after super.onCreate still get their buttons wired.
        rewardsBack = findViewById(R.id.rewards_back_button);
        if (rewardsBack != null) {
            rewardsBack.setOnClickListener(v -> onBackPressed());
        }
        rewardsExit = findViewById(R.id.rewards_exit_button);
        if (rewardsExit != null) {
            // Quit dismisses the dialog and calls onExitToMain(), which uses the intent's flow
            // context; Cancel or a touch outside only closes the dialog.
            rewardsExit.setOnClickListener(v -> {
                AlertDialog alert =
                        new AlertDialog.Builder(RewardsBaseActivity.this)
                                .setTitle(R.string.rewards_exit_title)
                                .setMessage(getExitBodyMessage())
                                .setPositiveButton(
                                        R.string.quit,
                                        (dialogInterface, i) -> {
                                            dialogInterface.dismiss();
                                            onExitToMain();
                                        })
                                .setNegativeButton(
                                        R.string.cancel,
                                        (dialogInterface, i) -> dialogInterface.dismiss())
                                .create();
                alert.setCanceledOnTouchOutside(true);
                alert.show();
            });
        }

        Store store = SnappySingleton.getStore();
        changeLanguage = findViewById(R.id.change_language);
        // The spinner appears only for stores with more than one language and only on layouts that
        // contain it; otherwise its visibility stays as the layout sets it.
        if (store != null && store.getLanguages() != null && store.getLanguages().size() > 1
                && changeLanguage != null) {
            changeLanguage.setVisibility(View.VISIBLE);
            changeLanguage.setAdapter(new LanguageSpinnerAdapter(this, store.getLanguages()));
            // The saved code is matched to the store's list by index. If it is not in the list,
            // the selection stays where the adapter put it; with no saved code, the first language
            // is chosen.
            String code = RewardsUtil.getSavedLanguage(this);
            if (code != null) {
                for (int i = 0; i < store.getLanguages().size(); ++i) {
                    if (code.equals(store.getLanguages().get(i).getCode())) {
                        changeLanguage.setSelection(i);
                        break;
                    }
                }
            } else {
                changeLanguage.setSelection(0);
            }

            // The listener is set after the initial selection, and onLanguageSelected ignores the
            // language already active, so reporting the current choice does not recreate the
            // activity.
            changeLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    onLanguageSelected(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
    }

    @Override
    public Resources getResources() {
        // Built once on first use; the same Res instance, built around the framework Resources, is
        // returned on every later call.
        if (res == null) {
            res = new Res(super.getResources());
        }
        return res;
    }

    Spinner changeLanguage;

    /**
     * Spinner items match store.getLanguages() position for position, and onLanguageSelected
     * relies on that.
     */
    private static class LanguageSpinnerAdapter extends ArrayAdapter<String>{
        LanguageSpinnerAdapter(Context ctx, List<Language> languages){
            super(ctx, R.layout.language_spinner_item);
            for(Language language: languages){
                // Each code is shown in its own language; for example, the code "fr" gives
                // "français".
                Locale locale = new Locale(language.getCode());
                add(locale.getDisplayName(locale));
            }
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView)super.getView(position, convertView, parent);
            // Text in the closed spinner is recolored with the theme text color.
            view.setTextColor(parent.getContext().getResources().getColor(R.color.SnappyDefaultThemeTextColor));


            return view;
        }
    }

    /**
     * A position past the end of the store's list is ignored. A new code is stored in the
     * singleton and persisted, and then recreate() reruns attachBaseContext with it.
     */
    protected void onLanguageSelected(int position){
        Store store = SnappySingleton.getStore();
        if(store!=null && store.getLanguages()!=null && store.getLanguages().size()>position){
            Language lang = store.getLanguages().get(position);
            if(!(lang.getCode().equals(SnappySingleton.getLanguageCode()))) {
                SnappySingleton.setLanguageCode(lang.getCode());
                RewardsUtil.saveLanguage(this, lang.getCode());
                recreate();
            }
        }
    }

    /**
     * These overloads fill in defaults for the seven-argument form; the no-argument and String
     * forms take the flow context from the intent extra "flowContext".
     */
    protected void onExitToMain() {
        RewardsFlowContext context = getIntent().getParcelableExtra("flowContext");
        onExitToMain(context, null, false, false, null, null, false);
    }


    public void onExitToMain(RewardsFlowContext rewardsFlowContext) {
        onExitToMain(rewardsFlowContext, null, false, false, null, null, false);
    }

    /**
     * showException is passed on as showCancel.
     */
    protected void onExitToMain(String message, boolean showException) {
        RewardsFlowContext context = getIntent().getParcelableExtra("flowContext");
        onExitToMain(context, message, showException, false, null, null, false);
    }

    public void onExitToMain(
            RewardsFlowContext context,
            String message,
            boolean showCancel,
            boolean dismissable,
            String dismissTitle,
            String exitToastMessage,
            boolean authorizePayment) {
        // Saved first so that every later restart, whether direct or after the password prompt,
        // carries it.
        this.toastMessage = exitToastMessage;
        // POS-supported and staff-facing stores skip the operator password prompt
        if (store != null &&
                (store.rewardsPosSupported ||
                        store.features.rewardsStaffFacingMode ||
                        authorizePayment && !store.settings.rwSettings.promptForAuthorizationAtFlowEnd)) {
            // By operator precedence, authorizePayment skips the prompt only when
            // promptForAuthorizationAtFlowEnd is false, and a null store always takes the prompt
            // path.
            printThenExit(context);
        } else {
            // Prompt text is chosen in this order: an explicit message, a pay-bill summary, a
            // membership-deposit payment notice, then the generic unlock text. All of them use the
            // same request code.
            if (message != null) {
                RewardsUtil.showOperatorPasswordPrompt(this,
                        message,
                        showCancel,
                        dismissable,
                        dismissTitle,
                        RewardsUtil.REQUEST_CODE_OPERATOR_PASSWORD_FOR_EXIT,
                        false);
            } else  if(store!=null && context!=null && context.payBillTransaction!=null){
                // Example: a paidAmount of 30 and a getUnpaid() of 20 give a message showing both
                // amounts, formatted with the store's locale.
                if(context.payBillTransaction.getUnpaid()>0){ //still pending pay amount
                    RewardsUtil.showOperatorPasswordPrompt(this,
                            getString(R.string.rewards_partial_pay_unlock_message,
                                    Utils.getCurrencyString(context.payBillTransaction.paidAmount,
                                            Utils.getLocaleFromString(store.getLocale())),
                                    Utils.getCurrencyString(context.payBillTransaction.getUnpaid(),
                                            Utils.getLocaleFromString(store.getLocale()))
                            ),
                            showCancel,
                            dismissable,
                            dismissTitle,
                            RewardsUtil.REQUEST_CODE_OPERATOR_PASSWORD_FOR_EXIT,
                            false);
                }else{ //nothing left unpaid
                    // When unpaid is zero or less, the message shows the context's total paid
                    // amount instead.
                    RewardsUtil.showOperatorPasswordPrompt(this,
                            getString(R.string.rewards_paid_with_membership_unlock_message,
                                    Utils.getCurrencyString(context.getTotalPaidAmount(),
                                            Utils.getLocaleFromString(store.getLocale()))),
                            showCancel,
                            dismissable,
                            dismissTitle,
                            RewardsUtil.REQUEST_CODE_OPERATOR_PASSWORD_FOR_EXIT,
                            false);
                }
            }else if(store != null && store.features.isMembershipDepositSupported() && context!=null && context.isPaymentFlow){
                RewardsUtil.showOperatorPasswordPrompt(this,
                        getString(R.string.rewards_not_paid_with_membership_unlock_message),
                        showCancel,
                        dismissable,
                        dismissTitle,
                        RewardsUtil.REQUEST_CODE_OPERATOR_PASSWORD_FOR_EXIT,
                        false);
            } else {
                // Also reached by a null store without a message, since every other branch
                // requires the store.
                RewardsUtil.showOperatorPasswordPrompt(this,
                        getString(R.string.rewards_unlock_message),
                        showCancel,
                        dismissable,
                        dismissTitle,
                        RewardsUtil.REQUEST_CODE_OPERATOR_PASSWORD_FOR_EXIT,
                        false);
            }
        }
    }

    /**
     * Subclasses can override this to change the exit dialog text.
     */
    protected String getExitBodyMessage() {
        return getString(R.string.rewards_exit_body);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isFullScreen) {
            UIUtils.setImmersiveMode(this);
        }
    }

    protected void setBackAndExitVisibility(boolean back, boolean exit) {
        if (rewardsBack != null) {
            // GONE frees the hidden button's layout space rather than leaving a blank area.
            rewardsBack.setVisibility(back ? View.VISIBLE : View.GONE);
        }
        if (rewardsExit != null) {
            rewardsExit.setVisibility(exit ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * @param context: reward-flow context
     */
    protected void printThenExit(RewardsFlowContext context) {
        // Without a loaded store nothing is printed and the flow restarts directly.
        if (store != null && store.features.guestRewardsPrintSupported && context != null && context.hasPrintableContent()) {
            doPrint(context);
        } else {
            // Operator-started flows return to the operator main screen with the checked-in user;
            // all others return to the main screen.
            if (context != null && context.isFromOperator) {
                RewardsFlowUtil.restartFromOperatorMain(this, toastMessage, context.checkedInUser);
            } else {
                RewardsFlowUtil.restartFromMain(this, toastMessage);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        // Every operator password prompt in onExitToMain uses this request code. OK continues with
        // the flow context from this activity's intent; any other result keeps the user here. The
        // result is consumed without calling super.
        if (requestCode == RewardsUtil.REQUEST_CODE_OPERATOR_PASSWORD_FOR_EXIT) {
            if (resultCode == RESULT_OK) {
                RewardsFlowContext context = getIntent().getParcelableExtra("flowContext");
                printThenExit(context);
            }
            return;
        } else if (requestCode == 110) {
            doFinish();
        }
        super.onActivityResult(requestCode, resultCode, result);
    }


    /**
     * Both helpers pass the saved toastMessage; they differ only in returning to the main or the
     * operator main screen.
     */
    private void doFinish() {
        RewardsFlowUtil.restartFromMain(this, toastMessage);
    }

    private void doOperatorFinish() {
        RewardsFlowUtil.restartFromOperatorMain(this, toastMessage);
    }

    protected void doPrint(RewardsFlowContext context) {
        // Loading is shown before the jobs are built and is hidden on each path that ends the
        // print run.
        showLoading();

        printInfos = RewardsPrintReceiptActivity.createPrintInfo(context);
        RewardsApplication rewardsApplication = (RewardsApplication) getApplication();
        // With a print thread the jobs are only queued, and the flow finishes at once without
        // waiting for them to print.
        if (rewardsApplication.getPrintThread() != null) {
            for (RewardsPrintInfo info : printInfos) {
                rewardsApplication.getPrintThread().addPrintTask(info);
            }
            hideLoading();
            if (context.isFromOperator) {
                doOperatorFinish();
            } else {
                doFinish();
            }
        } else {
            // Without a print thread, jobs print one at a time starting from index 0.
            doSequentialPrint(0, context);
        }
    }

    private void doSequentialPrint(final int index, final RewardsFlowContext context) {
        // The recursion ends here; with an empty job list the flow finishes immediately.
        if (index >= printInfos.size()) {
            hideLoading();
            if (context.isFromOperator) {
                doOperatorFinish();
            } else {
                doFinish();
            }
            return;
        }

        RewardsPrintInfo printInfo = printInfos.get(index);
        SnappyPrintAdapter adapter = PrintService.getAdapter(this);
        if (adapter != null) {
            // The next job starts only from onSuccess, so two jobs never run at the same time.
            adapter.print(this, printInfo, new PrintCallback() {
                @Override
                public void onSuccess() {
                    // Callbacks that arrive while isInitialized is false are dropped, which stops
                    // the chain.
                    if (!isInitialized) {
                        return;
                    }
                    doSequentialPrint(index + 1, context);
                }

                @Override
                public void onError(String errorMessage) {
                    if (!isInitialized) {
                        return;
                    }

                    hideLoading();
                    // Example: with three jobs and the second failing, index is 1, so jobs 1 and 2
                    // are handed to the receipt screen.
                    startPrintActivity(context, index);
                }
            });
        } else {
            // A missing print adapter is handled the same way as a failure of the current job.
            hideLoading();
            startPrintActivity(context, index);
        }
    }


    private void startPrintActivity(RewardsFlowContext context, int index) {
        ArrayList<RewardsPrintInfo> prints = new ArrayList<>();
        // Jobs before index have already printed and are left out.
        for (int i = index; i < printInfos.size(); ++i) {
            prints.add(printInfos.get(i));
        }

        Intent i = new Intent(this, RewardsPrintReceiptActivity.class);
        i.putParcelableArrayListExtra("printInfoList", prints);
        i.putExtra("flowContext", context);
        // Request code 110 is matched in onActivityResult.
        startActivityForResult(i, 110);
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // A cleared fullscreen flag means the system bars came back, for example after a swipe, so
        // immersive mode is reapplied.
        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
            UIUtils.setImmersiveMode(this);
        }
    }

    @Override
    public List<String> getNotificationList() {
        List<String> notificationList = new ArrayList<>();
        notificationList.add("externalPayAmountNotification"); // for external pay notification
        return notificationList;
    }

    @Override
    public boolean handleNotification(String categoryKey, Intent msg) {
        if ("externalPayAmountNotification".equals(categoryKey)) {
            Bundle b = msg.getBundleExtra("data");
            String strAmount = b.getString("amount");
            // A missing or unparseable amount stays 0, so nothing restarts, but the notification
            // still counts as handled.
            double amount = 0;
            if (strAmount != null) {
                try {
                    amount = Double.parseDouble(strAmount);
                } catch (NumberFormatException ignored) {
                }
            }
            if (amount > 0) {
                // Example: "12.50" parses to 12.5 and restarts the main screen with that pending
                // amount and the "onBehalfOf" value.
                RewardsFlowUtil.restartFromMainWithPendingAmount(this, amount, b.getString("onBehalfOf"));
            }
            return true; // notification consumed
        }
        return false;
    }

    protected void popupSettingDialog(View view) {
        PopupMenu popup = new PopupMenu(this, view);
        Menu menu = popup.getMenu();
        popup.getMenuInflater().inflate(R.menu.rewards_setting_menu, menu);
        // send_coupon, membership_pay and purchase_gift_card are always hidden in this menu; one
        // variable is reused for all three.
        MenuItem membershipPayItem = menu.findItem(R.id.send_coupon);
        membershipPayItem.setVisible(false);
        membershipPayItem = menu.findItem(R.id.membership_pay);
        membershipPayItem.setVisible(false);
        membershipPayItem = menu.findItem(R.id.purchase_gift_card);
        membershipPayItem.setVisible(false);

        popup.setOnMenuItemClickListener(item -> {
            int itemId = item.getItemId();
            if (itemId == R.id.logout) {
                LoginService.logout(RewardsBaseActivity.this, new UICallBack<Boolean>() {
                    @Override
                    public void onPreExecute() {
                    }

                    @Override
                    public void onPostExecute(Boolean result) {
                        // Local login data is cleared only after the server logout succeeds. The
                        // clear-task flags then drop the existing activities, so back cannot
                        // return to a screen from the old session.
                        LoginService.clearLoginInfo(RewardsBaseActivity.this);
                        ((RewardsApplication) getApplication()).onLogout();
                        Intent intent = new Intent(RewardsBaseActivity.this, RewardsLoginActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        ((RewardsApplication) getApplication()).unregisterTopics();
                        startActivity(intent);
                    }

                    @Override
                    public void onPostError(ServerException exception) {
                        // On failure the user stays logged in and only sees the server's error
                        // message.
                        Toast.makeText(RewardsBaseActivity.this, exception.getErrorMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            } else if (itemId == R.id.setting) {
                Intent intent = new Intent(this, RewardsSettingsActivity.class);
                startActivity(intent);
            }
            // Every click is reported as handled.
            return true;
        });

        popup.show();
    }
}
