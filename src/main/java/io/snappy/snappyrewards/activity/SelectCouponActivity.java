/*
 * Lists the coupon definitions fetched from the server, keeping only those with manuallyControlled
 * set, and lets the user pick one. Each tap opens ChooseQuantityActivity for a result. The
 * returned coupon and quantity are then sent straight to the telephone in the RewardsFlowContext
 * this screen was launched with. If that telephone is empty, the flow hands off to
 * SendCouponEnterMobileActivity to ask for a number. Every network callback first checks
 * isDestroyed, so a reply that arrives after the screen is gone does nothing.
 */
package io.snappy.snappyrewards.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cz.msebera.android.httpclient.Header;

import io.snappy.common.util.ErrorREST;
import io.snappy.common.util.SnappyRequestCallback;
import io.snappy.snappyrewards.R;
import io.snappy.snappyrewards.model.CouponREST;
import io.snappy.snappyrewards.model.RewardsFlowContext;
import io.snappy.snappyrewards.service.SnappyRewardsRESTService;
import io.snappy.snappyrewards.util.CouponAdapter;

import java.util.ArrayList;
import java.util.List;

public class SelectCouponActivity extends RewardsBaseActivity {


    /**
     * Request code for the quantity screen; onActivityResult uses it to tell that screen's result
     * apart from results meant for the base class.
     */
    public static final int INTENT_REQUEST_QUANTITY = 100;

    /**
     * The flow context is stored under the key "flowContext", and sendCoupon reads it back from
     * the launching intent under that same key.
     */
    public static Intent getCreateIntent(Context context, RewardsFlowContext flowContext) {
        Intent intent = new Intent(context, SelectCouponActivity.class);
        intent.putExtra("flowContext", flowContext);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_coupon);

        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.SnappyDefaultThemeBackground));


        RecyclerView recyclerView = findViewById(R.id.coupon_container);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter reports taps by passing the clicked view to onCouponSelected, which reads
        // the coupon from the view's tag.
        CouponAdapter adapter = new CouponAdapter(this, false, this::onCouponSelected);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(this,LinearLayout.VERTICAL));

        SnappyRewardsRESTService.getCouponDefinitions(this, new SnappyRequestCallback<CouponREST[]>() {
            @Override
            public void onSuccess(CouponREST[] coupons, Header[] headers, int statusCode) {
                // The request can finish after the activity is destroyed; returning here avoids
                // hiding the loading indicator or updating the adapter of a dead screen.
                if (SelectCouponActivity.this.isDestroyed()) {
                    return;
                }
                hideLoading();

                // A null body leaves the adapter untouched. Otherwise only manually controlled
                // coupons are kept, in server order: for example, five definitions of which two
                // are manually controlled give a list of two.
                if (coupons != null) {
                    List<CouponREST> manualRedeemcoupons = new ArrayList<>();
                    for (CouponREST coupon : coupons) {
                        if (coupon.manuallyControlled) {
                            manualRedeemcoupons.add(coupon);
                        }
                    }
                    adapter.setData(manualRedeemcoupons);
                }
            }

            @Override
            public void onError(ErrorREST error) {
                if (SelectCouponActivity.this.isDestroyed()) {
                    return;
                }
                hideLoading();
                Toast.makeText(SelectCouponActivity.this,error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Taps on views without a CouponREST tag are ignored, so the quantity screen only opens for a
     * real coupon.
     */
    private void onCouponSelected(View view) {
        if (view == null) {
            return;
        }

        if (!(view.getTag() instanceof CouponREST)) {
            return;
        }

        Intent intent = new Intent(this,ChooseQuantityActivity.class);
        intent.putExtra("coupon",(CouponREST)view.getTag());
        startActivityForResult(intent,INTENT_REQUEST_QUANTITY);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == INTENT_REQUEST_QUANTITY) {
            // A cancelled quantity screen, or one returning no data, sends nothing. The quantity
            // falls back to 1 if the extra is missing.
            if (resultCode == RESULT_OK && data != null) {
                CouponREST coupon = data.getParcelableExtra("resultCoupon");
                int qty = data.getIntExtra("quantity",1);
                sendCoupon(coupon,qty);
            }
        } else {
            // Only results for other request codes reach the base class; a result for the quantity
            // request never does.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void sendCoupon(final CouponREST coupon, final int quantity) {

        final RewardsFlowContext rewardsFlowContext = getIntent().getParcelableExtra("flowContext");

        // A telephone already in the flow context means the coupon goes out at once; otherwise the
        // user must enter a number on the next screen.
        if (!TextUtils.isEmpty(rewardsFlowContext.telephone)) {

            showLoading();
            SnappyRewardsRESTService.sendCoupon(this, coupon.code, quantity, rewardsFlowContext.telephone, new SnappyRequestCallback<Void>() {
                @Override
                public void onSuccess(Void response, Header[] headers, int statusCode) {
                    if (SelectCouponActivity.this.isDestroyed()) {
                        return;
                    }
                    hideLoading();


                    // The coupon name is written into the flow context before it is handed to
                    // onExitToMain, along with a success message that names the telephone.
                    rewardsFlowContext.couponName = coupon.name;

                    onExitToMain(rewardsFlowContext,null,false,false,null,getString(R.string.coupon_sent_success, rewardsFlowContext.telephone),true);
                }

                @Override
                public void onError(ErrorREST error) {
                    if (SelectCouponActivity.this.isDestroyed()) {
                        return;
                    }
                    hideLoading();
                    Toast.makeText(SelectCouponActivity.this,error.getMessage(), Toast.LENGTH_LONG).show();
                }
            });



        } else {
            // The code, name, quantity and the same flow context travel on, so the next screen can
            // send the identical coupon once a number is entered.
            startActivity(SendCouponEnterMobileActivity.getCreateIntent(this,coupon.code,coupon.name,quantity,(RewardsFlowContext)getIntent().getParcelableExtra("flowContext")));

        }
    }
}
