/*
 * Shows the outcome of a membership lookup for one phone number and lets staff verify or activate
 * that customer. onCreate reads the phone number, an optional CustomerCenterREST result and a
 * company id from the launching intent. It then shows or hides each section (status, expiry,
 * deposit balance, points, coupons, punch cards, rewards button) by combining the store's feature
 * flags with whether a result exists. Two server round trips can follow. Code verification sends a
 * validation code and then logs the customer in with the entered code. Activation asks for
 * confirmation, sends a fee-pay request and rewrites the status label from the response.
 */
package io.snappy.snappyrewards.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cz.msebera.android.httpclient.Header;

import io.snappy.common.util.ErrorREST;
import io.snappy.common.util.SnappyRequestCallback;
import io.snappy.common.util.UIUtils;
import io.snappy.common.util.Utils;
import io.snappy.snappyrewards.R;
import io.snappy.snappyrewards.RewardsApplication;
import io.snappy.snappyrewards.model.CouponREST;
import io.snappy.snappyrewards.model.CustomerCenterREST;
import io.snappy.snappyrewards.model.FeePayRequest;
import io.snappy.snappyrewards.model.FeePayResponse;
import io.snappy.snappyrewards.model.PunchCardDefinitionREST;
import io.snappy.snappyrewards.model.RewardsFlowContext;
import io.snappy.snappyrewards.model.RewardsUser;
import io.snappy.snappyrewards.model.RewardsUserOld;
import io.snappy.snappyrewards.service.SnappyRewardsRESTService;
import io.snappy.snappyrewards.util.CouponAdapter;
import io.snappy.snappyrewards.util.PunchCardAdapter;
import io.snappy.snappyrewards.util.RewardsFlowUtil;
import io.snappy.snappyrewards.view.NumberValidateView;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * Screen reached after a membership check; it relies on the base activity's store, isInitialized
 * and loading helpers.
 */
public class MembershipCheckDoneActivity extends RewardsBaseActivity {
    /**
     * Intent extra keys that callers must use to pass the typed phone number, the Parcelable check
     * result and the company id sent with validation calls.
     */
    public static final String INTENT_MOBILE_NUMBER = "mobileNumber";
    public static final String INTENT_CHECK_RESULT = "checkResult";
    public static final String INTENT_COMPANY_ID = "companyId";

    /**
     * Check result from the intent; null means the number has no customer record, and most
     * sections then hide or show defaults.
     */
    CustomerCenterREST userInfo;

    ImageView verifyResult;

    /**
     * Code-entry field; it stays hidden until a validation code has been sent successfully.
     */
    NumberValidateView validateView;
    /**
     * verifyBtn and resendBtn share one send-code listener, and activateBtn is shown only for
     * registered non-members when fee payment is supported.
     */
    Button verifyBtn, resendBtn, activateBtn;

    /**
     * Kept as a field because doActivate overwrites this label with the status returned by the fee
     * payment.
     */
    TextView memberStatus;

    RecyclerView couponContainer;
    CouponAdapter couponAdapter;

    RecyclerView punchCardContainer;
    PunchCardAdapter punchCardAdapter;

