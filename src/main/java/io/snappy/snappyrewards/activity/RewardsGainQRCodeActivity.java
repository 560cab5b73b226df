/*
 * Shows a QR code that encodes a fixed host prefix joined to the URL path passed in the launching
 * intent, then waits for the scan to be confirmed. The screen leaves through onExitToMain in two
 * cases: when the Done button is tapped, or when a "rewardsGainQRCodeScan" notification arrives
 * whose transaction ID matches the one passed in. getNotificationList registers that notification
 * name alongside the inherited ones, and handleNotification consumes it.
 */
package io.snappy.snappyrewards.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import io.snappy.common.util.UIUtils;
import io.snappy.snappyrewards.R;

import java.util.List;

import net.glxn.qrgen.android.QRCode;

public class RewardsGainQRCodeActivity extends RewardsBaseActivity {

  public static String INTENT_QR_CODE_URL = "qrCodeURL";
  public static String INTENT_TRANSACTION_ID = "transactionID";

  /**
   * Transaction ID from the launching intent, compared with the ID carried by each scan
   * notification.
   */
  private String transactionId = "";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_rewards_gain_qrcode);

    getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.SnappyDefaultThemeBackground));

    // The extra is appended straight after the host prefix, so it supplies everything after the
    // host, including any leading slash.
    String qrCodeUrl = "https://app.example" + getIntent().getStringExtra(INTENT_QR_CODE_URL);
    transactionId = getIntent().getStringExtra(INTENT_TRANSACTION_ID);

    TextView title = findViewById(R.id.title_label);
    title.setTextColor(getResources().getColor(R.color.rewards_primary_label_color));

    ImageView qrView = findViewById(R.id.qrcode_image);
    qrView.setImageBitmap(QRCode.from(qrCodeUrl).bitmap());

    Button done = findViewById(R.id.qrcode_done);
    done.setBackground(UIUtils.getButtonBackground(getResources().getColor(R.color.rewards_button_backgroundStart), getResources().getColor(R.color.rewards_button_backgroundEnd), getResources().getColor(R.color.SnappyDefaultThemeLightGray)));
    done.setOnClickListener(view -> onDone());
  }

  private void onDone() {
    onExitToMain();
  }

  @Override
  public List<String> getNotificationList() {
    List<String> ret = super.getNotificationList();
    ret.add("rewardsGainQRCodeScan");
    return ret;
  }

  /**
   * A scan notification for another transaction is still reported as handled (true) but leaves the
   * screen open; any other name goes to the base class.
   */
  @Override
  public boolean handleNotification(String name, Intent intent) {
    if ("rewardsGainQRCodeScan".equals(name)) {
      Bundle data = intent.getBundleExtra("data");
      String scannedTransactionId = data.getString("transactionId");
      if (transactionId.equals(scannedTransactionId)) {
        onDone();
      }
      return true;
    }
    else
      return super.handleNotification(name, intent);
  }
}
