/*
 * Feeds coupon rows to a RecyclerView. setData copies the incoming coupons into the adapter's own
 * list, optionally drops hidden ones, sorts them and tells the view to redraw. Each row is a
 * view_coupon_item layout wrapped in a CouponVH, which gets the same eligibility flag and click
 * listener the adapter was built with. Binding hands the coupon at the row's position to that
 * holder.
 */
package io.snappy.snappyrewards.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.snappy.snappyrewards.R;
import io.snappy.snappyrewards.model.CouponREST;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CouponAdapter extends RecyclerView.Adapter<CouponVH> {
    private List<CouponREST> options = new ArrayList<>();
    private Context context;
    private boolean eligibleOnly;
    private View.OnClickListener itemClickListener;

    public CouponAdapter(Context context, boolean eligibleOnly, View.OnClickListener itemClickListener){
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.eligibleOnly = eligibleOnly;
    }

    @NonNull
    @Override
    public CouponVH onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View snappyView = inflater.inflate(R.layout.view_coupon_item, viewGroup, false);
        return new CouponVH(context, snappyView, eligibleOnly, itemClickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull CouponVH couponVH, int i) {
        couponVH.setData(options.get(i));
    }

    @Override
    public int getItemCount() {
        return options.size();
    }

    /**
     * Rebuilds the list from scratch, and a null dataSet leaves it empty. With eligibleOnly false
     * every coupon is kept; with it true only coupons whose shouldShow() is true are kept, so [a
     * (shown), b (hidden)] becomes [a]. The order then follows CouponREST's own comparison.
     */
    public void setData(List<CouponREST> dataSet){
        options.clear();
        if (dataSet != null){
            for(CouponREST item:dataSet){
                if (!eligibleOnly || item.shouldShow()) {
                    options.add(item);
                }
            }
        }
        Collections.sort(options);
        notifyDataSetChanged();
    }
}
