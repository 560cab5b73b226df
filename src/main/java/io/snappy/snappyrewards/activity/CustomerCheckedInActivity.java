/*
 * Shows a checked-in customer's rewards state (points or punch cards, coupons, store rewards,
 * membership balance and gift card entry) and routes them into the deposit, gift card, fee and
 * payment-approval screens. onCreate reads the check-in response from the launching intent and
 * builds each section according to the store's features and settings. onResume, pull-to-refresh
 * and matching push notifications all call getCheckInUser, which refetches the customer and
 * refreshes labels and lists. A 40-second idle timer opens a countdown screen; the timer is
 * cleared before this screen starts another one and restarted in onActivityResult.
 */
package io.snappy.snappyrewards.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cz.msebera.android.httpclient.Header;

import io.snappy.common.model.RewardsItem;
import io.snappy.common.util.ErrorREST;
import io.snappy.common.util.SnappyRequestCallback;
import io.snappy.common.util.SnappySingleton;
import io.snappy.common.util.UIUtils;
import io.snappy.common.util.Utils;
import io.snappy.snappyrewards.R;
import io.snappy.snappyrewards.RewardsApplication;
import io.snappy.snappyrewards.model.PunchCardDefinitionREST;
import io.snappy.snappyrewards.model.PunchCardREST;
import io.snappy.snappyrewards.model.RWCheckedInUser;
import io.snappy.snappyrewards.model.RewardsCheckinResponse;
import io.snappy.snappyrewards.model.RewardsUser;
import io.snappy.snappyrewards.model.StoreCheckedInUser;
import io.snappy.snappyrewards.service.SnappyRewardsRESTService;
import io.snappy.snappyrewards.util.CouponAdapter;
import io.snappy.snappyrewards.util.PunchCardAdapter;
import io.snappy.snappyrewards.util.RewardsFlowUtil;
import io.snappy.snappyrewards.util.RewardsOptionAdaptor;
import io.snappy.snappyrewards.util.RewardsUtil;

import java.util.ArrayList;
import java.util.List;

public class CustomerCheckedInActivity extends RewardsBaseActivity {
    /**
     * Extra key shared by getCreateIntent and onCreate; both must use the same key or onCreate
     * reads a null user.
     */
    private static final String INTENT_ARG_CHECKED_IN_USER = "checkedInUser";

    /**
     * Check-in response from the intent. customerId drives refreshes, telephone and customerId are
     * matched against notifications, and authToken is replaced after mobile validation.
     */
    RewardsCheckinResponse user;

    // view components
    TextView points;
    /**
     * Assigned only when the membership deposit section is shown, so it stays null otherwise and
     * updateUserInfo checks for null before using it.
     */
    TextView membershipStatus;
    TextView membershipBalance;
    RecyclerView rewardsOptionContainer;
    RecyclerView couponContainer;
    RecyclerView punchCardContainer;
    SwipeRefreshLayout refreshLayout;
    /**
     * Like the membership labels, both buttons stay null when the deposit section is hidden, and
     * setMembershipFeeVisibility returns early in that case.
     */
    Button membershipBtn;
    Button membershipFeeBtn;

    // adapter
    RewardsOptionAdaptor rewardsOptionAdapter;
    CouponAdapter couponAdapter;
    PunchCardAdapter punchCardAdapter;

    /**
     * A null handler means the idle timer is off, and resetIdleTimer then does nothing. This is
     * why user interaction cannot restart a cleared timer.
     */
    Handler idleHandler;
    /**
     * One runnable is reused across resets and is only recreated after clearTimer has set it back
     * to null.
     */
    Runnable idleRunnable;
    /**
     * Id returned by the fee-pay request. Approve and reject notifications are matched to it
     * through their "requestId" value.
     */
    String registerId;

