/*
 * Base screen for flows that identify a customer by mobile number; subclasses supply the layout
 * and handle the results. In the first phase the user enters the phone number plus an optional
 * external ID and company ID, and onNext checks them, stores the number in flowContext and passes
 * them to onSendValidation. Subclasses call onValidationSent to crossfade to code entry; when
 * NumberValidateView reports a full code, onFullEntry passes it to onValidationEntered.
 * onChangeNumber and showEnterMobileView return to the first phase. A QR scan can replace typing:
 * the chosen scanner's result is filtered by the allow flags and delivered to onQRCodeScanned.
 */
package io.snappy.snappyrewards.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.BarcodeFormat;

import io.snappy.common.util.UIUtils;
import io.snappy.common.util.Utils;
import io.snappy.common.view.SnappyTelephoneField;
import io.snappy.snappyrewards.R;
import io.snappy.snappyrewards.model.QRScanResult;
import io.snappy.snappyrewards.model.RewardsFlowContext;
import io.snappy.snappyrewards.util.RewardsUtil;
import io.snappy.snappyrewards.view.NumberValidateView;

import java.util.List;
import java.util.Map;

public abstract class RewardsMobileValidationBaseActivity extends RewardsBaseActivity implements NumberValidateView.NumberValidateViewListener {

  /**
   * Parcelable from the "flowContext" extra; when it is absent, onCreate reports a critical error
   * and stops, so no views are bound.
   */
  protected RewardsFlowContext flowContext;
  private View enterMobileContainer;
  private View validateMobileContainer;
  protected TextView mobilePromptLabel;
  private Button nextButton;
  private Button changeNumberBtn;
  protected View externalIdContainer;
  protected TextInputLayout companyIdContainer;
  protected SnappyTelephoneField phoneField;
  protected TextView validateLabel;
  private NumberValidateView validateView;
  protected TextView externalId;
  protected TextView companyId;
  protected View orContainer;
  protected Button scanQRBtn;

  /**
   * Feature flags read during onCreate, so subclasses must set them before super.onCreate or as
   * field initializers. allowScanQR is read again whenever the entry phase is shown anew.
   */
  protected boolean allowScanQR = true;
  protected boolean hasExternalId = false;
  protected boolean hasCompanyId = false;
  protected boolean companyIdMandatory = false;
  /**
   * Passed to each scanner and to filterQRCode to choose which QR kinds are accepted.
   */
  protected boolean allowCouponQR = false;
  protected boolean allowPunchCardQR = false;
  protected boolean allowChargeCardQR = false;
  protected boolean allowGiftCardQR = false;

  /**
   * Called from onFullEntry with the stored telephone, the entered code, and the company ID text,
   * or null when the layout has no company ID field.
   */
  protected abstract void onValidationEntered(String telephone, String validation, String companyId);
  /**
   * Called from onNext after its checks pass. externalId is null unless hasExternalId is set and
   * the field exists; companyId is null when the layout lacks that field.
   */
  protected abstract void onSendValidation(String telephone, String externalId, String companyId);
  protected abstract int getLayoutId();
  protected abstract void onQRCodeScanned(QRScanResult code);

  /**
   * Subclasses override these three to change the scan button text and the in-app scanner's title
   * and instruction; a null title or instruction is still put into the intent.
   */
  protected String getScanLabel(Context context) {
    return context.getString(R.string.membership_scan_client);
  }

  protected String getScanTitle() {
    return null;
  }

