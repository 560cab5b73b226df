/*
 * Feeds a RecyclerView with PunchCard rows built from punch card definitions. Each row is bound by
 * a PunchCardVH that receives the shared listener and the showEarned flag. setData rebuilds the
 * whole list and redraws every row.
 */
package io.snappy.snappyrewards.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import io.snappy.snappyrewards.R;
import io.snappy.snappyrewards.model.PunchCardDefinitionREST;
import io.snappy.snappyrewards.model.PunchCardREST;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PunchCardAdaptor extends RecyclerView.Adapter<PunchCardVH> {

	private Context context;

	private PunchCardVH.PunchCardVHListener listener;

	public List<PunchCard> data = new ArrayList<>();

	private boolean showEarned;

	public PunchCardAdaptor(Context context,PunchCardVH.PunchCardVHListener listener,boolean showEarned) {
		this.context = context;
		this.listener = listener;
		this.showEarned = showEarned;
	}

	/**
	 * Entered amounts carry over by definition code, but only for definitions that also have a
	 * matching card in cardList; with a null cardList every row starts with amount 0 and
	 * amountEarned 0. Example: a row with code A and amount 3, reloaded with a card for A that
	 * earned 5, comes back with amount 3 and amountEarned 5.
	 */
	public void setData(List<PunchCardDefinitionREST> defList, List<PunchCardREST> cardList) {

		// This map is taken before data is cleared, since clearing would lose the entered amounts;
		// if two rows share a code, the last one's amount wins.
		Map<String,Integer> origAmount = new HashMap<>();
		for (PunchCard card : data) {
			origAmount.put(card.def.code,card.amount);
		}

		data.clear();

		if (defList != null) {
			for (PunchCardDefinitionREST def : defList) {
				PunchCard punchCard = new PunchCard();
				punchCard.def = def;
				// Get amount earned from PunchCardREST
				if (cardList != null) {
					for (PunchCardREST card : cardList) {
						if (def.code.equals(card.definitionCode)) {
							punchCard.amountEarned = card.earned;
							// check current amount list
							if (origAmount.containsKey(def.code)) {
								Integer originamount = origAmount.get(def.code);
								if (originamount != null) {
									punchCard.amount = originamount;
								}
							}
							// Only the first card matching a definition code is used.
							break;
						}
					}
				}

				data.add(punchCard);
			}
		}

		// The whole list is redrawn because rows may have been added, removed or reordered.
		notifyDataSetChanged();
	}

	@Override
	public PunchCardVH onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(context).inflate(R.layout.view_punch_card_item, parent, false);
		return new PunchCardVH(context, view, listener, showEarned);
	}

	@Override
	public void onBindViewHolder(PunchCardVH holder, int position) {
		holder.setData(data.get(position));
	}

	@Override
	public int getItemCount() {
		return data.size();
	}
}
