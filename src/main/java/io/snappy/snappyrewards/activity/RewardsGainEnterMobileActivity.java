/*
 * Collects a customer identifier (phone number, customer QR code, barcode or membership card) and
 * awards rewards for the bill held in the flow context. onCreate reads the flow context and
 * optional split data from the intent, then shows the amount spent and the estimated points or
 * cashback. Phone entry goes through onSendValidation and, when a code is asked for,
 * onValidationEntered. Scans go through onQRCodeScanned, and each earn call hands its transaction
 * to goNext. For a bill split among several parties, each identifier is appended to a copy of the
 * split data by splitGoNext, and the amounts are sent in one batch once the last party is
 * collected.
 */
package io.snappy.snappyrewards.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import cz.msebera.android.httpclient.Header;

import io.snappy.common.util.ErrorREST;
import io.snappy.common.util.SnappyRequestCallback;
import io.snappy.common.util.UIUtils;
import io.snappy.common.util.Utils;
import io.snappy.snappyrewards.R;
import io.snappy.snappyrewards.RewardsApplication;
import io.snappy.snappyrewards.model.EarnRewardRequest;
import io.snappy.snappyrewards.model.QRScanResult;
import io.snappy.snappyrewards.model.RewardsFlowContext;
import io.snappy.snappyrewards.model.RewardsSplitData;
import io.snappy.snappyrewards.model.RewardsTransaction;
import io.snappy.snappyrewards.model.RewardsUserOld;
import io.snappy.snappyrewards.service.SnappyRewardsRESTService;
import io.snappy.snappyrewards.util.RewardsFlowUtil;
import io.snappy.snappyrewards.util.RewardsUtil;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RewardsGainEnterMobileActivity extends RewardsMobileValidationBaseActivity {

    /**
     * Shows the per-party point estimate, a generic "points" text when there is not exactly one
     * estimate, or the fixed cashback percentage.
     */
    TextView pointsField;
    /**
     * Copied from the flow context in onCreate; it picks the points or cashback display and is
     * sent with every earn request.
     */
    EarnRewardRequest.REWARD_TYPE rewardType;
    /**
     * Required: every handler reads the bill amount, order type and category from it, and
     * goRegistration writes the telephone into it before passing it on.
     */
    RewardsFlowContext flowContext;

    public static final String INTENT_SPLIT_DATA = "splitData";
    /**
     * Null, or a party count of one or less, means a single payer; more than one party switches
     * every identifier path that checks it to collect-then-batch mode.
     */
    private RewardsSplitData splitData;

    @Override
    public void onStart() {
        super.onStart();
        // Back and exit controls are shown only in staff-facing mode.
        setBackAndExitVisibility(store.features.rewardsStaffFacingMode, true);
    }


    @Override
    public void onBackPressed() {
        // In customer-facing mode a back press only hides the keyboard, so the customer cannot
        // leave the screen this way.
        if (store.features.rewardsStaffFacingMode) {
            super.onBackPressed();
        } else {
            Utils.hideKeyboard(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent=getIntent();

        // May be absent; every use below treats null as a single party.
        splitData = intent.getParcelableExtra(INTENT_SPLIT_DATA);

        flowContext = intent.getParcelableExtra("flowContext");
        // Without a flow context there is no amount or reward type to show, so setup stops before
        // any view is touched.
        if (flowContext == null) {
            RewardsUtil.handleCriticalError(this);
            return;
        }

        rewardType = flowContext.rewardType;

        // The displayed spend is split evenly, e.g. a 60.00 bill over 3 parties shows 20.00.
        int totalParties= splitData == null ? 1 :splitData.getTotalParties();


        mobilePromptLabel.setText(R.string.gain_reward_enter_mobile_prompt);

        TextView spentLabel = (TextView) findViewById(R.id.spent_label);
        spentLabel.setTextColor(getResources().getColor(R.color.rewards_primary_label_color));

        TextView amountSpent = (TextView) findViewById(R.id.enter_mobile_amount_spent);
        amountSpent.setTextColor(getResources().getColor(R.color.rewards_primary_label_color));

        // Quantity-based stores show the bill amount truncated to an int as the purchased count,
        // not divided among parties; other stores show the per-party share formatted in the store
        // locale.
        if (store.settings.rewardsSettings.quantityBasedRewards) {
            spentLabel.setText(R.string.you_purchased);
            amountSpent.setText(""+(int)flowContext.totalBillAmount);
        } else {
            amountSpent.setText(NumberFormat.getCurrencyInstance(((RewardsApplication) getApplication()).getStoreLocale()).format(flowContext.totalBillAmount / totalParties));
        }

        TextView taxLabel = (TextView) findViewById(R.id.tax_label);
        taxLabel.setTextColor(getResources().getColor(R.color.SnappyDefaultThemeTextColor));



        pointsField = (TextView) findViewById(R.id.enter_mobile_points_earned);
        pointsField.setTextColor(getResources().getColor(R.color.rewards_secondary_label_color));

        TextView pointsSuffixField = (TextView) findViewById(R.id.enter_mobile_points_earned_unit);
        pointsSuffixField.setTextColor(getResources().getColor(R.color.rewards_secondary_label_color));

        int totalCustomers= splitData == null ? 1 :splitData.getTotalParties();

        if (rewardType == EarnRewardRequest.REWARD_TYPE.POINTS) {
            // Exactly one estimate gives a per-customer figure by integer division, e.g. 100
            // points over 3 customers shows 33; zero or several estimates fall back to "you could
            // earn" wording.
            if (flowContext.getEstimatedPoints().size() == 1) {
                int estimatePoints = flowContext.getEstimatedPoints().get(0).points;
                pointsField.setText(Integer.toString(estimatePoints / totalCustomers));
                pointsSuffixField.setText(R.string.points_abbreviation);
            } else {
                TextView youEarnedLabel = (TextView) findViewById(R.id.you_earned);
                youEarnedLabel.setText(R.string.you_could_earn);
                youEarnedLabel.setTextColor(getResources().getColor(R.color.rewards_secondary_label_color));

                pointsField.setText(R.string.points);
                pointsSuffixField.setText("");
            }

        } else {
            // Any reward type other than POINTS is shown as a fixed percentage with a cashback
            // suffix.
            pointsField.setText(R.string.two_percent);
            pointsSuffixField.setText(R.string.cashback);
        }

        ((TextView)findViewById(R.id.enter_mobile_store)).setText(getString(R.string.at_store, store.getStoreName()));

        TextView termsConditionsView = (TextView)findViewById(R.id.terms_conditions);
        // set underline
        termsConditionsView.setPaintFlags(termsConditionsView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // Opens the legal screen with the terms page address passed as the "webUrl" extra.
        termsConditionsView.setOnClickListener(v -> {
            Intent legalIntent = new Intent(RewardsGainEnterMobileActivity.this, RewardsLegalActivity.class);
            legalIntent.putExtra("webUrl", "https://vendor.example/termsofuse.html");
            startActivity(legalIntent);
        });

    }

    /**
     * Called with the entered phone; tries to earn straight away without a validation code, and
     * only asks for one when the server answers 404 with a different error code.
     */
    @Override
    protected void onSendValidation(String phone, String validationCode, String companyId) {

        showLoading();

        // split bills are earned later in one batch, so nothing is spent here
        double amountSpent = flowContext.totalBillAmount;
        if (splitData != null && splitData.getTotalParties() > 1) {
            amountSpent = 0;
        }

        // Only this path passes onBehalfOf; the validation and scan paths do not send it.
        SnappyRewardsRESTService.earnReward(this, phone, amountSpent, flowContext.orderType, flowContext.category,
                rewardType, flowContext.paidWithMembership(), flowContext.onBehalfOf, new SnappyRequestCallback<RewardsTransaction>() {
                    @Override
                    public void onSuccess(RewardsTransaction object, Header[] headers, int statusCode) {
                        // The request may finish after the activity is closed, so no UI work is
                        // done then.
                        if (isDestroyed())
                            return;

                        hideLoading();
                        if (object != null) {
                            // In split mode the phone is recorded and the flow moves on even when
                            // no transaction came back, because the real amounts go out later in
                            // the batch; a single payer gets an error toast instead.
                            if (splitData != null && splitData.getTotalParties() > 1) {
                                splitGoNext(splitData, phone, null);
                            } else {
                                ArrayList<RewardsTransaction> transactions = new ArrayList<>(1);
                                transactions.add(object);
                                goNext(transactions, null);
                            }
                        } else {
                            if (splitData != null && splitData.getTotalParties() > 1) {
                                splitGoNext(splitData, phone, null);
                            } else {
                                Toast.makeText(RewardsGainEnterMobileActivity.this, R.string.error_rewards_request, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    @Override
                    public void onError(ErrorREST errorREST) {
                        if (isDestroyed())
                            return;

                        hideLoading();

                        // A 404 with this error code means the phone needs registration; any other
                        // 404 leads either to the confirmation screen (when validation is skipped)
                        // or to the base class's validation-code step, and non-404 errors are
                        // shown as a toast.
                        if (errorREST.statusCode==404) {
                            if ("USR_ERR_0035".equals(errorREST.errorCode)) {
                                goRegistration(errorREST.headers, phone);
                            } else {
                                if (store.features.rewardsSkipValidation) {
                                    showConfirmation(phone);
                                } else {
                                    onValidationSent();
                                }
                            }
                        } else {
                            Toast.makeText(RewardsGainEnterMobileActivity.this, errorREST.getMessage(), Toast.LENGTH_LONG).show();
                        }



                    }
                });
    }

    /**
     * Its result comes back to onActivityResult under the same request code.
     */
    private void showConfirmation(String phone) {
        Intent i = new Intent(this, MobileNumberConfirmationActivity.class);
        i.putExtra(MobileNumberConfirmationActivity.getINTENT_TELEPHONE(), phone);
        startActivityForResult(i, RewardsUtil.INTENT_REQUEST_CODE_MOBILE_CONFIRMATION);
    }

    @Override
    protected void onValidationEntered(String phone, String validationCode, String companyId) {
        if (splitData != null && splitData.getTotalParties() > 1) {
            splitGoNext(splitData, phone, null);
        } else {

            showLoading();
              SnappyRewardsRESTService.earnRewardWithValidation(this, phone, flowContext.totalBillAmount, flowContext.orderType,
                    flowContext.category, rewardType, validationCode, flowContext.paidWithMembership(), new SnappyRequestCallback<RewardsTransaction>() {
                        @Override
                        public void onSuccess(RewardsTransaction object, Header[] headers, int statusCode) {
                            hideLoading();
                            // Switches the base class back to its phone entry view before
                            // navigating on or showing the error.
                            showEnterMobileView();
                            if (object != null) {
                                ArrayList<RewardsTransaction> transactions = new ArrayList<>(1);
                                transactions.add(object);
                                goNext(transactions, null);
                            } else {
                                Toast.makeText(RewardsGainEnterMobileActivity.this, R.string.error_rewards_request, Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onError(ErrorREST errorREST) {
                            handleError(errorREST, phone);

                        }
                    });
        }

    }

    /**
     * Shared by the validation and scan paths; only a 404 with the registration error code leaves
     * this screen, and scan callers pass a null phone so flowContext.telephone keeps its value.
     */
    private void handleError(ErrorREST errorREST, String phone) {
        hideLoading();

        if (errorREST.statusCode==404 && "USR_ERR_0035".equals(errorREST.errorCode)) {
            goRegistration(errorREST.headers, phone);
        } else {
            Toast.makeText(this, errorREST.getMessage(), Toast.LENGTH_LONG).show();

        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_enter_mobile;
    }

    @Override
    protected void onQRCodeScanned(QRScanResult result) {
        if (result instanceof QRScanResult.CustomerQRResult) {
            String customerId=((QRScanResult.CustomerQRResult)result).code;
            if (splitData!=null && splitData.getTotalParties()>1) {
                splitGoNext(splitData,null, customerId);
            } else {
                showLoading();

                SnappyRewardsRESTService.earnRewardWithQRCode(this,
                        customerId,
                        flowContext.totalBillAmount,
                        flowContext.orderType,
                        flowContext.category,
                        rewardType, flowContext.paidWithMembership(),
                        new SnappyRequestCallback<RewardsTransaction>() {
                            @Override
                            public void onSuccess(RewardsTransaction object, Header[] headers, int statusCode) {
                                hideLoading();
                                if (object != null) {
                                    ArrayList<RewardsTransaction> transactions = new ArrayList<>(1);
                                    transactions.add(object);
                                    goNext(transactions, null);
                                } else {
                                    Toast.makeText(RewardsGainEnterMobileActivity.this, R.string.error_rewards_request, Toast.LENGTH_LONG).show();
                                }
                            }

                            @Override
                            public void onError(ErrorREST errorREST) {
                                handleError(errorREST, null);
                            }
                        });
            }
        } else if (result instanceof QRScanResult.BarCodeResult) {
            showLoading();

            SnappyRewardsRESTService.earnRewardWithChargeCard(this,
                    ((QRScanResult.BarCodeResult)result).code,
                    flowContext.totalBillAmount,
                    flowContext.orderType,
                    flowContext.category,
                    rewardType, flowContext.paidWithMembership(),
                    new SnappyRequestCallback<RewardsTransaction>() {
                        @Override
                        public void onSuccess(RewardsTransaction object, Header[] headers, int statusCode) {
                            hideLoading();
                            if (object != null) {
                                ArrayList<RewardsTransaction> transactions = new ArrayList<>(1);
                                transactions.add(object);
                                goNext(transactions, null);
                            } else {
                                Toast.makeText(RewardsGainEnterMobileActivity.this, R.string.error_rewards_request, Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onError(ErrorREST errorREST) {
                            handleError(errorREST, null);
                        }
                    });


        } else if (result instanceof QRScanResult.MembershipCardQRResult) {
            showLoading();

            SnappyRewardsRESTService.earnRewardWithChargeCard(this,
                    ((QRScanResult.MembershipCardQRResult)result).cardNo,
                    flowContext.totalBillAmount,
                    flowContext.orderType,
                    flowContext.category,
                    rewardType, flowContext.paidWithMembership(),
                    new SnappyRequestCallback<RewardsTransaction>() {
                        @Override
                        public void onSuccess(RewardsTransaction object, Header[] headers, int statusCode) {
                            hideLoading();
                            if (object != null) {
                                ArrayList<RewardsTransaction> transactions = new ArrayList<>(1);
                                transactions.add(object);
                                goNext(transactions, null);
                            } else {
                                Toast.makeText(RewardsGainEnterMobileActivity.this, R.string.error_rewards_request, Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onError(ErrorREST errorREST) {
                            handleError(errorREST, null);
                        }
                    });


        } else {
            UIUtils.showTapToDismissSnackbar(this, rootView, R.string.card_type_not_supported, R.color.snack_bar_failure_color);
        }
    }


    /**
     * Works on a copy of the split data: appends a request with amount 0 and either the phone or
     * the QR code, and advances the copy's index by one. The batch is sent when the original's
     * current index has reached the party count; otherwise the copy goes to the choose-reward
     * screen to collect the next party.
     */
    private void splitGoNext(RewardsSplitData origSplitData, String phoneNumber, String qrcode) {

        EarnRewardRequest earnRequest=new EarnRewardRequest(phoneNumber, 0, rewardType, null, qrcode, false, flowContext.orderType, flowContext.category);

        final RewardsSplitData splitData = new RewardsSplitData(origSplitData);
        splitData.add(earnRequest);
        splitData.setCurrentIndex(origSplitData.getCurrentIndex() + 1);

        if (origSplitData.getCurrentIndex()>=origSplitData.getTotalParties()) {
            // every party gets an equal share of the total bill
            List<EarnRewardRequest> requests=splitData.getItems();
            double amount = origSplitData.getTotalSpentAmount()/origSplitData.getTotalParties();
            // Overwrites the 0 placeholder set at creation, e.g. a total of 90.00 over 3 parties
            // gives 30.00 on every request.
            for (EarnRewardRequest request: requests) {
                request.amount = amount;
            }

            SnappyRewardsRESTService.batchEarnReward(this, requests, new SnappyRequestCallback<RewardsTransaction[]>() {
                @Override
                public void onSuccess(RewardsTransaction[] object, Header[] headers, int statusCode) {
                    // A null or empty result array is treated as failure; otherwise all returned
                    // transactions travel to the end screen together with the split data.
                    if (object != null && object.length > 0) {

                        ArrayList<RewardsTransaction> transactions = new ArrayList<>(1);
                        Collections.addAll(transactions, object);
                        goNext(transactions, splitData);
                    } else {
                        Toast.makeText(RewardsGainEnterMobileActivity.this, R.string.error_get_rewards_transaction, Toast.LENGTH_LONG).show();
                    }

                }

                @Override
                public void onError(ErrorREST errorREST) {
                    Toast.makeText(RewardsGainEnterMobileActivity.this, errorREST.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        } else {

            RewardsFlowUtil.startChooseRewardActivity(this, flowContext, splitData);
        }
    }

    /**
     * Reads the customer id from the first transaction, so the list must not be empty; every
     * caller passes either one element or an array checked for length above zero.
     */
    private void goNext(ArrayList<RewardsTransaction> transactionArrayList, RewardsSplitData splitData) {
        Utils.hideKeyboard(this);

        RewardsFlowUtil.startRewardsGainEndActivity(this, transactionArrayList.get(0).customerId, transactionArrayList,
                splitData, RewardsGainEndActivity.TYPE.REWARDS, flowContext, getString(R.string.rewards_successful));

    }

    private void goRegistration(Header[] headers, String phoneNumber) {
        Utils.hideKeyboard(this);

        // Registration continues only when the error response carries an auth token; without one
        // this method just hides the keyboard. A blank user is passed and the register screen is
        // told to return to the reward step.
        String authToken = RewardsUtil.getAuthToken(headers);
        if (authToken != null) {
            RewardsUserOld intentUser = new RewardsUserOld();
            if (phoneNumber!=null) {
                flowContext.telephone=phoneNumber;
            }
            RewardsFlowUtil.startMembershipRegisterActivity(this, flowContext, intentUser, authToken,
                    MembershipRegisterActivity.NEXT_STEP.REWARD);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On a confirmed, non-empty phone, the field is filled and the flow continues through
        // onValidationEntered with a fixed string in place of a typed code and the company id
        // field's text when that field exists.
        if (requestCode == RewardsUtil.INTENT_REQUEST_CODE_MOBILE_CONFIRMATION) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    String telephone = data.getStringExtra(MobileNumberConfirmationActivity.getINTENT_RESULT_TELEPHONE());
                    if (telephone != null && !telephone.isEmpty()) {
                        phoneField.setTelephone(telephone);
                        onValidationEntered(telephone, "placeHolder", companyId != null ? companyId.getText().toString() : null);
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