  protected String getScanInstruction() {
    return null;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    flowContext = getIntent().getParcelableExtra("flowContext");
    if (flowContext == null) {
      RewardsUtil.handleCriticalError(this, null);
      return;
    }

    setContentView(getLayoutId());

    getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.SnappyDefaultThemeBackground));

    mobilePromptLabel = findViewById(R.id.enter_mobile_label);
    mobilePromptLabel.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));

    phoneField = findViewById(R.id.enter_mobile_mobile_field);
    phoneField.setTextColor(getResources().getColor(R.color.rewards_secondary_label_color));
    phoneField.getInputField().setOnEditorActionListener((textView, id, keyEvent) -> {
      if (id == EditorInfo.IME_ACTION_DONE) {
        onNext();
        return true;
      }
      return false;
    });
    phoneField.requestFocus();

    TextView title = findViewById(R.id.title_label);
    title.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));

    nextButton = findViewById(R.id.enter_mobile_next_button);
    nextButton.setBackground(UIUtils.getButtonBackground(getResources().getColor(R.color.rewards_button_backgroundStart), getResources().getColor(R.color.rewards_button_backgroundEnd), getResources().getColor(R.color.SnappyDefaultThemeLightGray)));
    nextButton.setOnClickListener(view -> onNext());

    enterMobileContainer = findViewById(R.id.enter_mobile_container);
    validateMobileContainer = findViewById(R.id.validate_mobile_container);

    validateLabel = findViewById(R.id.enter_mobile_validate_label);
    validateLabel.setTextColor(getResources().getColor(R.color.rewards_primary_label_color));

    validateView = findViewById(R.id.enter_mobile_validate_view);
    validateView.setNumberValidateListener(this);
    changeNumberBtn = findViewById(R.id.rewards_gain_mobile_change_number);
    changeNumberBtn.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));
    changeNumberBtn.setOnClickListener(view -> onChangeNumber());

    orContainer = findViewById(R.id.or_divider);
    scanQRBtn = findViewById(R.id.enter_mobile_scan_client_button);
    scanQRBtn.setText(getScanLabel(this));
    scanQRBtn.setBackground(UIUtils.getButtonBackground(getResources().getColor(R.color.rewards_button_backgroundStart), getResources().getColor(R.color.rewards_button_backgroundEnd), getResources().getColor(R.color.SnappyDefaultThemeLightGray)));
    // Scanner choice order: external scanner, then the Sunmi scanner, then the in-app camera
    // scanner, which first requests camera permission if missing. The external and in-app scanners
    // share one request code; Sunmi and the permission request each have their own.
    scanQRBtn.setOnClickListener(view -> {
      // The external scanner gets the allow flags but no title or instruction.
      if (RewardsUtil.isExternalScanner(this)) {
        Intent intent = new Intent(this, ExternalScannerActivity.class);
        intent.putExtra("allowCoupon", allowCouponQR);
        intent.putExtra("allowPunchCard", allowPunchCardQR);
        intent.putExtra("allowChargeCard", allowChargeCardQR);
        intent.putExtra("allowGiftCard", allowGiftCardQR);
        startActivityForResult(intent, RewardsUtil.INTENT_REQUEST_CODE_SCAN_CP_QRCODE);
      }
      else if (Utils.isSunmiEnabled(this)) {
        Intent sunmiIntent = new Intent("com.summi.scan");
        sunmiIntent.setClassName("com.sunmi.sunmiqrcodescanner", "com.sunmi.sunmiqrcodescanner.activity.ScanActivity");
        startActivityForResult(sunmiIntent, RewardsUtil.INTENT_REQUEST_CODE_SUNMI_QR_SCAN);
      }
      else if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, RewardsUtil.INTENT_REQUEST_CODE_CAMERA_PERMISSION);
      }
      else
        initiateQRSCan();
    });
    if (allowScanQR) {
      orContainer.setVisibility(View.VISIBLE);
      scanQRBtn.setVisibility(View.VISIBLE);
    }
    else {
      orContainer.setVisibility(View.GONE);
      scanQRBtn.setVisibility(View.GONE);
    }

    externalIdContainer = findViewById(R.id.external_id_layout);
    externalId = findViewById(R.id.external_id);
    if (hasExternalId && externalIdContainer != null)
      externalIdContainer.setVisibility(View.VISIBLE);
    if (externalId != null)
      externalId.setTextColor(getResources().getColor(R.color.rewards_secondary_label_color));

    companyId = findViewById(R.id.enterprise_id);
    companyIdContainer = findViewById(R.id.enterprise_id_layout);
    // The assignment sets hasCompanyId from the store's enterprise membership feature on every
    // create, replacing any value a subclass set. The container is shown only when it is true.
    if ( hasCompanyId = store.features.isEnterpriseMembershipSupported()) {
      if (companyIdContainer != null)
        companyIdContainer.setVisibility(View.VISIBLE);
    }
    if (companyId != null) {
      companyId.setTextColor(getResources().getColor(R.color.rewards_secondary_label_color));
      // Company ID input is forced to upper case as it is typed.
      companyId.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
    }
  }

  private void initiateQRSCan() {
    Intent intent = new Intent(this, ScanCPActivity.class);
    intent.putExtra("allowCoupon", allowCouponQR);
    intent.putExtra("allowPunchCard", allowPunchCardQR);
    intent.putExtra("allowChargeCard", allowChargeCardQR);
    intent.putExtra("allowGiftCard", allowGiftCardQR);
    intent.putExtra("instruction", getScanInstruction());
    intent.putExtra("title", getScanTitle());
    startActivityForResult(intent, RewardsUtil.INTENT_REQUEST_CODE_SCAN_CP_QRCODE);
  }

  /**
   * The length check counts the characters returned by getTelephone: 10 or more pass, while 9 show
   * the invalid-mobile error and nothing is sent. An empty external ID stops the send before the
   * company ID is checked; the company ID may be empty unless companyIdMandatory is set.
   */
  private void onNext() {
    String enteredMobile = phoneField.getTelephone();
    if (enteredMobile.length() >= 10) {
      phoneField.setError(null);
      String extId = null;
      if (hasExternalId && externalId != null) {
        extId = externalId.getText().toString();
        if (TextUtils.isEmpty(extId)) {
          externalId.setError(getString(R.string.error_external_id));
          return;
        }
      }
      String companyIdString = null;
      if (companyId != null) {
        companyIdString = companyId.getText().toString();
        if (companyIdMandatory && TextUtils.isEmpty(companyIdString)) {
          companyId.setError(getString(R.string.error_company_id));
          return;
        }
      }
      // The number is stored before onSendValidation so that it is already in flowContext when
      // onFullEntry later reads it.
      flowContext.telephone = enteredMobile;
      onSendValidation(enteredMobile, extId, companyIdString);
    }
    else
      phoneField.setError(getString(R.string.error_invalid_mobile));
  }

  /**
   * Animates back over 500 ms and clears any partly typed code; showEnterMobileView does the same
   * switch without animation.
   */
  private void onChangeNumber() {
    UIUtils.crossfade(validateMobileContainer, enterMobileContainer, 500);
    phoneField.requestFocus();
    Utils.showKeyboard(this, phoneField);
    validateView.clearContent();
    nextButton.setVisibility(View.VISIBLE);
    if (allowScanQR) {
      orContainer.setVisibility(View.VISIBLE);
      scanQRBtn.setVisibility(View.VISIBLE);
    }
    if (externalIdContainer != null && hasExternalId)
      externalIdContainer.setVisibility(View.VISIBLE);
    changeNumberBtn.setVisibility(View.GONE);
  }

  /**
   * Switches instantly to the entry phase and restores full alpha, which a crossfade may have left
   * at another value.
   */
  protected void showEnterMobileView() {
    validateMobileContainer.setVisibility(View.INVISIBLE);
    enterMobileContainer.setVisibility(View.VISIBLE);
    enterMobileContainer.setAlpha(1f);
    validateView.clearContent();
    nextButton.setVisibility(View.VISIBLE);
    changeNumberBtn.setVisibility(View.GONE);
    if (allowScanQR) {
      orContainer.setVisibility(View.VISIBLE);
      scanQRBtn.setVisibility(View.VISIBLE);
    }
    if (externalIdContainer != null && hasExternalId)
      externalIdContainer.setVisibility(View.VISIBLE);
  }

  /**
   * Called by subclasses once a code has been sent. It shows the formatted number, crossfades over
   * 500 ms, starts code entry and hides the entry-phase controls. INVISIBLE keeps their layout
   * space, while GONE removes the external ID box entirely.
   */
  protected void onValidationSent() {
    validateLabel.setText(phoneField.getFormattedTelephone());
    UIUtils.crossfade(enterMobileContainer, validateMobileContainer, 500);
    validateView.startEditing();
    nextButton.setVisibility(View.INVISIBLE);
    orContainer.setVisibility(View.INVISIBLE);
    scanQRBtn.setVisibility(View.INVISIBLE);
    changeNumberBtn.setVisibility(View.VISIBLE);
    if (externalIdContainer != null)
      externalIdContainer.setVisibility(View.GONE);
  }

  /**
   * The code is read from validateView rather than from the callback argument. The phone field's
   * current value replaces flowContext.telephone only when it is non-empty.
   */
  @Override
  public void onFullEntry(String validation) {
    String entered = validateView.getContent();
    String companyIdString = companyId != null ? companyId.getText().toString() : null;
    if (!TextUtils.isEmpty(getPhoneNumber()))
      flowContext.telephone = getPhoneNumber();
    onValidationEntered(flowContext.telephone, entered, companyIdString);
  }

  protected String getPhoneNumber() {
    return phoneField.getTelephone();
  }

  @Override
  public void onBackPressed() {
    Utils.hideKeyboard(this);
    super.onBackPressed();
  }

  /**
   * Any other request code goes to the base class.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    if (requestCode == RewardsUtil.INTENT_REQUEST_CODE_CAMERA_PERMISSION)
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        initiateQRSCan();
      else
        return;
    else
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  /**
   * The camera and external scanners return a QRScanResult under "qrCodeUrl", and it is used only
   * with RESULT_OK. The device scanner branch reads its extras whatever the result code is; its
   * "data" entry must be a list of maps with "TYPE" and "VALUE" keys.
   */
  @SuppressWarnings("unchecked")
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == RewardsUtil.INTENT_REQUEST_CODE_SCAN_CP_QRCODE) {
      if (resultCode == RESULT_OK) {
        onQRCodeScanned(data.getParcelableExtra("qrCodeUrl"));
      }
    }
    else if (requestCode == RewardsUtil.INTENT_REQUEST_CODE_SUNMI_QR_SCAN) {
      if (data != null) {
        Bundle resultBundle = data.getExtras();
        Object result = resultBundle == null ? null : resultBundle.getSerializable("data");
        if (result instanceof List) {
          List<Map<String, Object>> resultList = (List) result;
          // only the first scanned entry is used
          for (Map<String, Object> m : resultList) {
            String aType = (String) m.get("TYPE");
            String aValue = (String) m.get("VALUE");
            // The value is checked as a QR code against the allow flags. A null result means it is
            // not an accepted kind, so a toast is shown instead of calling onQRCodeScanned.
            QRScanResult code = ScanCPActivity.filterQRCode(aValue, BarcodeFormat.QR_CODE, allowCouponQR, allowPunchCardQR, allowChargeCardQR, allowGiftCardQR);
            if (code == null)
              Toast.makeText(this, R.string.invalid_qr_code, Toast.LENGTH_LONG).show();
            else
              onQRCodeScanned(code);
            return;
          }
        }
      }
    }
    else
      super.onActivityResult(requestCode, resultCode, data);
  }
}