    /**
     * The response goes in as a Parcelable extra, and onCreate reads it back with
     * getParcelableExtra under the same key.
     */
    public static Intent getCreateIntent(Context context, RewardsCheckinResponse user) {
        Intent intent = new Intent(context, CustomerCheckedInActivity.class);
        intent.putExtra(INTENT_ARG_CHECKED_IN_USER, user);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_checked_in);
        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.SnappyDefaultThemeBackground));

        Button done = findViewById(R.id.done);
        done.setBackground(
                UIUtils.getButtonBackground(
                        getResources().getColor(R.color.rewards_button_backgroundStart),
                        getResources().getColor(R.color.rewards_button_backgroundEnd),
                        getResources().getColor(R.color.SnappyDefaultThemeLightGray)
                )
        );
        // Done ends the session through onSignOut. It is the only exit from this screen besides
        // the idle countdown, because back presses are ignored.
        done.setOnClickListener((View v) -> {
            v.playSoundEffect(SoundEffectConstants.CLICK);
            onSignOut();
        });

        // Everything below dereferences user, so the activity must be started with
        // getCreateIntent.
        user = getIntent().getParcelableExtra(INTENT_ARG_CHECKED_IN_USER);
        TextView titleLabel = findViewById(R.id.title_label);
        titleLabel.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));
        points = findViewById(R.id.points);
        points.setTextColor(getResources().getColor(R.color.rewards_secondary_label_color));

        TextView greeting = findViewById(R.id.customer_greeting);
        greeting.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));

        TextView name = findViewById(R.id.customer_name);
        name.setTextColor(getResources().getColor(R.color.rewards_primary_label_color));

        // New customers get a different welcome. With no name, the greeting line is hidden and the
        // welcome text takes the name slot instead.
        String welcomeText = getString(R.string.welcome_back);
        if (user.isNew) {
            welcomeText = getString(R.string.welcome_new_user);
        }
        if (TextUtils.isEmpty(user.name)) {
            greeting.setVisibility(View.GONE);
            name.setText(welcomeText);
        } else {
            greeting.setVisibility(View.VISIBLE);
            greeting.setText(welcomeText);
            name.setText(user.name);
        }

        ConstraintLayout membershipContainer = findViewById(R.id.membership_deposit_container);
        // With punch cards supported, the points label starts empty and is later filled by the
        // punch card callback in getCheckInUser.
        if (!store.features.rewardsPunchCardSupported) {
            points.setText(getString(R.string.points_earned, user.points));
        } else {
            points.setText("");
        }
        // The section is hidden when the feature is off or deposits are disabled. Its fields are
        // then never assigned.
        if (!store.features.isMembershipDepositSupported() || store.settings.rwSettings.disableDeposit) {
            membershipContainer.setVisibility(View.GONE);
        } else {
            membershipContainer.setVisibility(View.VISIBLE);
            TextView title = findViewById(R.id.membership_deposit_title);
            TextView description = findViewById(R.id.membership_deposit_description);
            membershipStatus = findViewById(R.id.membership_deposit_vip_status);
            membershipBalance = findViewById(R.id.membership_deposit_current_balance);
            membershipBtn = findViewById(R.id.membership_deposit_button);
            membershipFeeBtn = findViewById(R.id.membership_fee_pay_button);

            title.setTextColor(getResources().getColor(R.color.rewards_primary_label_color));
            description.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));
            membershipStatus.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));
            membershipBalance.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));

            membershipBtn.setBackground(
                    UIUtils.getButtonBackground(
                            getResources().getColor(R.color.rewards_button_backgroundStart),
                            getResources().getColor(R.color.rewards_button_backgroundEnd),
                            getResources().getColor(R.color.SnappyDefaultThemeLightGray)
                    )
            );
            // In operator deposit mode the customer-facing deposit button is hidden.
            if (store.settings.rwSettings.depositOnOperatorMode) {
                membershipBtn.setVisibility(View.GONE);
            } else {
                membershipBtn.setVisibility(View.VISIBLE);
            }

            membershipFeeBtn.setBackground(
                    UIUtils.getButtonBackground(
                            getResources().getColor(R.color.rewards_button_backgroundStart),
                            getResources().getColor(R.color.rewards_button_backgroundEnd),
                            getResources().getColor(R.color.SnappyDefaultThemeLightGray)
                    )
            );

            // Status and fee button stay hidden until the first refresh reports the member status.
            membershipStatus.setVisibility(View.GONE);
            setMembershipFeeVisibility(false);
            // With a custom membership name, the raw balance is shown beside the translated name.
            // Otherwise the balance is formatted as currency without cents in the store locale.
            if (store.settings.membershipSettings.customMembershipName != null) {
                membershipBalance.setText(
                        getString(
                                R.string.operator_detail_custom_balance,
                                RewardsUtil.getTranslationString(store.settings.membershipSettings.customMembershipName, SnappySingleton.getLanguageCode(), null),
                                user.balance
                        )
                );
            } else {
                membershipBalance.setText(
                        getString(
                                R.string.membership_deposit_current_balance,
                                Utils.getCurrencyStringWithoutCents(
                                        user.balance,
                                        ((RewardsApplication) getApplication()).getStoreLocale()
                                )
                        )
                );
            }

            // Clearing the timer first keeps the countdown from firing while the deposit flow is
            // in front.
            membershipBtn.setOnClickListener((View v) -> {
                clearTimer();
                RewardsFlowUtil.startCustomerMembershipDepositFlow(CustomerCheckedInActivity.this, user);
            });
            // The timer is cleared and then restarted at once. The confirmation is a dialog on
            // this same screen, so the idle countdown stays active while it is open.
            membershipFeeBtn.setOnClickListener((View v) -> {
                clearTimer();
                membershipFeePay();
                initIdleHandler();
            });
        }

        ConstraintLayout giftcardContainer = findViewById(R.id.giftcard_container);
        if (!store.features.guestGiftcardSupported || store.settings.rwSettings.disableGiftcard) {
            giftcardContainer.setVisibility(View.GONE);
        } else {
            giftcardContainer.setVisibility(View.VISIBLE);
            TextView giftcardTitle = findViewById(R.id.giftcard_title);
            TextView giftcardDescription = findViewById(R.id.giftcard_description);
            Button giftcardBtn = findViewById(R.id.giftcard_button);

            giftcardTitle.setTextColor(getResources().getColor(R.color.rewards_primary_label_color));
            giftcardDescription.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));

            giftcardBtn.setBackground(
                    UIUtils.getButtonBackground(
                            getResources().getColor(R.color.rewards_button_backgroundStart),
                            getResources().getColor(R.color.rewards_button_backgroundEnd),
                            getResources().getColor(R.color.SnappyDefaultThemeLightGray)
                    )
            );
            giftcardBtn.setOnClickListener((View v) -> {
                clearTimer();
                RewardsFlowUtil.startCustomerGiftCardFlow(CustomerCheckedInActivity.this, user);
            });
        }
        rewardsOptionContainer = findViewById(R.id.redeem_item_container);
        // Vertical scrolling is turned off for this list, so it shows all of its rows without
        // scrolling on its own; the coupon and punch card lists below are set up the same way.
        rewardsOptionContainer.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });

        // The adapter gets the points from the check-in response; refreshes do not pass it new
        // points.
        rewardsOptionAdapter = new RewardsOptionAdaptor(this, user.points, null);
        rewardsOptionContainer.setAdapter(rewardsOptionAdapter);

        // An empty reward list hides the container, but the adapter still receives the empty data.
        List<RewardsItem> rewardsItems = store.getStoreRewards();
        if (rewardsItems.isEmpty()) {
            rewardsOptionContainer.setVisibility(View.GONE);
        }
        rewardsOptionAdapter.setData(rewardsItems);

        // coupon container
        couponContainer = findViewById(R.id.coupon_container);
        couponContainer.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        // Both the coupon and punch card lists start hidden. getCheckInUser shows them only when
        // the refreshed customer has entries.
        couponAdapter = new CouponAdapter(this, true, null);
        couponContainer.setAdapter(couponAdapter);
        couponContainer.setVisibility(View.GONE);

        // punch card container
        punchCardContainer = findViewById(R.id.punch_card_container);
        punchCardContainer.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        punchCardAdapter = new PunchCardAdapter(this, false, null);
        punchCardContainer.setAdapter(punchCardAdapter);
        punchCardContainer.setVisibility(View.GONE);

        refreshLayout = findViewById(R.id.swipe_refresh);
        // A manual pull passes true, so a payment waiting for this customer's approval opens the
        // approval flow.
        refreshLayout.setOnRefreshListener(() -> onRefresh(true));

        // Notification topics are registered only when Play services are available; otherwise a
        // toast reports the subscribe error.
        if (Utils.checkPlayServices(this)) {
            RewardsApplication app = (RewardsApplication) getApplication();
            app.registerTopics();

        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.gcm_subscribe_error), Toast.LENGTH_LONG).show();
        }

        // The idle timer starts last, after every view it could affect is set up.
        initIdleHandler();
    }

    @Override
    public void onStart() {
        super.onStart();
        setBackAndExitVisibility(false, false);
    }

    /**
     * The flag decides whether a pending payment found by the refresh should open the approval
     * flow.
     */
    private void onRefresh(boolean membershipPayApproval) {
        getCheckInUser(membershipPayApproval);
    }

    /**
     * Does nothing when the response or its data is null. The fee button is shown only when the
     * member status is not YES and the store supports separate membership registration.
     */
    private void updateUserInfo(RWCheckedInUser refreshUser) {
        if (refreshUser != null && refreshUser.data != null) {
            if (!store.features.rewardsPunchCardSupported) {
                points.setText(getString(R.string.points_earned, refreshUser.data.points));
            } else {
                points.setText("");
            }
            if (membershipStatus != null) {
                membershipStatus.setVisibility(View.VISIBLE);
                membershipStatus.setText(getString(R.string.membership_vip_status, refreshUser.data.getMemberStatusString(
                        this,
                        store.settings.rwSettings.ignoreMembershipStatus
                )));
            }
            setMembershipFeeVisibility(refreshUser.data.getMemberStatus() != RewardsUser.MemberStatus.YES && store.features.isSeparateMembershipRegistrationSupported());
            if (membershipBalance != null) {
                if (store.settings.membershipSettings.customMembershipName != null) {
                    membershipBalance.setText(
                            getString(
                                    R.string.operator_detail_custom_balance,
                                    RewardsUtil.getTranslationString(store.settings.membershipSettings.customMembershipName, SnappySingleton.getLanguageCode(), null),
                                    refreshUser.data.balance
                            )
                    );
                } else {
                    membershipBalance.setText(
                            getString(
                                    R.string.membership_deposit_current_balance,
                                    Utils.getCurrencyStringWithoutCents(
                                            refreshUser.data.balance,
                                            ((RewardsApplication) getApplication()).getStoreLocale()
                                    )
                            )
                    );
                }
            }
        }
    }

    /**
     * Widens the deposit button when the fee button appears. Width 0 means "match constraints" in
     * ConstraintLayout, so linking its left edge to the fee button's left makes it stretch across.
     * The width is set before clone because clone copies the current layout params into the set.
     */
    private void setMembershipFeeVisibility(boolean visible) {
        if (membershipBtn == null || membershipFeeBtn == null) {
            return;
        }
        membershipFeeBtn.setVisibility(visible ? View.VISIBLE : View.GONE);
        ConstraintLayout layout = findViewById(R.id.membership_deposit_container);
        if (visible) {
            membershipBtn.getLayoutParams().width = 0;
            ConstraintSet set = new ConstraintSet();
            set.clone(layout);
            set.connect(R.id.membership_deposit_button, ConstraintSet.LEFT, R.id.membership_fee_pay_button, ConstraintSet.LEFT, 0);
            set.applyTo(layout);
        } else {
            // When hidden, the button returns to wrap content and loses the left link, so it sizes
            // to its text.
            membershipBtn.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            ConstraintSet set = new ConstraintSet();
            set.clone(layout);
            set.clear(R.id.membership_deposit_button, ConstraintSet.LEFT);
            set.applyTo(layout);
        }
    }

    /**
     * Refetches the customer and updates the screen. Each callback first checks isInitialized and
     * returns if it is false, which keeps a late response from touching views after teardown. A
     * null response only stops the loading and refresh indicators.
     */
    private void getCheckInUser(boolean membershipPayApproval) {
        showLoading();
        SnappyRewardsRESTService.getCheckedInCustomer(this, user.customerId, true, new SnappyRequestCallback<RWCheckedInUser>() {
            @Override
            public void onSuccess(RWCheckedInUser refreshUser, Header[] headers, int statusCode) {
                if (!isInitialized) {
                    return;
                }
                refreshLayout.setRefreshing(false);
                hideLoading();
                if (refreshUser == null) {
                    return;
                }
                updateUserInfo(refreshUser);
                // The approval flow opens only on an explicit request (pull-to-refresh or a
                // matching pay notification) and when the pending payment status is exactly
                // "WAITING_FOR_PAYMENT".
                if (membershipPayApproval && refreshUser.user != null && refreshUser.user.pendingPayment != null &&
                        !TextUtils.isEmpty(refreshUser.user.pendingPayment.status) && refreshUser.user.pendingPayment.status.equals("WAITING_FOR_PAYMENT")) {
                    // handle mobile validation
                    membershipPayApproval(refreshUser.user);
                }

                // The coupon list is shown only when there is at least one coupon, and hidden
                // otherwise.
                if (refreshUser.data != null && refreshUser.data.coupons != null && refreshUser.data.coupons.size() > 0) {
                    couponContainer.setVisibility(View.VISIBLE);
                    couponAdapter.setData(refreshUser.data.coupons);
                } else {
                    couponContainer.setVisibility(View.GONE);
                }

                // Punch card definitions come from the application before the cards are shown,
                // because the adapter renders each card together with the definitions.
                if (refreshUser.data != null && refreshUser.data.punchCards != null && !refreshUser.data.punchCards.isEmpty()) {
                    List<PunchCardREST> punchCards = refreshUser.data.punchCards;
                    ((RewardsApplication) getApplication()).getPunchCardDefinitions(CustomerCheckedInActivity.this, new SnappyRequestCallback<List<PunchCardDefinitionREST>>() {
                        @Override
                        public void onSuccess(List<PunchCardDefinitionREST> punchCardDefinitionRESTS, Header[] headers, int statusCode) {
                            punchCardContainer.setVisibility(View.VISIBLE);
                            punchCardAdapter.setListData(punchCards, punchCardDefinitionRESTS);

                            // The points label shows the first card's earned count with the first
                            // definition's plural label. For example, earned 3 with plural
                            // "stamps" gives "3 stamps". With no definitions the label keeps its
                            // previous text.
                            if (punchCardDefinitionRESTS != null && punchCardDefinitionRESTS.size() > 0) {
                                int earned = 0;
                                if (punchCards != null && punchCards.size() != 0) {
                                    earned = punchCards.get(0).earned;
                                }
                                points.setText((earned + " " + punchCardDefinitionRESTS.get(0).getPlural(CustomerCheckedInActivity.this)));
                            }
                        }

                        @Override
                        public void onError(ErrorREST error) {
                            if (!isInitialized) {
                                return;
                            }
                            refreshLayout.setRefreshing(false);
                            hideLoading();

                            // If the definitions fail to load, the punch card list is hidden and
                            // the error is shown in a toast.
                            punchCardContainer.setVisibility(View.GONE);
                            Toast.makeText(CustomerCheckedInActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    punchCardContainer.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(ErrorREST error) {
                if (!isInitialized) {
                    return;
                }
                refreshLayout.setRefreshing(false);
                hideLoading();
                Toast.makeText(CustomerCheckedInActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Sign-out restarts the check-in flow; it is used by the Done button and by non-cancelled
     * countdown results.
     */
    void onSignOut() {
        RewardsFlowUtil.restartFromCustomerCheckin(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The countdown's return always restarts the timer. Any result other than RESULT_CANCELED
        // then signs the customer out.
        if (requestCode == RewardsUtil.INTENT_REQUEST_CODE_COUNTDOWNACTIVITY) {
            initIdleHandler();
            if (resultCode != RESULT_CANCELED) {
                onSignOut();
            }
        } else if (requestCode == RewardsUtil.INTENT_REQUEST_CODE_CUSTOMER_PURCHASE || requestCode == RewardsUtil.INTENT_REQUEST_CODE_CUSTOMER_MEMBERSHIP_PAY_APPROVE) {
            // Only restarts the idle timer, which was cleared before the screen that returns either
            // code was started.
            initIdleHandler();
        } else if (requestCode == RewardsUtil.INTENT_REQUEST_CODE_CUSTOMER_MEMBERSHIP_PAY_VALIDATE) {
            initIdleHandler();
            // After a successful validation, the new auth token is copied into user. The next
            // approval request then goes straight to the approve screen instead of validating
            // again.
            if (resultCode == RESULT_OK && data != null) {
                RewardsCheckinResponse parcelableExtra = data.getParcelableExtra("resultCheckInResponse");
                if (parcelableExtra != null) {
                    user.authToken = parcelableExtra.authToken;
                }
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Posted by resetIdleTimer; it opens the countdown when the user has been idle long enough.
     */
    private Runnable createNewRunnable() {
        return this::startCountDownActivity;
    }

    /**
     * The timer is cleared so the countdown cannot be started twice. It is re-initialized when the
     * countdown returns.
     */
    void startCountDownActivity() {
        Intent intent = new Intent(this, CountDownActivity.class);
        startActivityForResult(intent, RewardsUtil.INTENT_REQUEST_CODE_COUNTDOWNACTIVITY);
        clearTimer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        clearTimer();
    }

    /**
     * Handler() binds to the calling thread's looper, so this must run on the UI thread, as it
     * does in every caller shown here. A new handler is created each time, after clearTimer has
     * dropped the old one.
     */
    void initIdleHandler() {
        idleHandler = new Handler();
        resetIdleTimer();
    }

    /**
     * Removes all pending callbacks and drops both references. It can be called repeatedly, and
     * after it runs, resetIdleTimer does nothing until initIdleHandler is called again.
     */
    public void clearTimer() {
        if (idleHandler != null) {
            idleHandler.removeCallbacksAndMessages(null);

        }
        idleRunnable = null;
        idleHandler = null;
    }

    /**
     * Android calls this on every touch, key or trackball event sent to the activity, so any
     * interaction pushes the countdown back.
     */
    @Override
    public void onUserInteraction() {
        resetIdleTimer();
    }

    /**
     * Resets the idle timer task for the current context
     */
    void resetIdleTimer() {
        // The pending post is removed before reposting, so only one countdown is ever scheduled.
        // The delay is 40000 ms, that is 40 seconds of no interaction.
        Handler handler = idleHandler;
        if (handler == null) {
            return;
        }

        if (idleRunnable != null) {
            handler.removeCallbacksAndMessages(null);
        } else {
            idleRunnable = createNewRunnable();
        }
        handler.postDelayed(idleRunnable, 40000L);
    }

    /**
     * Left empty so the back button cannot leave the customer screen.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * The timer is cleared before either screen starts; onActivityResult restarts it for both
     * request codes.
     */
    private void membershipPayApproval(StoreCheckedInUser checkedInUser) {
        // Without an auth token the customer must first validate their mobile number. That screen
        // returns through INTENT_REQUEST_CODE_CUSTOMER_MEMBERSHIP_PAY_VALIDATE.
        clearTimer();
        if (TextUtils.isEmpty(user.authToken)) {
            Intent intent = CustomerMobileValidationActivity.getCreateIntent(CustomerCheckedInActivity.this, user, checkedInUser);
            startActivityForResult(intent, RewardsUtil.INTENT_REQUEST_CODE_CUSTOMER_MEMBERSHIP_PAY_VALIDATE);
        } else {
            Intent intent = CustomerApproveMembershipPayActivity.getCreateIntent(CustomerCheckedInActivity.this, user, checkedInUser);
            startActivityForResult(intent, RewardsUtil.INTENT_REQUEST_CODE_CUSTOMER_MEMBERSHIP_PAY_APPROVE);
        }
    }

    /**
     * Asks the customer to confirm the membership fee, formatted in the store locale, and sends
     * the fee request only on the positive answer. On success, the returned id is stored and the
     * fee button is disabled until an approve or reject notification with that id enables it
     * again. A null response stores nothing and leaves the button enabled.
     */
    private void membershipFeePay() {
        UIUtils.showConfirmation(
                this,
                this.getString(R.string.membership_fee_title,
                        Utils.getCurrencyString(store.membershipFee, Utils.getLocaleFromString(store.getLocale()))),
                this.getString(R.string.main_selection_register_membership),
                (DialogInterface dialogInterface, int i) -> {
                    this.showLoading();
                    SnappyRewardsRESTService.membershipFeePay(this, user.telephone, new SnappyRequestCallback<StoreCheckedInUser>() {
                        @Override
                        public void onSuccess(StoreCheckedInUser registerResponse, Header[] headers, int statusCode) {
                            if (!isInitialized) {
                                return;
                            }
                            hideLoading();
                            if (registerResponse == null) {
                                return;
                            }
                            registerId = registerResponse.id;
                            membershipFeeBtn.setEnabled(false);

                        }

                        @Override
                        public void onError(ErrorREST error) {
                            if (!isInitialized) {
                                return;
                            }
                            hideLoading();
                            Toast.makeText(CustomerCheckedInActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                },
                null
        );
    }

    /**
     * Action names this screen handles in handleNotification; the same strings are compared there.
     */
    @Override
    public List<String> getNotificationList() {
        List<String> notificationList = new ArrayList<>();
        notificationList.add("rewardsUpdateNotification");
        notificationList.add("operatorMembershipPayNotification");
        notificationList.add("operatorApproveMembershipDepositNotification");
        notificationList.add("operatorApproveMembershipFeePayNotification");
        notificationList.add("operatorRejectMembershipFeePayNotification");
        return notificationList;
    }

    @Override
    public void onResume() {
        super.onResume();
        onRefresh(false);
    }

    @Override
    public boolean handleNotification(String action, Intent intent) {
        // A general rewards update refreshes the screen without opening the approval flow.
        if ("rewardsUpdateNotification".equals(action)) {
            onRefresh(false);
            return true;
        } else if ("operatorMembershipPayNotification".equals(action)) {
            Bundle data = intent.getBundleExtra("data");
            // The refresh with approval runs only when both telephone and customerId match this
            // customer. The notification is reported as handled either way.
            if (data != null
                    && user.telephone != null && user.telephone.equals(data.getString("telephone"))
                    && user.customerId != null && user.customerId.equals(data.getString("customerId"))) {
                onRefresh(true);
            }
            return true;
        } else if ("operatorApproveMembershipDepositNotification".equals(action)) {
            Bundle data = intent.getBundleExtra("data");
            // A deposit approval refreshes only for this customer. This branch does not return
            // true, so the result comes from the superclass.
            if (data != null && user.customerId != null && user.customerId.equals(data.getString("customerId"))) {
                onRefresh(false);
            }
        } else if ("operatorApproveMembershipFeePayNotification".equals(action)) {
            Bundle data = intent.getBundleExtra("data");
            // Approve and reject are handled the same way: a matching request id enables the fee
            // button again and refreshes the status.
            if (data != null && registerId != null && registerId.equals(data.getString("requestId"))) {
                membershipFeeBtn.setEnabled(true);
                onRefresh(false);
            }
        } else if ("operatorRejectMembershipFeePayNotification".equals(action)) {
            Bundle data = intent.getBundleExtra("data");
            if (data != null && registerId != null && registerId.equals(data.getString("requestId"))) {
                membershipFeeBtn.setEnabled(true);
                onRefresh(false);
            }
        }
        return super.handleNotification(action, intent);
    }
}
