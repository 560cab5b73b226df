/*
 * Dialog-style screen for picking a quantity from 1 to 99 for a coupon passed in the intent. The
 * chosen quantity and the coupon go back to the caller. Plus and minus step the count within that
 * range and write it to the text field. Confirm returns RESULT_OK with both values, while cancel
 * closes without setting a result.
 */
package io.snappy.snappyrewards.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import io.snappy.snappyrewards.R;
import io.snappy.snappyrewards.model.CouponREST;

public class ChooseQuantityActivity extends RewardsBaseActivity {

    public static final String INTENT_COUPON = "coupon";
    public static final String INTENT_RESULT_COUPON = "resultCoupon";
    public static final String INTENT_RESULT_QUANTITY = "quantity";
    CouponREST coupon;
    EditText editText;
    Button confirmBtn;
    /**
     * Confirm returns this value, not the text field's contents; the plus and minus buttons keep
     * the two in step.
     */
    int qty = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        isFullScreen = false;

        // Touches outside the dialog do not close it, so only confirm or cancel can.
        setFinishOnTouchOutside(false);
        setContentView(R.layout.activity_choose_quantity);

        coupon = getIntent().getParcelableExtra(INTENT_COUPON);

        Button plusBtn = (Button) findViewById(R.id.btn_plus);
        Button minusBtn = (Button) findViewById(R.id.btn_minus);
        editText = (EditText) findViewById(R.id.coupon_amount);
        confirmBtn = (Button) findViewById(R.id.confirm_button);
        Button cancelBtn = (Button) findViewById(R.id.cancel_button);

        plusBtn.setOnClickListener((view) -> {
            // Caps the quantity at 99; further taps on plus do nothing.
            if (qty < 99) {
                qty++;
                editText.setText(qty + "");
            }
        });

        minusBtn.setOnClickListener((view) -> {
            // Keeps the quantity at least 1, so a confirmed result is never zero.
            if (qty > 1) {
                qty--;
                editText.setText(qty + "");
            }
        });

        confirmBtn.setOnClickListener((view)-> {
            Intent i = new Intent();
            i.putExtra(INTENT_RESULT_COUPON, coupon);
            i.putExtra(INTENT_RESULT_QUANTITY, qty);
            setResult(Activity.RESULT_OK, i);
            finish();
        });

        cancelBtn.setOnClickListener((view)-> {
           // With no result set, the caller receives RESULT_CANCELED.
           finish();
        });
    }
}
