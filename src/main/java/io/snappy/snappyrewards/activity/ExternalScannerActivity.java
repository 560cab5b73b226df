/*
 * Takes a code typed or sent by an external scanner into a text field, checks it against the card
 * kinds the caller allowed, and hands the result back. Each editor action restarts a 500 ms timer
 * on the handler. When the timer fires, analyseCode filters the text as a QR code with
 * ScanCPActivity.filterQRCode. It then either finishes with RESULT_OK and the result or shows an
 * error toast, and in both cases it clears the field for the next scan.
 */
package io.snappy.snappyrewards.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.EditText;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;

import io.snappy.snappyrewards.R;
import io.snappy.snappyrewards.model.QRScanResult;

public class ExternalScannerActivity extends RewardsBaseActivity {

    /**
     * Intent extra keys for the four card-kind flags. A missing extra reads as false, so a caller
     * must set every kind it wants accepted.
     */
    public static final String INTENT_ALLOW_COUPON = "allowCoupon";
    public static final String INTENT_ALLOW_PUNCH_CARD = "allowPunchCard";
    public static final String INTENT_ALLOW_CHARGE_CARD = "allowChargeCard";
    public static final String INTENT_ALLOW_GIFT_CARD = "allowGiftCard";

    private Handler handler = new Handler();

    EditText scanResult;
    boolean allowCoupon = false;
    boolean allowPunchCard = false;
    boolean allowChargeCard = false;
    boolean allowGiftCard = false;

    /**
     * Reads the field's text at the moment it runs, so it sees whatever the last keystrokes or
     * scanner burst left there.
     */
    Runnable analyseCode = new Runnable() {
        @Override
        public void run() {
            QRScanResult qrScanResult = ScanCPActivity.filterQRCode(scanResult.getText().toString(), BarcodeFormat.QR_CODE, allowCoupon, allowPunchCard, allowChargeCard, allowGiftCard);

            if (qrScanResult == null) {
                Toast.makeText(ExternalScannerActivity.this, R.string.error_external_scan, Toast.LENGTH_LONG).show();
            } else {
                doFinish(qrScanResult);
            }

            scanResult.setText("");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        allowCoupon = getIntent().getBooleanExtra(INTENT_ALLOW_COUPON, false);
        allowPunchCard = getIntent().getBooleanExtra(INTENT_ALLOW_PUNCH_CARD, false);
        allowChargeCard = getIntent().getBooleanExtra(INTENT_ALLOW_CHARGE_CARD, false);
        allowGiftCard = getIntent().getBooleanExtra(INTENT_ALLOW_GIFT_CARD, false);

        setContentView(R.layout.activity_external_scanner);

        scanResult = findViewById(R.id.external_scanner_customer_id);

        // debounce the scanner input before analysing the code
        scanResult.setOnEditorActionListener((v, actionId, event) -> {

            // Dropping the pending run before posting again means several editor actions within
            // 500 ms lead to a single analysis of the final text.
            handler.removeCallbacks(analyseCode);
            handler.postDelayed(analyseCode, 500);

            // Returning false leaves the event unconsumed, so the default editor action handling
            // still runs.
            return false;
        });
    }

    private void doFinish(QRScanResult qrCodeUrl) {
        Intent resultIntent = new Intent();
        // Callers read the result back under the "qrCodeUrl" key in onActivityResult.
        resultIntent.putExtra("qrCodeUrl", qrCodeUrl);
        setResult(RESULT_OK, resultIntent);
        finish();
    }
}
