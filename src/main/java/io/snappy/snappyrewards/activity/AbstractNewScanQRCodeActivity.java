/*
 * Base screen that scans barcodes with the camera and returns a parsed result to its caller.
 * Subclasses supply the accepted barcode formats and turn the scanned text into a QRScanResult.
 * The camera runs only between onResume and onPause, using the front or back camera chosen in
 * settings. When the subclass accepts a scan, the result goes back as a RESULT_OK extra under
 * INTENT_QRCODE_URL_KEY and the screen closes. When it rejects the scan, the preview resumes and
 * waits for another code.
 */
package io.snappy.snappyrewards.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import io.snappy.common.activity.SnappyActivity;
import io.snappy.common.util.Utils;
import io.snappy.snappyrewards.R;
import io.snappy.snappyrewards.model.QRScanResult;
import io.snappy.snappyrewards.util.RewardsUtil;

import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public abstract class AbstractNewScanQRCodeActivity extends SnappyActivity implements ZXingScannerView.ResultHandler {

    public static final String INTENT_QRCODE_URL_KEY = "qrCodeUrl";

    private ZXingScannerView mScannerView;
    protected TextView instructions;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.scan_cp_title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setContentView(R.layout.activity_new_scan_qrcode);

        mScannerView = (ZXingScannerView) findViewById(R.id.camera_view);
        // getSupportedFormats is called during onCreate, so a subclass must be able to answer
        // before its own onCreate code runs.
        mScannerView.setFormats(getSupportedFormats());

        instructions = (TextView) findViewById(R.id.scan_instruction);
    }

    @Override
    public void onResume() {
        super.onResume();
        mScannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
        mScannerView.setAutoFocus(true);

        RewardsUtil.CAMERA_MODE camMode = RewardsUtil.getCameraMode(AbstractNewScanQRCodeActivity.this);
        // The Front setting selects the front-facing camera; any other mode uses the back-facing
        // one.
        int camId = camMode == RewardsUtil.CAMERA_MODE.Front ? Utils.getFrontFacingCameraId() : Utils.getBackFacingCameraId();

        mScannerView.startCamera(camId); // Start camera on resume
    }

    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();           // Stop camera on pause
    }

    @Override
    public void handleResult(Result result) {
        Log.v("TEST", result.getText()); // Prints scan results
        Log.v("TEST", result.getBarcodeFormat().toString()); // Prints the scan format (qrcode, pdf417 etc.)

        // A null result from the subclass means the scan is rejected.
        QRScanResult qrUrl = getQRResult(result.getText(), result.getBarcodeFormat());

        if (qrUrl != null) {
            Intent data = new Intent();
            data.putExtra(INTENT_QRCODE_URL_KEY, qrUrl);
            setResult(Activity.RESULT_OK, data);
            finish();
        } else {
            // Restarts the preview with this activity as the handler, so the next code can be read
            // without leaving the screen.
            mScannerView.resumeCameraPreview(AbstractNewScanQRCodeActivity.this);
        }
    }

    abstract List<BarcodeFormat> getSupportedFormats();
    public abstract QRScanResult getQRResult(String code, BarcodeFormat format);

    @Override
    public boolean onSupportNavigateUp() {
        // This is called when the Home (Up) button is pressed in the action bar.
        finish();
        return true;
    }
}
