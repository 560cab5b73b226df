/*
 * Buys a gift card for an entered amount, with an optional receipt email and an optional linked
 * physical card number. The screen is opened either with an auth token and telephone after a phone
 * login, or with a card code after a scan. The email option appears only when a token is present.
 * onNext validates the fields and disables the button. Outside staff-facing mode it then asks for
 * the operator password under request code 105, and onActivityResult continues into doNext. doNext
 * parses the amount with the store locale's currency format and calls the purchase API. On success
 * it queues a print of the card and opens the done screen. Card linking goes through the scanner,
 * whose results reach onCardScanned through onActivityResult and set cardNo, which is sent with
 * the purchase.
 */
package io.snappy.snappyrewards.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.BarcodeFormat;

import cz.msebera.android.httpclient.Header;

import io.snappy.common.service.PrintService;
import io.snappy.common.service.print.PrintCallback;
import io.snappy.common.util.CurrencyTextWatcher;
import io.snappy.common.util.ErrorREST;
import io.snappy.common.util.SnappyRequestCallback;
import io.snappy.common.util.UIUtils;
import io.snappy.common.util.Utils;
import io.snappy.snappyrewards.R;
import io.snappy.snappyrewards.RewardsApplication;
import io.snappy.snappyrewards.model.GiftCardREST;
import io.snappy.snappyrewards.model.QRScanResult;
import io.snappy.snappyrewards.model.RewardsFlowContext;
import io.snappy.snappyrewards.service.GiftcardPrintInfo;
import io.snappy.snappyrewards.service.SnappyRewardsRESTService;
import io.snappy.snappyrewards.util.RewardsFlowUtil;
import io.snappy.snappyrewards.util.RewardsUtil;

import java.text.NumberFormat;
import java.util.List;
import java.util.Map;

public class GiftCardPurchaseActivity extends RewardsBaseActivity {

    private static final String INTENT_AUTH_TOKEN = "authToken";
    private static final String INTENT_TELEPHONE = "telephone";
    private static final String INTENT_CODE = "code";

    /**
     * Any of authToken, telephone and code may be null. The flow context is stored under
     * "flowContext" and read back when the purchase succeeds.
     */
    public static Intent getCreateIntent(Context context, String authToken, String telephone, String code, RewardsFlowContext flowContext) {
        Intent intent = new Intent(context, GiftCardPurchaseActivity.class);

        intent.putExtra(INTENT_AUTH_TOKEN, authToken);
        intent.putExtra(INTENT_TELEPHONE, telephone);
        intent.putExtra(INTENT_CODE, code);
        intent.putExtra("flowContext", flowContext);

        return intent;
    }

    TextInputLayout amountLayout;
    TextInputEditText amountField;
    Button nextButton;
    MaterialCheckBox emailCheckBox;
    TextInputLayout emailLayout;
    TextInputEditText emailField;
    TextView cardNoText;
    View cardNoContainer;
    Button linkButton;
    ImageButton deleteButton;

