/*
 * Shows the store's point-rewards items as a three-column grid, with a Done button that closes the
 * screen. The grid is built in code: one horizontal LinearLayout per row is added to the vertical
 * container, and each row holds three equal-weight cells. Cells past the end of the list become
 * zero-height blank views, so every column keeps the same width. Items come from the inherited
 * store and are drawn with the application's store locale.
 */
package io.snappy.snappyrewards.activity;

import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import io.snappy.common.model.RewardsItem;
import io.snappy.snappyrewards.R;
import io.snappy.snappyrewards.RewardsApplication;
import io.snappy.snappyrewards.view.RedeemItemView;

import java.util.List;
import java.util.Locale;

public class RewardsOptionDetailActivity extends RewardsBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isFullScreen = false;
        setContentView(R.layout.activity_rewards_option_detail);

        Button done = findViewById(R.id.rewards_option_done);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        LinearLayout container = findViewById(R.id.rewards_option_container);
        Application app = getApplication();
        // The cast requires the running Application to be a RewardsApplication; any other type
        // throws ClassCastException here.
        Locale storeLocale = ((RewardsApplication)app).getStoreLocale();

        List<RewardsItem> options = store.getStorePointRewards();

        final int cols = 3;
        // The cast to double avoids integer division, so a partial last row still counts. For
        // example, 7 items give ceil(2.33) = 3 rows, and 0 items give 0 rows, leaving the
        // container empty.
        int rows = (int) Math.ceil(options.size() / ((double)cols));
        int colSpacing = getResources().getDimensionPixelSize(R.dimen.rewards_item_detail_col_spacing);
        int rowSpacing = getResources().getDimensionPixelSize(R.dimen.rewards_item_detail_row_spacing);

        for (int y = 0; y < rows; ++y) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup
                    .LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Only rows after the first get a top margin, so spacing appears between rows and not
            // above the grid.
            if (y != 0) {
                ((LinearLayout.LayoutParams)lp).setMargins(0, rowSpacing, 0, 0);
            }
            container.addView(row, lp);

            for (int x = 0; x < cols; ++x) {
                View child;
                LinearLayout.LayoutParams childLp = new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // The index is row-major. Row 2, column 1 maps to index 7.
                int index = y * cols + x;
                if (index < options.size()) {
                    RewardsItem item = options.get(index);

                    RedeemItemView rView = new RedeemItemView(this);
                    rView.setRewardsItem(item, storeLocale);
                    child = rView;
                } else {
                    // empty filler keeps the last row's columns aligned
                    child = new View(this);
                    childLp.height = 0;
                }

                if (x != 0) {
                    childLp.setMargins(colSpacing, 0, 0, 0);
                }
                // A zero width with weight 1 makes the three cells share the row width equally
                // after the column margins are taken out.
                childLp.weight = 1.0f;
                row.addView(child, childLp);
            }
        }
    }
}
