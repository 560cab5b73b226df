/*
 * Displays a web page in a WebView with JavaScript enabled, using the URL from the "webUrl" extra
 * or the terms-of-use page when no URL is given, and shows an up arrow that closes the screen.
 */
package io.snappy.snappyrewards.activity;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import io.snappy.snappyrewards.R;

public class RewardsLegalActivity extends AppCompatActivity {

  public static final String INTENT_URL = "webUrl";
  public static final String LEARN_MORE_URL = "https://app.example/#/faq";
  public static final String TERMS_URL = "https://app.example/termsofuse.html";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_rewards_legal);

    WebView webView = findViewById(R.id.legal_web_view);
    webView.getSettings().setJavaScriptEnabled(true);

    String url = getIntent().getStringExtra(INTENT_URL);
    if (url == null)
      url = TERMS_URL;
    webView.loadUrl(url);

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
  }

  /**
   * Finishing returns to whichever screen launched this one, rather than navigating to a declared
   * parent.
   */
  @Override
  public boolean onSupportNavigateUp() {
    finish();
    return true;
  }
}
