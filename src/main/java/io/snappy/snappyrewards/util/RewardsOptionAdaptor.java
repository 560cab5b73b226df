/*
 * Lists reward items in a RecyclerView in the order given, with no filtering or sorting. The
 * user's point balance and the click listener are fixed at construction. Both are passed to every
 * RewardsOptionVH the adapter creates, and the holder uses the balance to decide whether an item
 * can be redeemed.
 */
package io.snappy.snappyrewards.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.snappy.common.model.RewardsItem;
import io.snappy.snappyrewards.R;

import java.util.ArrayList;
import java.util.List;

public class RewardsOptionAdaptor extends RecyclerView.Adapter<RewardsOptionVH> {
    private List<RewardsItem> options = new ArrayList<>();
    private Context context;
    /**
     * There is no setter, and each holder copies this value when it is created, so showing a new
     * balance takes a new adapter.
     */
    private long points;
    private View.OnClickListener itemClickListener;

    public RewardsOptionAdaptor(Context context, long points, View.OnClickListener itemClickListener){
        this.context = context;
        this.points = points;
        this.itemClickListener = itemClickListener;
    }

    @NonNull
    @Override
    public RewardsOptionVH onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View snappyView = inflater.inflate(R.layout.view_reward_item, viewGroup, false);
        return new RewardsOptionVH(context, snappyView, points, itemClickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull RewardsOptionVH rewardsOptionVH, int i) {
        rewardsOptionVH.setData(options.get(i));
    }

    @Override
    public int getItemCount() {
        return options.size();
    }

    /**
     * Replaces the list with dataSet's contents, and a null dataSet empties it.
     */
    public void setData(List<RewardsItem> dataSet){
        options.clear();
        if (dataSet != null){
            options.addAll(dataSet);
        }
        notifyDataSetChanged();
    }
}