    /**
     * Builds the whole screen in one pass. The mobile number extra must be present, because
     * non-digits are stripped from it further down. When a check result is present, its coupon
     * list must not be null, because the coupon loop iterates it directly.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_membership_check_done);
        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.SnappyDefaultThemeBackground));

        String mobileNumber = getIntent().getStringExtra(INTENT_MOBILE_NUMBER);
        userInfo = getIntent().getParcelableExtra(INTENT_CHECK_RESULT);

        //Customer info
        ((ImageView)findViewById(R.id.telephone_icon)).setColorFilter(getResources().getColor(R.color.SnappyDefaultThemePrimary));
        TextView telephoneNumber = (TextView) findViewById(R.id.telephone);
        telephoneNumber.setText(mobileNumber);
        telephoneNumber.setTextColor(getResources().getColor(R.color.rewards_primary_label_color));

        View membershipStatusContainer = findViewById(R.id.membership_status_container);
        View membershipExpireContainer = findViewById(R.id.membership_expire_container);
        View membershipBalanceContainer = findViewById(R.id.membership_balance_container);
        View rewardsBalanceContainer = findViewById(R.id.reward_balance_container);
        //Member status
        ((ImageView)findViewById(R.id.membership_status_icon)).setColorFilter(getResources().getColor(R.color.SnappyDefaultThemePrimary));
        memberStatus = (TextView) findViewById(R.id.membership_status);
        memberStatus.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));
        activateBtn = (Button) findViewById(R.id.membership_activate);
        activateBtn.setVisibility(View.GONE);
        // With membership supported, the status row is always shown and the expiry and balance
        // rows depend on the result. Otherwise only a status row derived from memberType can
        // appear, and expiry and balance are always hidden.
        if(store.features.membershipSupported)
        {
            // Activation is offered only when a result exists, fee payment is supported and the
            // status is INFO, the state doActivate maps to "not member but registered".
            if(userInfo!=null && store.features.membershipFeeSupported && userInfo.getMemberStatus() == RewardsUser.MemberStatus.INFO){
                activateBtn.setVisibility(View.VISIBLE);
                activateBtn.setOnClickListener(view->onActivate());
            }
            membershipStatusContainer.setVisibility(View.VISIBLE);
            if(userInfo == null){
                memberStatus.setText(R.string.memberstatus_not_member);
            }
            else {
                // The store setting decides whether the status string ignores the membership
                // state; the non-membership branch below always passes true.
                memberStatus.setText(userInfo.getMemberStatusString(this, store.settings.rwSettings.ignoreMembershipStatus));
            }

            //Expire date
            if(userInfo!=null && !TextUtils.isEmpty(userInfo.membershipExpireDate)){
                membershipExpireContainer.setVisibility(View.VISIBLE);
                ((ImageView)findViewById(R.id.membership_expire_icon)).setColorFilter(getResources().getColor(R.color.SnappyDefaultThemePrimary));
                TextView expire = (TextView) findViewById(R.id.membership_expire);
                expire.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));
                // A non-empty expiry string can still yield no parsed date; the row then stays
                // visible with its text left unchanged.
                LocalDateTime expireDateTime = userInfo.getMembershipExpireDateTime();
                if(expireDateTime != null){
                    // The pattern prints an abbreviated month, a two-digit day and a four-digit
                    // year. That text is inserted into either the "expired" or the "valid"
                    // template, depending on status.
                    String date = DateTimeFormat.forPattern("MMM dd, yyyy").print(expireDateTime);
                    if(userInfo.getMemberStatus() == RewardsUser.MemberStatus.EXPIRED){
                        expire.setText(getString(R.string.membership_check_expired_expire_date, date));
                    }
                    else{
                        expire.setText(getString(R.string.membership_check_valid_expire_date, date));
                    }
                }
            }
            else{
                membershipExpireContainer.setVisibility(View.GONE);
            }

            //Membership balance
            if(userInfo==null || !store.features.membershipDepositSupported){
                membershipBalanceContainer.setVisibility(View.GONE);
            }
            else {
                membershipBalanceContainer.setVisibility(View.VISIBLE);
                TextView balance = (TextView) findViewById(R.id.membership_balance);
                balance.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));
                balance.setText(Utils.getCurrencyString(userInfo.getBalance(), store));
            }
        }
        else{
            // Without membership support, a status row appears only if the customer has a
            // memberType.
            if(userInfo == null || userInfo.memberType == null){
                membershipStatusContainer.setVisibility(View.GONE);
            }
            else {
                membershipStatusContainer.setVisibility(View.VISIBLE);
                //Adjust member status string
                memberStatus.setText(userInfo.getMemberStatusString(this, true));
            }
            membershipExpireContainer.setVisibility(View.GONE);
            membershipBalanceContainer.setVisibility(View.GONE);
        }

        if (store.features.guestRewardsSupported) {
            rewardsBalanceContainer.setVisibility(View.VISIBLE);
            ((ImageView) findViewById(R.id.reward_balance_icon)).setColorFilter(getResources().getColor(R.color.SnappyDefaultThemePrimary));
            TextView reward = (TextView) findViewById(R.id.reward_balance);
            reward.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));
            // When there is no check result, the points balance still shows, as 0.
            reward.setText(getString(R.string.membership_check_rewards_balance, userInfo==null ? 0 : userInfo.points));
        }
        else{
            rewardsBalanceContainer.setVisibility(View.GONE);
        }

        couponContainer = (RecyclerView) findViewById(R.id.coupon_container);
        // Each list gets its own LayoutManager because RecyclerView does not allow one manager to
        // be attached to two views.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this,LinearLayoutManager.VERTICAL, false);
        couponContainer.setLayoutManager(layoutManager);
        // The adapter is created even when coupons are hidden, so the field is never null after
        // onCreate.
        couponAdapter = new CouponAdapter(this, false, null);
        if(store.features.couponSupported && userInfo!=null) {
            couponContainer.setVisibility(View.VISIBLE);
            couponContainer.setAdapter(couponAdapter);

            //skip coupons without uuid
            List<CouponREST> coupons = new ArrayList<>();
            for(CouponREST coupon: userInfo.coupons){
                if(!TextUtils.isEmpty(coupon.getUuid())){
                    coupons.add(coupon);
                }
            }
            // If filtering leaves nothing, the container is hidden again instead of showing an
            // empty list.
            if(coupons.isEmpty()) {
                couponContainer.setVisibility(View.GONE);
            }
            else{
                couponAdapter.setData(coupons);
            }
        }
        else{
            couponContainer.setVisibility(View.GONE);
        }

        punchCardContainer = (RecyclerView) findViewById(R.id.punch_card_container);
        RecyclerView.LayoutManager layoutManager2 = new LinearLayoutManager(this,LinearLayoutManager.VERTICAL, false);
        punchCardContainer.setLayoutManager(layoutManager2);
        punchCardAdapter = new PunchCardAdapter(this, false, null);
        if(store.features.rewardsPunchCardSupported && userInfo!=null) {
            punchCardContainer.setVisibility(View.VISIBLE);
            punchCardContainer.setAdapter(punchCardAdapter);

            RewardsApplication app = (RewardsApplication) getApplication();
            // The card plans are loaded asynchronously from the application. The adapter needs
            // both the customer's punch cards and the plans, so it stays empty until this call
            // returns.
            app.getPunchCardDefinitions(MembershipCheckDoneActivity.this, new SnappyRequestCallback<List<PunchCardDefinitionREST>>() {
                @Override
                public void onSuccess(List<PunchCardDefinitionREST> punchCardPlans, Header[] headers, int statusCode) {
                    // If the base activity's isInitialized flag is false when the response
                    // arrives, the callback returns without touching adapters or views.
                    if(!isInitialized){
                        return;
                    }
                    punchCardAdapter.setListData(userInfo.punchCards, punchCardPlans);
                }

                @Override
                public void onError(ErrorREST error) {
                    if(!isInitialized){
                        return;
                    }
                    // On failure the list is hidden, because the customer's cards cannot be shown
                    // without their definitions.
                    punchCardContainer.setVisibility(View.GONE);
                }
            });
        }
        else{
            punchCardContainer.setVisibility(View.GONE);
        }

        //Rewards
        Button rewards = (Button) findViewById(R.id.membership_check_rewards);
        // The rewards button is hidden only when the store supports neither payment nor guest
        // rewards.
        if (!store.features.isPaymentSupported() && !store.features.guestRewardsSupported) {
            rewards.setVisibility(View.GONE);
        }
        else{
            rewards.setVisibility(View.VISIBLE);
            // For example, with quantity-based rewards on and deposits supported, quantityRewards
            // is true. The first text is skipped, and the second is skipped because
            // quantityBasedRewards is set, so the "no membership" text is used.
            boolean quantityRewards = store.settings.rewardsSettings.quantityBasedRewards && store.features.isMembershipDepositSupported();
            if (store.membershipSupported && store.features.guestRewardsSupported && !quantityRewards) {
                rewards.setText(R.string.membership_check_gain_rewards_with_membership);
            } else if (store.features.isMembershipDepositSupported() && !store.settings.rewardsSettings.quantityBasedRewards) {
                rewards.setText(R.string.membership_check_gain_rewards_no_rewards);
            } else {
                rewards.setText(R.string.membership_check_gain_rewards_no_membership);
            }
            rewards.setBackground(UIUtils.getButtonBackground(getResources().getColor(R.color.rewards_button_backgroundStart), getResources().getColor(R.color.rewards_button_backgroundEnd), getResources().getColor(R.color.SnappyDefaultThemeLightGray)));
            // Each tap starts the pay-check flow with a fresh, empty context.
            rewards.setOnClickListener(view -> {
                RewardsFlowUtil.startPayCheckFlow(this, new RewardsFlowContext());
            });
        }

        Button done = (Button) findViewById(R.id.membership_check_done);
        done.setBackground(UIUtils.getButtonBackground(getResources().getColor(R.color.rewards_button_backgroundStart), getResources().getColor(R.color.rewards_button_backgroundEnd), getResources().getColor(R.color.SnappyDefaultThemeLightGray)));
        done.setOnClickListener(view-> {
            // Done leaves this screen by restarting the flow from the main screen.
            RewardsFlowUtil.restartFromMain(this);
        });
        verifyResult = (ImageView) findViewById(R.id.verify_result_icon);
        validateView = (NumberValidateView) findViewById(R.id.membership_verify_field);
        verifyBtn = (Button) findViewById(R.id.membership_verify);
        resendBtn = (Button) findViewById(R.id.membership_resend_verify);

        // Phone verification is offered only where membership fees are supported, the same flag
        // that gates activation.
        if(store.features.membershipFeeSupported){
            verifyBtn.setVisibility(View.VISIBLE);
        }
        else{
            verifyBtn.setVisibility(View.GONE);
        }

        // Only digits are sent to the server; for example "+1 (202) 555-0100" becomes
        // "12025550100".
        String number = mobileNumber.replaceAll("\\D", "");
        String companyId = getIntent().getStringExtra(INTENT_COMPANY_ID);
        // One listener serves both the first send and every resend. On success the verify button
        // and any earlier result icon are replaced by the code field and the resend button.
        View.OnClickListener sendValidation = view -> {
            showLoading();
            SnappyRewardsRESTService.membershipSendValidationCode(this, number, companyId, new SnappyRequestCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean result, Header[] headers, int statusCode) {
                    hideLoading();
                    verifyBtn.setVisibility(View.GONE);
                    verifyResult.setVisibility(View.GONE);

                    validateView.setVisibility(View.VISIBLE);
                    //expand validate view
                    validateView.startEditing();

                    resendBtn.setVisibility(View.VISIBLE);
                }

                @Override
                public void onError(ErrorREST error) {
                    hideLoading();
                    // A failed send leaves the visible buttons as they were, so the user can try
                    // again.
                    Toast.makeText(MembershipCheckDoneActivity.this, R.string.error_send_validation, Toast.LENGTH_LONG).show();
                }
            });
        };
        verifyBtn.setOnClickListener(sendValidation);
        resendBtn.setOnClickListener(sendValidation);
        // Called with the entered code, which is checked through a customer login of type CHECK
        // for the same number and company.
        validateView.setNumberValidateListener(code -> {
            showLoading();
            SnappyRewardsRESTService.membershipLoginCustomer(this, number, code, companyId, SnappyRewardsRESTService.MembershipLoginRequest_TYPE.CHECK, new SnappyRequestCallback<RewardsUserOld>() {
                @Override
                public void onSuccess(RewardsUserOld membershipLoginResult, Header[] headers, int statusCode) {
                    hideLoading();
                    UIUtils.hideKeyboard(MembershipCheckDoneActivity.this);
                    verifyResult.setVisibility(View.VISIBLE);
                    verifyResult.setImageResource(R.drawable.success);
                    validateView.setVisibility(View.GONE);
                    resendBtn.setVisibility(View.GONE);
                }

                @Override
                public void onError(ErrorREST error) {
                    hideLoading();
                    UIUtils.hideKeyboard(MembershipCheckDoneActivity.this);
                    // On failure the entered code is cleared and resend stays available, so a new
                    // code can be requested or typed again.
                    validateView.clearContent();
                    verifyResult.setVisibility(View.VISIBLE);
                    verifyResult.setImageResource(R.drawable.deposit_fail);
                    resendBtn.setVisibility(View.VISIBLE);
                }
            });
        });
    }


    /**
     * Shows a confirmation dialog reminding that the fee must be paid first; the activation
     * request is started from the dialog's callback.
     */
    private void onActivate(){
        // Disabled once the activation is confirmed so repeated taps can't start several
        // activations. Only the error path in doActivate enables it again.
        Utils.showConfirmationDialog(this, "Activate Membership for customer", "Please make sure membership fee has been paid before activation", () -> {
            activateBtn.setEnabled(false);
            doActivate();
        });
    }
    /**
     * Sends a fee-pay request identified only by the customer id from the check result, and does
     * nothing when there is no result.
     */
    private void doActivate(){
        if(userInfo == null){
            return;
        }
        FeePayRequest req = new FeePayRequest();
        req.customerId = userInfo.customerId;
        SnappyRewardsRESTService.membershipFeePay(this, req, new SnappyRequestCallback<FeePayResponse>() {
            @Override
            public void onSuccess(FeePayResponse response, Header[] headers, int statusCode) {
                hideLoading();
                // The activate button is hidden after any successful reply, even when the returned
                // status is not YES.
                activateBtn.setVisibility(View.GONE);
                // A null response leaves the status label unchanged.
                if(response!=null){
                    // Maps the returned status to a label: YES is member, EXPIRED is expired and
                    // INFO is registered but not a member.
                    if(response.status == RewardsUser.MemberStatus.YES){
                        memberStatus.setText(R.string.memberstatus_member);
                    }
                    else if(response.status == RewardsUser.MemberStatus.EXPIRED){
                        memberStatus.setText(R.string.memberstatus_expired);
                    }
                    else if(response.status == RewardsUser.MemberStatus.INFO){
                        memberStatus.setText(R.string.memberstatus_not_member_but_registered);
                    }
                    else{
                        // Any other status, including null, is shown as not a member.
                        memberStatus.setText(R.string.memberstatus_not_member);
                    }
                }
            }

            @Override
            public void onError(ErrorREST error) {
                hideLoading();
                Toast.makeText(MembershipCheckDoneActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                // Re-enabling here lets the user retry after the error message.
                activateBtn.setEnabled(true);
            }
        });
    }

}
