/*
 * Kiosk welcome screen where a customer checks in by typing a phone number on an on-screen pad or
 * by scanning a QR code. Depending on the store, it previews either punch-card definitions, cached
 * on the application object, or the point rewards in a scrollable strip. Both check-in paths call
 * the REST service and then go to registration, for a new customer when the store requires it, or
 * to CustomerCheckedInActivity. Results from the scanners, registration and the operator password
 * prompt are routed in onActivityResult. The operatorMembershipPayNotification push opens mobile
 * validation for a customer whose payment is waiting. Buttons are disabled while a request is in
 * flight, and each callback does nothing once isInitialized is false.
 */
package io.snappy.snappyrewards.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;

import cz.msebera.android.httpclient.Header;

import io.snappy.common.model.RewardsItem;
import io.snappy.common.util.ErrorREST;
import io.snappy.common.util.ImageLoader;
import io.snappy.common.util.SnappyRequestCallback;
import io.snappy.common.util.SnappySingleton;
import io.snappy.common.util.UIUtils;
import io.snappy.common.util.Utils;
import io.snappy.common.view.SnappyTelephoneField;
import io.snappy.snappyrewards.R;
import io.snappy.snappyrewards.RewardsApplication;
import io.snappy.snappyrewards.model.PunchCardDefinitionREST;
import io.snappy.snappyrewards.model.QRScanResult;
import io.snappy.snappyrewards.model.RWCheckedInUser;
import io.snappy.snappyrewards.model.RewardsCheckinResponse;
import io.snappy.snappyrewards.model.RewardsFlowContext;
import io.snappy.snappyrewards.service.SnappyRewardsRESTService;
import io.snappy.snappyrewards.util.PunchCardAdapter;
import io.snappy.snappyrewards.util.RewardsUtil;
import io.snappy.snappyrewards.view.PhoneNumberView;
import io.snappy.snappyrewards.view.RedeemItemView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CustomerWelcomeActivity extends RewardsBaseActivity {
    /**
     * Filled only through the phone pad, because its input field is given TYPE_NULL below.
     */
    SnappyTelephoneField phoneField;
    Button checkInBtn, scanQrBtn;
    RecyclerView punchCardRV;
    PunchCardAdapter punchCardAdapter;
    HorizontalScrollView redeemItemPreviewSV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_customer_welcome);
        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.SnappyDefaultThemeBackground));

        TextView tvTitle = (TextView) findViewById(R.id.title);
        // The store name is looked up in the current language and placed into the welcome string.
        tvTitle.setText(getString(R.string.welcome_customer_title,
                store.getStoreName(SnappySingleton.getLanguageCode())));
        tvTitle.setTextColor(getResources().getColor(R.color.rewards_primary_label_color));
        ImageView imgLogo = (ImageView) findViewById(R.id.merchant_logo);
        // The store logo replaces the default only when a custom theme is on and a logo URL is
        // present. Otherwise the default logo is hidden in landscape and shown in portrait.
        if (store != null && store.settings.rwSettings.useCustomTheme && !TextUtils.isEmpty(store.storeLogoUrl)) {
            imgLogo.setVisibility(View.VISIBLE);
            ImageLoader.loadImageBitMap(this, imgLogo, store.storeLogoUrl);
        } else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            imgLogo.setVisibility(View.GONE);
        }
        else {
            imgLogo.setVisibility(View.VISIBLE);
        }

        RewardsApplication application = (RewardsApplication) getApplication();
        Locale storeLocale = application.getStoreLocale();
        View redeemItemContainer = findViewById(R.id.redeem_item_container);

        punchCardRV = (RecyclerView) findViewById(R.id.punch_card_container);
        // Created empty; setPunchcardPreview supplies the definitions, and the list stays hidden
        // when there are none.
        punchCardAdapter = new PunchCardAdapter(this, true, null);
        punchCardRV.setLayoutManager(new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false));
        punchCardRV.setAdapter(punchCardAdapter);

        redeemItemPreviewSV = (HorizontalScrollView) findViewById(R.id.redeem_item_scrollview);
        // Punch-card stores hide the point-reward strip entirely, so only one of the two previews
        // is ever built.
        if(store.features.rewardsPunchCardSupported){
            redeemItemContainer.setVisibility(View.GONE);
            // A null result means the definitions have not been loaded yet, so they are fetched
            // behind a loading indicator. Otherwise the cached list is used at once.
            if(application.getPunchCardDefinitions() == null) {
                showLoading();
                application.getPunchCardDefinitions(this, new SnappyRequestCallback<List<PunchCardDefinitionREST>>() {
                    @Override
                    public void onSuccess(List<PunchCardDefinitionREST> data, Header[] headers, int statusCode) {
                        // A response arriving after the activity is no longer initialized is
                        // dropped without touching any views.
                        if(!isInitialized) {
                            return;
                        }
                        hideLoading();
                        setPunchcardPreview(data);
                    }

                    @Override
                    public void onError(ErrorREST error) {
                        if(!isInitialized) {
                            return;
                        }
                        hideLoading();
                        Toast.makeText(CustomerWelcomeActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
            else{
                setPunchcardPreview(application.getPunchCardDefinitions());
            }
        }
        else{
            redeemItemContainer.setVisibility(View.VISIBLE);

            LinearLayout redeemItemInner = findViewById(R.id.redeem_item_inner_container);

            List<RewardsItem> items = store.getStorePointRewards();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            // Five reward tiles fit across in landscape and three in portrait.
            int column = 5;
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                column = 3;
            }

            int sideMargin = getResources().getDimensionPixelSize(R.dimen.rewards_activity_side_padding);
            int smallMargin = getResources().getDimensionPixelSize(R.dimen.rewards_small_padding);
            // The tile width is the screen width minus two side paddings and two small paddings,
            // divided by the column count. For example, 1080 px in portrait with a side padding of
            // 40 and a small padding of 8 gives (1080 − 80 − 16) / 3 = 328 px.
            int width = (displayMetrics.widthPixels - sideMargin*2 - smallMargin*2)/column;
            for (int i = 0; i < items.size(); i++) {
                RedeemItemView view = new RedeemItemView(this);
                view.setRewardsItem(items.get(i), storeLocale);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The gap goes only between tiles, so the first tile sits flush with the start of
                // the strip.
                if (i > 0) {
                    lp.leftMargin = getResources().getDimensionPixelSize(R.dimen.rewards_small_padding);
                }
                redeemItemInner.addView(view, lp);
            }

            ImageButton leftArrow = findViewById(R.id.left_arrow);
            ImageButton rightArrow = findViewById(R.id.right_arrow);
            int rewardsArrowColor = getResources().getColor(R.color.SnappyDefaultThemeTextColor);
            leftArrow.setColorFilter(rewardsArrowColor);
            rightArrow.setColorFilter(rewardsArrowColor);

            // Each arrow scrolls the strip by one computed tile width in its direction.
            leftArrow.setOnClickListener(v->{
                redeemItemPreviewSV.smoothScrollBy(-width, 0);
            });

            rightArrow.setOnClickListener(v->{
                redeemItemPreviewSV.smoothScrollBy(width, 0);
            });
        }
        phoneField = (SnappyTelephoneField) findViewById(R.id.phone_field);
        phoneField.getInputField().setGravity(Gravity.CENTER);
        // TYPE_NULL keeps the soft keyboard from opening, so digits arrive only from the phone pad
        // listener.
        phoneField.getInputField().setInputType(InputType.TYPE_NULL);
        phoneField.getInputField().setBackground(null);

        phoneField.hideAreaCode();

        PhoneNumberView phonePad = (PhoneNumberView) findViewById(R.id.phone_pad);
        phonePad.setKeyboardListener(new PhoneNumberView.KeyboardListener() {
            @Override
            public void onKeyPressed(String key) {
                // Each key is appended at the end of the text, whatever the cursor position.
                phoneField.getInputField().append(key);
            }

            @Override
            public void onDeletePressed() {
                Editable text = phoneField.getInputField().getText();
                // Removes the last character; on an empty field the press does nothing.
                int end = text.length();
                if(end > 0){
                    text.delete(end-1, end);
                }
            }
        });
        phonePad.hideHelp();

        checkInBtn = (Button) findViewById(R.id.check_in);
        checkInBtn.setBackground(UIUtils.getButtonBackground(getResources().getColor(R.color.rewards_button_backgroundStart),
                getResources().getColor(R.color.rewards_button_backgroundEnd),
                getResources().getColor(R.color.SnappyDefaultThemeLightGray)));
        checkInBtn.setOnClickListener(v-> onCheckIn());

        scanQrBtn = (Button) findViewById(R.id.scan_qr);
        scanQrBtn.setBackground(UIUtils.getButtonBackground(getResources().getColor(R.color.rewards_button_backgroundStart),
                getResources().getColor(R.color.rewards_button_backgroundEnd),
                getResources().getColor(R.color.SnappyDefaultThemeLightGray)));
        scanQrBtn.setOnClickListener(v-> onScanQR());

        TextView tvTermsPolicies = (TextView) findViewById(R.id.terms_conditions2);

        // The underline flag is OR-ed into the existing paint flags, so the other text flags are
        // kept.
        tvTermsPolicies.setPaintFlags(tvTermsPolicies.getPaintFlags() |   Paint.UNDERLINE_TEXT_FLAG);
        tvTermsPolicies.setOnClickListener(v->{
            Intent i = new Intent(this, RewardsLegalActivity.class);
            // The legal screen reads the page address from the "webUrl" extra.
            i.putExtra("webUrl", "https://terms.example/termsofuse.html");
            startActivity(i);
        });

        // Once the operator password is confirmed with RESULT_OK, the settings menu opens.
        findViewById(R.id.setting).setOnClickListener(v-> RewardsUtil.showOperatorPasswordPrompt(this, null, true, RewardsUtil.REQUEST_CODE_OPERATOR_PASSWORD));

        // No operation password is stored for this store, so the prompt is shown at once.
        if(RewardsUtil.getOperationPassword(this, store.getStoreId()) == null){
            // This prompt returns under INTENT_REQUEST_CODE_OPERATION_PASSWORD_PROMPT, which
            // onActivityResult does not handle itself, so its result goes to the base class.
            RewardsUtil.showOperatorPasswordPrompt(this,
                    getString(R.string.enter_operation_password), false, false, null,
                    RewardsUtil.INTENT_REQUEST_CODE_OPERATION_PASSWORD_PROMPT, true);
        }

        // Topic registration runs only when the Play services check passes; otherwise a toast
        // reports the subscription error.
        if (Utils.checkPlayServices(this)) {
            application.registerTopics();
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.gcm_subscribe_error), Toast.LENGTH_LONG).show();
        }
    }

    private void setPunchcardPreview(List<PunchCardDefinitionREST> data) {
        // A null or empty list hides the punch-card list instead of showing an empty one.
        if(data == null || data.size() <= 0){
            punchCardRV.setVisibility(View.GONE);
            return;
        }

        punchCardAdapter.setData(null, data);
        punchCardRV.setVisibility(View.VISIBLE);
    }

    @Override
    public void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        // When the running instance receives a new intent, the typed number is cleared and
        // check-in is enabled again for the next customer.
        phoneField.setTelephone(null);
        checkInBtn.setEnabled(true);
    }

    @Override
    public void onBackPressed() {
    }
    private void onPasswordConfirmed() {
        popupSettingDialog(findViewById(R.id.setting));
    }

    private void onCheckIn(){
        String telephone = phoneField.getTelephone();
        // Numbers shorter than 10 characters are rejected locally with a field error and no
        // request; for example, "555123" with 6 characters stops here.
        if(telephone.length() < 10){
            phoneField.setError(getString(R.string.error_invalid_mobile));
            return;
        }
        showLoading();
        // Disabled until a callback answers, so repeated taps cannot send duplicate check-ins.
        checkInBtn.setEnabled(false);
        SnappyRewardsRESTService.checkInCustomer(this, phoneField.getTelephone(), new SnappyRequestCallback<RewardsCheckinResponse>(){
            @Override
            public void onSuccess(RewardsCheckinResponse data, Header[] headers, int statusCode) {
                if(!isInitialized) {
                    return;
                }
                hideLoading();
                checkInBtn.setEnabled(true);
                if(data == null){
                    Toast.makeText(CustomerWelcomeActivity.this, R.string.unknown_error, Toast.LENGTH_LONG).show();
                }
                else{
                    // The typed number is stored on the response so the next screens receive it
                    // along with the check-in data.
                    data.telephone = telephone;
                    // A new customer at a store that requires registration goes to registration.
                    // On return, the field is cleared and the button is re-enabled whatever the
                    // result.
                    if(data.isNew && store.features.guestRewardsRegistrationRequired){
                        RewardsFlowContext rewardsFlowContext = new RewardsFlowContext();
                        // The auth token is read from the response headers and passed both inside
                        // the flow context and as a separate argument to registration.
                        rewardsFlowContext.userAuthToken = RewardsUtil.getAuthToken(headers);

                        Intent i = MembershipRegisterActivity.getCreateIntent(CustomerWelcomeActivity.this, rewardsFlowContext, MembershipRegisterActivity.NEXT_STEP.CHECKED_IN,
                                data.customerId, rewardsFlowContext.userAuthToken, data);
                        startActivityForResult(i, RewardsUtil.INTENT_REQUEST_CODE_REGISTER);
                        return;
                    }
                    else{
                        // Taken by returning customers, and also by new customers when the store
                        // does not require registration.
                        Intent i = CustomerCheckedInActivity.getCreateIntent(CustomerWelcomeActivity.this, data);
                        startActivity(i);
                    }
                }
            }

            @Override
            public void onError(ErrorREST error) {
                if(!isInitialized) {
                    return;
                }
                hideLoading();
                checkInBtn.setEnabled(true);
                Toast.makeText(CustomerWelcomeActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * Scanner choice, in order: external scanner, then Sunmi scanner, then a camera-permission
     * request if the permission is missing, then the built-in camera scanner. External and camera
     * scans both return under the same request code.
     */
    private void onScanQR() {
        if(RewardsUtil.isExternalScanner(this)) {
            Intent saleIntent = new Intent(this, ExternalScannerActivity.class);
            startActivityForResult(saleIntent, RewardsUtil.INTENT_REQUEST_CODE_SCAN_CP_QRCODE);
        } else if (Utils.isSunmiEnabled(this)) {
            // The scanner app is addressed by explicit package and class name, and its result
            // returns under a separate request code that is parsed differently in
            // onActivityResult.
            Intent intent = new Intent("com.summi.scan");
            intent.setClassName("com.sunmi.sunmiqrcodescanner", "com.sunmi.sunmiqrcodescanner.activity.ScanActivity");
            startActivityForResult(intent, RewardsUtil.INTENT_REQUEST_CODE_SUNMI_QR_SCAN);
        }
        else if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    RewardsUtil.INTENT_REQUEST_CODE_CAMERA_PERMISSION);
        }
        else{
            Intent saleIntent = new Intent(this, ScanCPActivity.class);
            startActivityForResult(saleIntent, RewardsUtil.INTENT_REQUEST_CODE_SCAN_CP_QRCODE);
        }
    }

    private void onQRCodeScanned(QRScanResult qrCode) {
        // Only customer QR results start a check-in. Any other result type, including null, shows
        // the "card type not supported" snackbar.
        if (qrCode instanceof QRScanResult.CustomerQRResult){
            showLoading();
            // The scan button, not the check-in button, is locked while this request runs.
            scanQrBtn.setEnabled(false);
            QRScanResult.CustomerQRResult customerQRResult = (QRScanResult.CustomerQRResult)qrCode;
            SnappyRewardsRESTService.checkInCustomerQR(this, customerQRResult.code, new SnappyRequestCallback<RewardsCheckinResponse>() {
                @Override
                public void onSuccess(RewardsCheckinResponse data, Header[] headers, int statusCode) {
                    if(!isInitialized) {
                        return;
                    }
                    hideLoading();
                    scanQrBtn.setEnabled(true);
                    if(data == null){
                        Toast.makeText(CustomerWelcomeActivity.this, R.string.unknown_error, Toast.LENGTH_LONG).show();
                    }
                    else{
                        // Routing is the same as for a phone check-in, except that no telephone is
                        // stored on the response here.
                        if(data.isNew && store.features.guestRewardsRegistrationRequired){
                            RewardsFlowContext rewardsFlowContext = new RewardsFlowContext();
                            rewardsFlowContext.userAuthToken = RewardsUtil.getAuthToken(headers);

                            Intent i = MembershipRegisterActivity.getCreateIntent(CustomerWelcomeActivity.this, rewardsFlowContext, MembershipRegisterActivity.NEXT_STEP.CHECKED_IN,
                                    data.customerId, rewardsFlowContext.userAuthToken, data);
                            startActivityForResult(i, RewardsUtil.INTENT_REQUEST_CODE_REGISTER);
                            return;
                        }
                        else{
                            Intent i = CustomerCheckedInActivity.getCreateIntent(CustomerWelcomeActivity.this, data);
                            startActivity(i);
                        }
                    }
                }

                @Override
                public void onError(ErrorREST error) {
                    if(!isInitialized) {
                        return;
                    }
                    hideLoading();
                    scanQrBtn.setEnabled(true);
                    Toast.makeText(CustomerWelcomeActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }
        else{
            UIUtils.showTapToDismissSnackbar(this, rootView, R.string.card_type_not_supported, R.color.snack_bar_failure_color);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-enabled on every resume, so the button is usable again after returning from a later
        // screen.
        checkInBtn.setEnabled(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each handled request code stops here; only codes not listed below are forwarded to the
        // base class.
        if(requestCode == RewardsUtil.REQUEST_CODE_OPERATOR_PASSWORD){
            if (resultCode == RESULT_OK) {
                onPasswordConfirmed();
            }
        }
        else if(requestCode == RewardsUtil.INTENT_REQUEST_CODE_REGISTER){
            checkInBtn.setEnabled(true);
            // The field is cleared and check-in re-enabled whatever the registration screen
            // returned.
            phoneField.getInputField().setText("");
        }
        else if(requestCode == RewardsUtil.INTENT_REQUEST_CODE_SCAN_CP_QRCODE){
            if (resultCode == RESULT_OK) {
                // External and camera scan results carry the scan under the extra "qrCodeUrl".
                QRScanResult scanResult = (QRScanResult) data
                        .getParcelableExtra("qrCodeUrl");
                // If the extra is missing, scanResult is null, which fails the instanceof test in
                // onQRCodeScanned and shows the unsupported-card snackbar.
                onQRCodeScanned(scanResult);
            }
        } else if (requestCode == RewardsUtil.INTENT_REQUEST_CODE_SUNMI_QR_SCAN) {
            // The Sunmi scanner returns its results as a list of maps; only the first one is used
            if (data != null) {
                Bundle bundle = data.getExtras();
                Object obj = null;
                // Without extras, obj stays null, so the instanceof List test below fails and the
                // result is ignored.
                if (bundle == null) {

                } else {
                    obj = bundle.getSerializable("data");
                }

                if (obj instanceof List) {
                    List ls = (List) obj;
                    for(Object tmpObj : ls) {
                        Map<String,String> tmpMap = (Map<String,String>) tmpObj;
                        String type = tmpMap.get("TYPE");
                        String value = tmpMap.get("VALUE");

                        // A null result means the value was not accepted as a QR code; a toast is
                        // shown and no check-in starts.
                        QRScanResult scanResult = ScanCPActivity.filterQRCode(value, BarcodeFormat.QR_CODE, false, false, false, false);
                        if(scanResult == null){
                            Toast.makeText(this, R.string.invalid_qr_code, Toast.LENGTH_LONG).show();
                            return;
                        }
                        onQRCodeScanned(scanResult);
                        break;
                    }
                }
            }
        }
        else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public List<String> getNotificationList() {
        // Names the single notification this screen handles; handleNotification acts on it and
        // passes every other name to the base class.
        List<String> notificationList = new ArrayList<>();
        notificationList.add("operatorMembershipPayNotification");
        return notificationList;
    }


    @Override
    public boolean handleNotification(String name, Intent i){
        if("operatorMembershipPayNotification".equals(name)){
            Bundle data = i.getBundleExtra("data");
            // Acts only when the "data" bundle has a non-empty telephone and customerId; otherwise
            // nothing is requested.
            if(data != null && !TextUtils.isEmpty(data.getString("telephone")) && !TextUtils.isEmpty(data.getString("customerId"))){
                showLoading();
                SnappyRewardsRESTService.getCheckedInCustomer(this, data.getString("customerId"), false, new SnappyRequestCallback<RWCheckedInUser>() {
                    @Override
                    public void onSuccess(RWCheckedInUser data, Header[] headers, int statusCode) {
                        if (!isInitialized) {
                            return;
                        }
                        hideLoading();
                        // Opens mobile validation only when the pending payment status is exactly
                        // "WAITING_FOR_PAYMENT"; any other state just hides the loading indicator.
                        if(data != null && data.user != null && data.user.pendingPayment != null && !TextUtils.isEmpty(data.user.pendingPayment.status) && data.user.pendingPayment.status.equals("WAITING_FOR_PAYMENT")){
                            Intent checkInIntent = CustomerMobileValidationActivity.getCreateIntent(CustomerWelcomeActivity.this, null, data.user);
                            startActivity(checkInIntent);
                        }
                    }

                    @Override
                    public void onError(ErrorREST error) {
                        if (!isInitialized) {
                            return;
                        }
                        hideLoading();
                        Toast.makeText(CustomerWelcomeActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
            // Reports the notification as handled even when the bundle failed the checks above.
            return true;
        }
        return super.handleNotification(name, i);
    }
}
