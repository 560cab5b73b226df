/*
 * Lets the user choose how many punches to earn on each punch card, then hands the chosen amounts
 * to the next step of the rewards flow. Definitions come from the application; they are fetched
 * over REST when not yet held and fill a PunchCardAdaptor that shows no earned counts. A row's
 * amount changes by opening EnterNumberActivity through onMore and writing the returned number
 * back in onActivityResult. onNext then collects every row with a positive amount.
 */
package io.snappy.snappyrewards.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import cz.msebera.android.httpclient.Header;

import io.snappy.common.util.ErrorREST;
import io.snappy.common.util.SnappyRequestCallback;
import io.snappy.common.util.UIUtils;
import io.snappy.snappyrewards.R;
import io.snappy.snappyrewards.RewardsApplication;
import io.snappy.snappyrewards.model.PunchCardDefinitionREST;
import io.snappy.snappyrewards.model.RewardsFlowContext;
import io.snappy.snappyrewards.util.RewardsFlowUtil;
import io.snappy.snappyrewards.util.RewardsUtil;

import java.util.LinkedHashMap;
import java.util.List;

public class PunchCardEarnActivity extends RewardsBaseActivity implements PunchCardVH.PunchCardVHListener {

	RewardsFlowContext flowContext;

	PunchCardAdaptor adaptor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without a flow context the screen stops before any layout is set; every later step
		// passes this context on.
		flowContext = getIntent().getParcelableExtra("flowContext");

		if (flowContext == null) {
			RewardsUtil.handleCriticalError(this);
			return;
		}

		setContentView(R.layout.activity_punch_card_earn);

		getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.SnappyDefaultThemeBackground));

		// Punch Card Definition come from RewardApplication
		RewardsApplication app = (RewardsApplication) getApplication();

		TextView theTitleText = findViewById(R.id.punch_card_instruction);

		theTitleText.setTextColor(getResources().getColor(R.color.rewards_primary_label_color));

		RecyclerView recyclerView = findViewById(R.id.punch_card_container);
		recyclerView.setLayoutManager(new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false));

		adaptor = new PunchCardAdaptor(this,this,false);
		recyclerView.setAdapter(adaptor);

		// A null list from the application means the definitions are not held yet, so they are
		// requested and the list is filled in the callback; otherwise the list is filled at once.
		if (app.getPunchCardDefinitions() == null) {

			showLoading();

			app.getPunchCardDefinitions(this, new SnappyRequestCallback<List<PunchCardDefinitionREST>>() {
				@Override
				public void onSuccess(List<PunchCardDefinitionREST> response, Header[] headers, int statusCode) {

					if (!isInitialized) {
						return;
					}

					hideLoading();

					initView(response);
				}

				@Override
				public void onError(ErrorREST error) {

					if (!isInitialized) {
						return;
					}

					hideLoading();

					// On failure the list stays empty, so onNext can only show the empty-selection
					// message.
					Toast.makeText(PunchCardEarnActivity.this,error.getMessage(),Toast.LENGTH_LONG).show();
				}
			});
		} else {
			initView(app.getPunchCardDefinitions());
		}

		Button nextButton = findViewById(R.id.next_btn);

		nextButton.setBackground(
				UIUtils.getButtonBackground(
						getResources().getColor(R.color.rewards_button_backgroundStart),
						getResources().getColor(R.color.rewards_button_backgroundEnd),
						getResources().getColor(R.color.SnappyDefaultThemeLightGray))
		);

		nextButton.setOnClickListener((v) -> {

			onNext();

		});
	}

	private void onNext() {

		// A LinkedHashMap keeps the rows in list order, keyed by definition object; rows with zero
		// or negative amounts are left out.
		LinkedHashMap<PunchCardDefinitionREST,Integer> cardList = new LinkedHashMap<>();

		for (PunchCard card : adaptor.data) {
			if (card.amount > 0) {
				cardList.put(card.def,card.amount);
			}
		}

		// With nothing selected, the snackbar stays until it is dismissed and the flow does not
		// advance.
		if (cardList.isEmpty()) {
			Snackbar snackbar = Snackbar
					.make(findViewById(R.id.snappy_view_root), R.string.error_earn_punch_card, Snackbar.LENGTH_INDEFINITE)
					.setAction(R.string.dismiss, (view) -> {
					});

			snackbar.show();
		} else {

			RewardsFlowUtil.startPunchCardMobileActivity(this, cardList, flowContext);

		}
	}

	private void initView(List<PunchCardDefinitionREST> defList) {
		// No earned cards are passed, so every row starts again with amount 0.
		adaptor.setData(defList, null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Result of the number entry screen started in onMore.
		if (requestCode == RewardsUtil.INTENT_REQUEST_CODE_PUNCHCARD_MORE) {

			if (resultCode == Activity.RESULT_OK) {

				// A missing result number gives -1; it is stored in the row but skipped by onNext,
				// which only sends positive amounts.
				int amount = data.getIntExtra("resultNumber",-1);

				String defCode = data.getStringExtra("sourceId");

				// The row is found by the definition code echoed back as sourceId; an unmatched
				// code changes nothing.
				for (PunchCard card : adaptor.data) {
					if (card.def.code.equals(defCode)) {

						card.amount = amount;

						break;
					}
				}

				adaptor.notifyDataSetChanged();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onAmountChanged(PunchCard punchCard) {

	}

	@Override
	public void onMore(PunchCard punchCard) {

		Intent intent = new Intent(this,EnterNumberActivity.class);


		// The definition code is sent as sourceId, and onActivityResult reads the same key to
		// match the result to its row.
		intent.putExtra("sourceId",punchCard.def.code);

		startActivityForResult(intent,RewardsUtil.INTENT_REQUEST_CODE_PUNCHCARD_MORE);
	}
}
