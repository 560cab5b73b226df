/*
 * Asks for a mobile number and sends a coupon to it, using the phone-entry screen inherited from
 * RewardsMobileValidationBaseActivity with QR scanning turned off. The coupon code, name and
 * quantity come from the intent built by getCreateIntent. When the user submits a number,
 * onSendValidation calls the coupon-send service. On success it records the coupon name in the
 * flow context and exits to the main screen with a message naming the phone.
 */
package io.snappy.snappyrewards.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import cz.msebera.android.httpclient.Header;

import io.snappy.common.util.ErrorREST;
import io.snappy.common.util.SnappyRequestCallback;
import io.snappy.snappyrewards.R;
import io.snappy.snappyrewards.model.QRScanResult;
import io.snappy.snappyrewards.model.RewardsFlowContext;
import io.snappy.snappyrewards.service.SnappyRewardsRESTService;

public class SendCouponEnterMobileActivity extends RewardsMobileValidationBaseActivity {

    private String couponCode;
    private String couponName;
    private int qty;

    private static final String INTENT_COUPON_CODE = "couponCode";
    private static final String INTENT_ARG_COUPON_NAME = "couponName";
    private static final String INTENT_QUANTITY = "quantity";

    public static Intent getCreateIntent(Context context, String couponCode, String couponName, int quantity, RewardsFlowContext flowContext) {
        Intent intent = new Intent(context, SendCouponEnterMobileActivity.class);
        intent.putExtra(INTENT_COUPON_CODE, couponCode);
        intent.putExtra(INTENT_ARG_COUPON_NAME, couponName);
        intent.putExtra(INTENT_QUANTITY, quantity);
        intent.putExtra("flowContext", flowContext);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already in place while the base class's
        // onCreate runs.
        allowScanQR = false;
        super.onCreate(savedInstanceState);
        mobilePromptLabel.setText(R.string.coupon_send_instruction);

        couponCode = getIntent().getStringExtra(INTENT_COUPON_CODE);
        couponName = getIntent().getStringExtra(INTENT_ARG_COUPON_NAME);
        // A missing quantity extra means one coupon is sent.
        qty = getIntent().getIntExtra(INTENT_QUANTITY,1);
    }

    @Override
    protected void onQRCodeScanned(QRScanResult result) {

    }

    @Override
    protected void onValidationEntered(String phonenumber, String checkCode, String couponSecret) {

    }

    /**
     * Only the phone number is used; the activation code and coupon secret passed in by the base
     * class are not sent. The request uses the code and quantity read in onCreate.
     */
    @Override
    protected void onSendValidation(String phonenumber, String activationCode, String couponSecret) {

        showLoading();
        SnappyRewardsRESTService.sendCoupon(this, couponCode, qty, phonenumber, new SnappyRequestCallback<Void>() {
            @Override
            public void onSuccess(Void response, Header[] headers, int statusCode) {
                if (SendCouponEnterMobileActivity.this.isDestroyed()) {
                    return;
                }
                hideLoading();

                // flowContext is the inherited field. The coupon name is stored on it before
                // onExitToMain receives it, together with a success string built from the entered
                // number.
                flowContext.couponName = couponName;

                onExitToMain(flowContext,null,false,false,null,getString(R.string.coupon_sent_success, phonenumber),true);
            }

            @Override
            public void onError(ErrorREST error) {
                if (SendCouponEnterMobileActivity.this.isDestroyed()) {
                    return;
                }
                hideLoading();
                Toast.makeText(SendCouponEnterMobileActivity.this,error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_send_coupon_enter_mobile;
    }
}
