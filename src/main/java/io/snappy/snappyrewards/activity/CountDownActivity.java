/*
 * Shows a ten-second countdown and tells the activity that started it whether the user touched the
 * screen before time ran out. onCreate starts the timer, and each tick updates the remaining
 * seconds on screen. When the timer finishes, the screen closes with RESULT_OK. Any user
 * interaction closes it at once with RESULT_CANCELED.
 */
package io.snappy.snappyrewards.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import io.snappy.common.util.SnappySingleton;
import io.snappy.common.util.UIUtils;
import io.snappy.snappyrewards.R;
import io.snappy.snappyrewards.util.RewardsContextWrapper;

public class CountDownActivity extends AppCompatActivity {

    TextView countDownText;
    CountDownTimer countDownTimer;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped with the language code held by SnappySingleton, so this
        // screen's resources resolve in that language.
        super.attachBaseContext(RewardsContextWrapper.wrap(newBase, SnappySingleton.getLanguageCode()));
    }

    // keep the base context's configuration (e.g. the wrapped locale) and only take over the uiMode
    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        if (overrideConfiguration != null) {
            // uiMode is read first because setTo overwrites every field of the override, and then
            // uiMode is put back.
            int uiMode = overrideConfiguration.uiMode;
            overrideConfiguration.setTo(getBaseContext().getResources().getConfiguration());
            overrideConfiguration.uiMode = uiMode;
        }
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_count_down);
        UIUtils.setImmersiveMode(this);

        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        countDownText = (TextView) findViewById(R.id.count_down_time);
        TextView countDownMessage = (TextView) findViewById(R.id.count_down_message);
        countDownMessage.setText(R.string.count_down_message);
        // The timer runs 10000 ms in total and ticks every 1000 ms. The shown number is the
        // remaining milliseconds divided by 1000 with integer division, so 9500 ms left shows as
        // 9.
        countDownTimer = new CountDownTimer(10000, 1000) {

            public void onTick(long millisUntilFinished) {
                countDownText.setText(String.valueOf(millisUntilFinished / 1000));
            }

            public void onFinish() {
                finishActivity(false);
            }
        }.start();
    }

    @Override
    public void onUserInteraction() {
        // A touch, key or trackball event ends the screen straight away. The caller reads the
        // resulting RESULT_CANCELED as the customer still being present.
        finishActivity(true);
    }

    void finishActivity(boolean userInteraction) {
        // RESULT_CANCELED means the user interacted, and RESULT_OK means the countdown expired
        // with no interaction.
        setResult(userInteraction ? RESULT_CANCELED : RESULT_OK);
        finish();
    }
}
