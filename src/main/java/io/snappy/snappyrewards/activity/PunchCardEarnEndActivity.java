/*
 * Only sets its layout; the two constants give intent extra key names for a customer id and a
 * card.
 */
package io.snappy.snappyrewards.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import io.snappy.snappyrewards.R;

public class PunchCardEarnEndActivity extends AppCompatActivity {

	public final static String INTENT_CUSTOMER_ID = "customerId";

	public final static String INTENT_CARD = "card";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_punch_card_earn_end);
	}
}
