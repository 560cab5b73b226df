/*
 * Shows a five-column grid of numbered punch units and lets the user pick how many are punched,
 * with a more button for counts beyond the grid. The grid's adapter draws units 1 to visibleAmount
 * and fills those up to the selected amount. Tapping a unit goes through onItemClick to setAmount,
 * which updates the adapter, refreshes the grid, restyles the more button and notifies the
 * PunchCardListener. The more button itself only forwards to the listener's onMore.
 */
package io.snappy.snappyrewards.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.snappy.common.view.ExpandableHeightGridView;
import io.snappy.snappyrewards.R;

public class PunchCardView extends LinearLayout implements AdapterView.OnItemClickListener {

    private PunchCardViewAdapter adapter;
    ExpandableHeightGridView    amountContainer;
    Button                      moreBtn;
    PunchCardListener           listener;
    /**
     * Punched count, where 0 means none. setAmount accepts any value, including values above
     * visibleAmount that only the more button displays.
     */
    int                         amount = 0;
    /**
     * Number of units in the grid; it is also the threshold above which the more button switches
     * to its selected style.
     */
    int                         visibleAmount = 10;

    public PunchCardView(Context context) {
        super(context);
        init(context);
    }

    public PunchCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PunchCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Changes only the grid size. The more button keeps the style setAmount last gave it, computed
     * against the previous visibleAmount.
     */
    public void setVisibleAmount(int amount){
        visibleAmount = amount;
        adapter.setCount(amount);
    }

    private void init(Context context){

        inflate(context, R.layout.view_punch_card, this);
        setOrientation(VERTICAL);

        moreBtn = findViewById(R.id.amount_more);
        moreBtn.setVisibility(VISIBLE);
        moreBtn.setOnClickListener((v) -> onMore());

        amountContainer = findViewById(R.id.amount_container);
        amountContainer.setNumColumns(5);
        this.adapter = new PunchCardViewAdapter(context, visibleAmount);
        amountContainer.setAdapter(adapter);
        amountContainer.setOnItemClickListener(this);
    }

    public int getAmount() {
        return amount;
    }

    private void onMore(){
        if(listener != null) listener.onMore();
    }

    public void setAmount(int amount) {
        this.amount = amount;

        adapter.setSelected(amount);
        adapter.notifyDataSetChanged();
        amountContainer.invalidateViews();
        amountContainer.forceLayout();

        // With visibleAmount 10, an amount of 12 selects the more button and shows the formatted
        // count in white, while the grid shows no filled units. Amounts from 0 to 10 restore the
        // plain label.
        if(this.amount > visibleAmount) {
            moreBtn.setSelected(true);
            moreBtn.setText(getContext().getString(R.string.punch_card_more, this.amount));
            moreBtn.setTextColor(getContext().getResources().getColor(android.R.color.white));
        }
        else {
            moreBtn.setSelected(false);
            moreBtn.setText(R.string.more);
            moreBtn.setTextColor(getContext().getResources().getColor(R.color.rewards_primary_label_color));
        }

        // Runs on every setAmount call, including calls from outside, not just taps.
        if(listener != null) listener.onValueChanged(this);
    }

    public void setValueChangedListener(PunchCardListener listener) {
        this.listener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> a, View view, int position, long rowId) {

        // Grid positions start at 0 and unit labels at 1. Tapping the unit equal to the current
        // amount clears it to 0, so with amount 3 a tap on position 2 gives 0 and a tap on
        // position 4 gives 5.
        int thisPosition = position + 1;
        if(thisPosition == getAmount()) setAmount(0);
        else setAmount(thisPosition);
    }

    private static class PunchCardViewAdapter extends BaseAdapter {

        Context context;
        int count;
        int selected = 0;

        PunchCardViewAdapter(Context context, int count) {
            this.count = count;
            this.context = context;
        }

        void setCount(int count){
            this.count  = count;
            notifyDataSetChanged();
        }

        void setSelected(int selected){
            this.selected = selected;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            // All rows share id 0; onItemClick works from the position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if(convertView == null)
                convertView = LayoutInflater.from(context).inflate(R.layout.view_punch_card_unit, parent, false);

            convertView.setTag(position + 1);
            TextView unit = convertView.findViewById(R.id.unit_tv);

            unit.setText(Integer.toString(position + 1));
            unit.setTextColor(parent.getContext().getResources().getColor(R.color.SnappyDefaultThemeTextColor));
            // A unit is filled when its 1-based number is at most selected, and only while
            // selected fits the grid. Count 10 with selected 3 fills units 1 to 3; selected 12
            // fills none.
            if(position < selected && selected <= count)
                unit.setBackgroundResource(R.drawable.rating_circle_filled);
            else
                unit.setBackgroundResource(R.drawable.rating_circle_empty);

            // Layout params are reset on each bind so the unit spans the grid cell's width and
            // wraps its height.
            convertView.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT));

            return convertView;
        }
    }

    public interface PunchCardListener {
        void onValueChanged(PunchCardView view);
        void onMore();
    }
}