    /**
     * telephone and authToken stay as the intent gave them. cardNo starts as the intent code, is
     * replaced by a scan or cleared by delete, and whatever it holds when doNext runs is sent with
     * the purchase.
     */
    String telephone;
    String authToken;
    String cardNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gift_card_purchase);

        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.SnappyDefaultThemeBackground));

        telephone = getIntent().getStringExtra(INTENT_TELEPHONE);
        authToken = getIntent().getStringExtra(INTENT_AUTH_TOKEN);
        cardNo = getIntent().getStringExtra(INTENT_CODE);

        TextView label1 = findViewById(R.id.title_label1);
        TextView label2 = findViewById(R.id.title_label2);

        label1.setTextColor(getResources().getColor(R.color.rewards_primary_label_color));
        label2.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));

        amountLayout = findViewById(R.id.enter_amount_layout);
        amountField = findViewById(R.id.enter_amount_field);
        amountField.setTextColor(getResources().getColor(R.color.rewards_secondary_label_color));

        // The watcher formats typing with the store locale's currency format, and doNext parses
        // with the same format, so the two must stay in step for parsing to succeed.
        CurrencyTextWatcher currencyTextWatcher = new CurrencyTextWatcher(amountField, false);
        currencyTextWatcher.setCurrencyFormatter(NumberFormat.getCurrencyInstance(((RewardsApplication) getApplication()).getStoreLocale()));
        amountField.addTextChangedListener(currencyTextWatcher);

        amountField.setOnEditorActionListener((v, id, event) -> {
            // Accepts the layout's custom IME action, IME_NULL from a hardware enter key, and the
            // done action.
            if (id == R.id.membership_deposit_ime || id == EditorInfo.IME_NULL || id == EditorInfo.IME_ACTION_DONE) {
                // When a key event is present, only ACTION_DOWN submits, so the down and up of a
                // single Enter press trigger one purchase attempt. Returning true consumes both
                // events.
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                    onNext();
                }
                return true;
            }
            return false;
        });

        nextButton = findViewById(R.id.enter_amount_continue);
        nextButton.setBackground(UIUtils.getButtonBackground(
                getResources().getColor(R.color.rewards_button_backgroundStart), getResources().getColor(R.color.rewards_button_backgroundEnd),
                getResources().getColor(R.color.SnappyDefaultThemeLightGray)));
        nextButton.setOnClickListener(v -> onNext());

        View emailContainer = findViewById(R.id.email_container);
        emailCheckBox = findViewById(R.id.email_checkbox);
        emailLayout = findViewById(R.id.email_input_layout);
        emailField = findViewById(R.id.email_field);

        // The email receipt option is offered only to phone-login customers, who have a token.
        emailContainer.setVisibility(authToken == null ? View.GONE : View.VISIBLE);
        emailCheckBox.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));
        // Checking the box hides the card-number row and the link button. Unchecking shows the
        // link button, and shows the card row only if cardNo is set. The views it uses are
        // assigned further down, before any user can tap the box.
        emailCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            emailLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            cardNoContainer.setVisibility(isChecked || cardNo == null ? View.GONE : View.VISIBLE);
            linkButton.setVisibility(isChecked ? View.GONE : View.VISIBLE);
        });
        emailField.setTextColor(getResources().getColor(R.color.rewards_secondary_label_color));

        linkButton = findViewById(R.id.giftcard_link);
        linkButton.setOnClickListener(v -> onLinkCard());
        // The link button is hidden when a card code came in with the intent or when the store
        // does not support physical gift cards.
        linkButton.setVisibility(cardNo != null || !store.features.physicalGiftcardSupported ? View.GONE : View.VISIBLE);

        cardNoText = findViewById(R.id.giftcard_card_number);
        cardNoText.setTextColor(getResources().getColor(R.color.SnappyDefaultThemeTextColor));

        cardNoContainer = findViewById(R.id.giftcard_card_number_container);
        // The card-number row starts hidden even when cardNo came from the intent; only a scan
        // shows it.
        cardNoContainer.setVisibility(View.GONE);

        deleteButton = findViewById(R.id.link_delete);
        deleteButton.setOnClickListener(v -> onDeleteCardNo());
    }

    @Override
    public void onBackPressed() {
        // do nothing...
    }

    /**
     * Both fields are checked before returning, so an empty amount and a bad email show their
     * errors together.
     */
    private void onNext() {
        final String amount = amountField.getText() == null ? "" : amountField.getText().toString();
        boolean failed = false;
        if (TextUtils.isEmpty(amount)) {
            amountLayout.setError(getString(R.string.error_amount_empty));
            failed = true;
        } else {
            amountLayout.setError(null);
        }

        String email = emailField.getText() == null ? "" : emailField.getText().toString();

        if (emailCheckBox.isChecked() && !Utils.isValidEmailAddress(email)) {
            emailLayout.setError(getString(R.string.error_invalid_email));
            failed = true;
        } else {
            emailLayout.setError(null);
        }

        if (failed)
            return;

        // The button stays disabled while the prompt or request is pending. It is enabled again by
        // onResume, by a failed purchase, or by a declined prompt.
        setButtonsEnabled(false);

        // Staff-facing stores skip the operator password and purchase at once.
        if (store.features.rewardsStaffFacingMode) {
            doNext();
        } else {
            // operator must confirm before the purchase continues in onActivityResult
            RewardsUtil.showOperatorPasswordPrompt(this, getString(R.string.giftcard_lock_message, amount), true, 105);
        }
    }

    /**
     * Repeats onNext's checks because it is also entered from onActivityResult after the operator
     * prompt, not only from onNext.
     */
    private void doNext() {
        final String amount = amountField.getText() == null ? "" : amountField.getText().toString();
        boolean failed = false;
        if (TextUtils.isEmpty(amount)) {
            amountLayout.setError(getString(R.string.error_amount_empty));
            failed = true;
        } else {
            amountLayout.setError(null);
        }

        String email = emailField.getText() == null ? "" : emailField.getText().toString();

        if (emailCheckBox.isChecked() && !Utils.isValidEmailAddress(email)) {
            emailLayout.setError(getString(R.string.error_invalid_email));
            failed = true;
        } else {
            emailLayout.setError(null);
        }

        if (failed)
            return;

        try {
            // With a US locale, for example, "$12.50" parses to 12.5. Text that does not fit the
            // locale's currency format throws, and the catch below shows the purchase error.
            final double parsedAmount = NumberFormat.getCurrencyInstance(((RewardsApplication) getApplication()).getStoreLocale()).parse(amount).doubleValue();

            showLoading();
            SnappyRewardsRESTService.giftCardPurchase(GiftCardPurchaseActivity.this, authToken, email, parsedAmount, cardNo, new SnappyRequestCallback<GiftCardREST>() {
                @Override
                public void onSuccess(GiftCardREST response, Header[] headers, int statusCode) {
                    hideLoading();
                    if (response != null) {
                        // The print info carries both the amount requested and the amount the
                        // server returned.
                        GiftcardPrintInfo giftcardPrintInfo = new GiftcardPrintInfo(store, getString(R.string.giftcard_purchase_print), response, parsedAmount, response.amount);

                        RewardsApplication application = (RewardsApplication) getApplication();
                        // The application's print thread is used when it exists. Otherwise the
                        // card prints directly, and the print outcome is ignored, so it never
                        // blocks the flow.
                        if (application != null && application.getPrintThread() != null) {
                            application.getPrintThread().addPrintTask(giftcardPrintInfo);
                        } else {
                            PrintService.print(GiftCardPurchaseActivity.this, giftcardPrintInfo, new PrintCallback() {
                                @Override
                                public void onSuccess() {

                                }

                                @Override
                                public void onError(String description) {

                                }
                            });
                        }

                        // The done screen opens right after the print is queued or started,
                        // without waiting for the print to finish.
                        RewardsFlowContext flowContext = getIntent().getParcelableExtra("flowContext");
                        RewardsFlowUtil.startGiftCardDoneActivity(GiftCardPurchaseActivity.this, response, authToken, telephone, email, flowContext);
                    } else {
                        // A success response with an empty body is treated as a failed purchase.
                        setButtonsEnabled(true);
                        Toast.makeText(GiftCardPurchaseActivity.this, R.string.error_giftcard_purchase, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onError(ErrorREST errorREST) {
                    hideLoading();
                    setButtonsEnabled(true);
                    Toast.makeText(GiftCardPurchaseActivity.this, errorREST.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception e) {
            Toast.makeText(GiftCardPurchaseActivity.this, R.string.error_giftcard_purchase, Toast.LENGTH_LONG).show();
        }
    }

    private void setButtonsEnabled(boolean enabled) {
        nextButton.setEnabled(enabled);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs after returning from the operator prompt or the scanner, so the
        // button is enabled again at that point.
        setButtonsEnabled(true);
    }

    private void onLinkCard() {
        // Results come back to onActivityResult as a QRScanResult in "qrCodeUrl", or from the
        // Sunmi scanner as a list of maps under "data".
        RewardsUtil.scanForQR(this,
                RewardsUtil.INTENT_REQUEST_CODE_CARD_SCAN,
                RewardsUtil.INTENT_REQUEST_CODE_SUNMI_QR_SCAN,
                true,
                getString(R.string.scan_giftcard_label),
                getString(R.string.scan_gift_card_instruction));
    }

    /**
     * Barcode results and gift card QR results both set cardNo, show the card-number row and
     * relabel the link button. Any other result, including null, shows the unsupported-card
     * snackbar and leaves cardNo unchanged.
     */
    private void onCardScanned(QRScanResult qrResult) {
        if (qrResult instanceof QRScanResult.BarCodeResult) {
            cardNoContainer.setVisibility(View.VISIBLE);
            cardNo = ((QRScanResult.BarCodeResult) qrResult).code;
            cardNoText.setText(getString(R.string.giftcard_no_x, cardNo));
            linkButton.setText(R.string.change_card);
        } else if (qrResult instanceof QRScanResult.GiftCardQRResult) {
            cardNoContainer.setVisibility(View.VISIBLE);
            cardNo = ((QRScanResult.GiftCardQRResult) qrResult).code;
            cardNoText.setText(getString(R.string.giftcard_no_x, cardNo));
            linkButton.setText(R.string.change_card);
        } else {
            UIUtils.showTapToDismissSnackbar(this, rootView, R.string.card_type_not_supported, R.color.snack_bar_failure_color);
        }
    }

    /**
     * After clearing, the purchase is sent with a null card number, and the button goes back to
     * its link label.
     */
    private void onDeleteCardNo() {
        cardNo = null;
        cardNoContainer.setVisibility(View.GONE);
        linkButton.setText(R.string.giftcard_link);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Scanning is retried only when the first requested permission was granted. A denial does
        // nothing.
        if (requestCode == RewardsUtil.INTENT_REQUEST_CODE_CAMERA_PERMISSION) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // camera permission granted, start scanning again
                onLinkCard();
            }

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RewardsUtil.INTENT_REQUEST_CODE_CARD_SCAN) {
            // For a card scan, only RESULT_OK with data is used. A cancelled scan changes nothing.
            if (resultCode == RESULT_OK && data != null) {
                onCardScanned(data.getParcelableExtra("qrCodeUrl"));
            }
        } else if (requestCode == RewardsUtil.INTENT_REQUEST_CODE_SUNMI_QR_SCAN) {
            // For a Sunmi scan, resultCode is not checked. A non-empty list under "data" is enough.
            if (data != null) {
                Object dataObj = data.getExtras() == null ? null : data.getExtras().getSerializable("data");
                if (dataObj instanceof List) {
                    List<Map<String, String>> resultList = (List<Map<String, String>>) dataObj;
                    // only the first scanned code is used
                    for (Map<String, String> result : resultList) {
                        final String codeData = result.get("VALUE");

                        // Only the gift card kind is allowed here, the last flag. A code that the
                        // filter does not accept comes back null, which onCardScanned reports as
                        // unsupported.
                        QRScanResult qrResult = ScanCPActivity.filterQRCode(codeData, BarcodeFormat.QR_CODE, false, false, false, true);
                        onCardScanned(qrResult);
                        break;
                    }
                }
            }
        } else if (requestCode == 105) {
            if (resultCode == RESULT_OK) {
                doNext();
            } else {
                setButtonsEnabled(true);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
