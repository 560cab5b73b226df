/*
 * Shows the store operator a pull-to-refresh list of customers who are checked in or waiting with
 * a request. The list is fetched from the server when the screen resumes, when it is pulled, and
 * when onCustomerCheckIn fires. Tapping a row sends a check-in to the customer detail screen and
 * any other request type to the purchase-request screen, passing the list size as the check-in
 * count. A settings popup opens the settings screen, the send-coupon, membership-pay and gift-card
 * flows, or logs out. A customer passed in a new intent is held in openUser until a successful
 * refresh finds the same id in the list, and then its detail screen opens.
 */
package io.snappy.snappyrewards.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cz.msebera.android.httpclient.Header;

import io.snappy.common.service.LoginService;
import io.snappy.common.service.ServerException;
import io.snappy.common.service.UICallBack;
import io.snappy.common.util.ErrorREST;
import io.snappy.common.util.ImageLoader;
import io.snappy.common.util.SnappyRequestCallback;
import io.snappy.common.util.Utils;
import io.snappy.common.view.CircleImageView;
import io.snappy.snappyrewards.R;
import io.snappy.snappyrewards.RewardsApplication;
import io.snappy.snappyrewards.model.StoreCheckedInUser;
import io.snappy.snappyrewards.service.SnappyRewardsRESTService;
import io.snappy.snappyrewards.util.RewardsFlowUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class OperatorMainActivity extends OperatorBaseActivity {
    /**
     * The value matches the "toastMessage" literal that onCreate and onNewIntent read.
     */
    public static final String INTENT_TOAST_MESSAGE = "toastMessage";
    public static final String INTENT_OPEN_USER = "openUser";
    RecyclerView customerList;
    SwipeRefreshLayout refreshLayout;
    CustomerListAdapter adapter;
    /**
     * Customer asked for through INTENT_OPEN_USER; it stays pending until a refresh confirms the
     * id, and openCustomerDetail clears it.
     */
    StoreCheckedInUser openUser;
    /**
     * The body is empty and super is not called, so pressing back does not finish this screen.
     */
    @Override
    public void onBackPressed() {
        //do nothing
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operator_main);
        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.SnappyDefaultThemeBackground));
        refreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_refresh);
        // A pull passes true, so only the SwipeRefreshLayout spinner shows and the full loading
        // overlay is skipped.
        refreshLayout.setOnRefreshListener(() -> onRefresh(true));
        ((TextView) findViewById(R.id.checked_in_title)).setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));
        customerList = (RecyclerView) findViewById(R.id.customer_list);
        customerList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        adapter = new CustomerListAdapter();
        customerList.setAdapter(adapter);
        DividerItemDecoration itemDecorator = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        customerList.addItemDecoration(itemDecorator);
        View setting = findViewById(R.id.setting);
        setting.setOnClickListener((v) -> {
            popupSettingDialog(setting);
        });
        // Topic registration runs only when the Play Services check passes; otherwise a long toast
        // reports the subscription error and setup carries on.
        if (Utils.checkPlayServices(this)) {
            ((RewardsApplication) getApplication()).registerTopics();
        } else {
            Toast
                    .makeText(getApplicationContext(),
                            getString(R.string.gcm_subscribe_error),
                            Toast.LENGTH_LONG).show();
        }
        String message = getIntent().getStringExtra("toastMessage");
        if (message != null) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();;
        }
    }

    /**
     * A check-in signal refreshes with the loading overlay shown.
     */
    @Override
    protected void onCustomerCheckIn() {
        onRefresh(false);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String message = intent.getStringExtra("toastMessage");
        if (message != null) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
        // Only a non-null customer replaces openUser, so an intent without one keeps any earlier
        // pending customer. Nothing is fetched here; the onResume that follows a new intent does
        // the refresh that may open it.
        StoreCheckedInUser user = intent.getParcelableExtra(INTENT_OPEN_USER);
        if (user != null) {
            openUser = user;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        onRefresh(false);
    }

    /**
     * Both callbacks hide the overlay and stop the pull spinner, so either result leaves the same
     * loading state whichever way the refresh started.
     */
    private void onRefresh(boolean fromPull) {
        if (!fromPull) {
            showLoading();
        }
        SnappyRewardsRESTService.getCheckedInCustomers(this, new SnappyRequestCallback<StoreCheckedInUser[]>() {
            @Override
            public void onSuccess(StoreCheckedInUser[] response, Header[] headers, int statusCode) {
                // Responses that arrive while isInitialized is false are dropped, and the list and
                // loaders are left untouched.
                if (!isInitialized) {
                    return;
                }
                hideLoading();
                refreshLayout.setRefreshing(false);
                // A null response clears the list.
                adapter.setData(response);
                // The loop scans the whole array with no break, so a match anywhere counts. For
                // example, openUser.id "a" against ids ["b","a"] opens the detail screen with
                // openUser itself, the intent's copy, not the list's entry. TextUtils.equals also
                // treats two null ids as equal.
                if (openUser != null && response != null) {
                    boolean match = false;
                    for (StoreCheckedInUser user: response) {
                        if (TextUtils.equals(user.id, openUser.id)) {
                            match = true;
                        }
                    }
                    if (match) {
                        openCustomerDetail(openUser);
                    }
                }
            }

            @Override
            public void onError(ErrorREST error) {
                if (!isInitialized) {
                    return;
                }
                // On error the previous list stays on screen.
                hideLoading();
                refreshLayout.setRefreshing(false);
            }
        });
    }
    @Override
    protected void popupSettingDialog(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        popup.getMenuInflater().inflate(R.menu.rewards_setting_menu, popup.getMenu());
        popup.setOnMenuItemClickListener((item) -> {
            // Returning true below marks every click as handled, including ids that no case
            // matches.
            switch (item.getItemId()) {
                case R.id.setting: {
                    Intent intent = new Intent(OperatorMainActivity.this, RewardsSettingsActivity.class);
                    startActivity(intent);
                    break;
                }
                case R.id.send_coupon: {
                    RewardsFlowUtil.startSendCouponFlowWithTelephone(this, null, true);
                    break;
                }
                case R.id.membership_pay: {
                    RewardsFlowUtil.startMembershipPayFlowWithTelephone(this, null, null, true);
                    break;
                }
                case R.id.purchase_gift_card:{
                    RewardsFlowUtil.startOperatorGiftCardFlow(this);
                    break;
                }
                case R.id.logout:{
                    // logout is the last case, so control leaves the switch after the call without
                    // a break.
                    LoginService.logout(this, new UICallBack<Boolean>() {
                        @Override
                        public void onPreExecute() {
                        }

                        @Override
                        public void onPostExecute(Boolean result) {
                            // Login data is cleared, the app is notified and topics are
                            // unregistered before the login screen starts. NEW_TASK with
                            // CLEAR_TASK empties the current task, so this screen is not left
                            // behind it.
                            LoginService.clearLoginInfo(OperatorMainActivity.this);
                            ((RewardsApplication)getApplication()).onLogout();
                            Intent loginIntent = new Intent(OperatorMainActivity.this, RewardsLoginActivity.class);
                            loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            ((RewardsApplication) getApplication()).unregisterTopics();
                            startActivity(loginIntent);
                        }

                        @Override
                        public void onPostError(ServerException exception) {
                            // On failure only a toast shows and the operator stays on this screen.
                            Toast.makeText(OperatorMainActivity.this, exception.getErrorMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
            return true;
        });
        // The menu is inflated on every open, so store setting changes take effect the next time
        // the popup opens.
        Menu menu =popup.getMenu();
        MenuItem membership_deposit_menu = menu.findItem(R.id.membership_pay);
        if (store.settings.rwSettings.disableDeposit) {
            membership_deposit_menu.setVisible(false);
        }
        MenuItem purchase_gift_card_menu = menu.findItem(R.id.purchase_gift_card);
        if (store.settings.rwSettings.disableGiftcard) {
            purchase_gift_card_menu.setVisible(false);
        }
        popup.show();
    }

    private void onItemClicked(StoreCheckedInUser item) {
        // The holder's data is null until it is first bound, so a click before binding is ignored
        // here.
        if (item == null) {
            return;
        }
        if (item.type == StoreCheckedInUser.TYPE.CHECK_IN) {
            openCustomerDetail(item);
        } else {
            Intent intent = new Intent(this, OperatorCustomerPurchaseRequestActivity.class);
            intent.putExtra("customer", item);
            // The count is the total number of rows, including this customer.
            intent.putExtra("checkInCount", adapter.getItemCount());
            startActivity(intent);
        }
    }

    private void openCustomerDetail(StoreCheckedInUser item) {
        // openUser is cleared before launching, so the refresh that runs on returning to this
        // screen does not open the same customer again.
        this.openUser = null;
        Intent intent = new Intent(this, OperatorCustomerDetailActivity.class);
        intent.putExtra("customer", item);
        intent.putExtra("checkInCount", adapter.getItemCount());
        startActivity(intent);
    }

    class CustomerListAdapter extends RecyclerView.Adapter<CustomerListVH> {
        /**
         * The adapter owns its own list; setData copies the array's elements into it.
         */
        List<StoreCheckedInUser> data = new ArrayList<>();
        public void setData(StoreCheckedInUser[] users) {
            data.clear();
            if (users != null) {
                Collections.addAll(data, users);
            }
            // Every row is redrawn; there is no per-item diffing.
            notifyDataSetChanged();
        }
        @Override
        public CustomerListVH onCreateViewHolder(ViewGroup viewGroup, int i) {
            // attachToRoot is false because RecyclerView attaches the row itself.
            View v = getLayoutInflater().inflate(R.layout.customer_list_item, viewGroup, false);
            return new CustomerListVH(v);
        }

        @Override
        public void onBindViewHolder(CustomerListVH customerListVH, int i) {
            customerListVH.setData(data.get(i));
        }

        @Override
        public int getItemCount() {
            return data.size();
        }
    }
    class CustomerListVH extends RecyclerView.ViewHolder {
        CircleImageView imageView;
        TextView name;
        TextView type;
        TextView checkInTime;
        /**
         * The click listener reads this field when the row is clicked, so a recycled holder opens
         * whichever customer is bound to it at that moment.
         */
        StoreCheckedInUser data;
        CustomerListVH(View v) {
            super(v);
            imageView = (CircleImageView)v.findViewById(R.id.profile_pic);
            name = (TextView)v.findViewById(R.id.name);
            type = (TextView)v.findViewById(R.id.check_in_type);
            checkInTime = (TextView)v.findViewById(R.id.check_in_time);
            name.setTextColor(getResources().getColor(R.color.rewards_primary_label_color));
            type.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));
            checkInTime.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));
            v.setOnClickListener((l) ->OperatorMainActivity.this.onItemClicked(data));
        }
        void setData(StoreCheckedInUser data) {
            this.data = data;
            // An empty picture URL goes straight to the placeholder; otherwise the loader gets the
            // same placeholder to use.
            if (!TextUtils.isEmpty(data.profilePic)) {
                ImageLoader.loadImageBitMap(OperatorMainActivity.this, imageView, data.profilePic, R.drawable.user_blank);
            } else {
                imageView.setImageResource(R.drawable.user_blank);
            }
            if (!TextUtils.isEmpty(data.getName())) {
                name.setText(data.getName());
            } else {
                // With no name, the phone number is shown, formatted for the store's locale.
                name.setText(Utils.formatPhoneNumber(data.telephone, Utils.getLocaleFromString(store.getLocale())));
            }
            // Only DEPOSIT, GIFT_CARD and PAY_FEE get a label. Every other type, CHECK_IN
            // included, uses GONE so the label takes no space.
            if (data.type == StoreCheckedInUser.TYPE.DEPOSIT) {
                type.setVisibility(View.VISIBLE);
                type.setText(getString(R.string.deposit_request));
            } else if (data.type == StoreCheckedInUser.TYPE.GIFT_CARD) {
                type.setVisibility(View.VISIBLE);
                type.setText(getString(R.string.giftcard_request));
            } else if (data.type == StoreCheckedInUser.TYPE.PAY_FEE) {
                type.setVisibility(View.VISIBLE);
                type.setText(getString(R.string.membership_register_request));
            } else {
                type.setVisibility(View.GONE);
            }
            if (data.createTime != null) {
                // Date(long) reads createTime as epoch milliseconds.
                checkInTime.setText(Utils.getTimeString(new Date(data.createTime), OperatorMainActivity.this));
            } else {
                // A null time sets empty text, so a recycled row does not keep an earlier
                // customer's time.
                checkInTime.setText("");
            }
        }
    }
}
