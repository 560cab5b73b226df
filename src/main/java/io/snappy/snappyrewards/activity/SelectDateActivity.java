/*
 * Shows a DatePicker seeded from intent extras and returns the chosen day, month and year as an
 * activity result. OK returns RESULT_OK with those values and the caller's code. Cancel finishes
 * without setting a result, so the caller receives Android's default RESULT_CANCELED.
 */
package io.snappy.snappyrewards.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.DatePicker;

import io.snappy.common.util.DatePickerUtil;
import io.snappy.snappyrewards.R;

public class SelectDateActivity extends RewardsBaseActivity implements DatePicker.OnDateChangedListener {

    public static final String INTENT_CODE = "code";
    public static final String INTENT_DAY = "day";
    public static final String INTENT_MONTH = "month";
    public static final String INTENT_YEAR = "year";

    String code;
    DatePicker picker;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_date);

        // Missing extras default to day 1, month 1, year 1980. The month goes straight into
        // DatePicker.init and comes back from getMonth, so it stays in the picker's own numbering.
        int day = getIntent().getIntExtra(INTENT_DAY,1);
        int month = getIntent().getIntExtra(INTENT_MONTH, 1);
        int year = getIntent().getIntExtra(INTENT_YEAR,1980);
        code = getIntent().getStringExtra(INTENT_CODE);

        picker = findViewById(R.id.date_picker);
        picker.init(year,month,day,this);

        DatePickerUtil.setFont(picker, getResources().getDimensionPixelSize(R.dimen.rewards_medium_font));

        final Button button = findViewById(R.id.ok_button);
        final Button cancelButton = findViewById(R.id.cancel_button);

        button.setOnClickListener(view -> {
            final Intent data = new Intent();

            data.putExtra(INTENT_DAY, picker.getDayOfMonth());
            data.putExtra(INTENT_MONTH, picker.getMonth());
            data.putExtra(INTENT_YEAR, picker.getYear());
            // The code is echoed back unchanged, so a caller that opens this screen for several
            // fields can tell which one the result belongs to.
            data.putExtra(INTENT_CODE, code);

            setResult(RESULT_OK, data);
            finish();
        });

        // Cancel sets no result data.
        cancelButton.setOnClickListener(view -> finish());
    }

    @Override
    public void onDateChanged(DatePicker datePicker, int i, int i1, int i2) {

    }
}
