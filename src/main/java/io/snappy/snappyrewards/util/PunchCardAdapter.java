/*
 * Builds the punch card list for a RecyclerView by pairing each card definition with the user's
 * progress card for it. setData and setListData produce one PunchcardItem per definition, in
 * definition order. The view holder reads both halves of each item when binding. A definition with
 * no matching card keeps a null card, and cards whose code matches no definition are not shown.
 */
package io.snappy.snappyrewards.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.snappy.snappyrewards.R;
import io.snappy.snappyrewards.model.PunchCardDefinitionREST;
import io.snappy.snappyrewards.model.PunchCardREST;

import java.util.ArrayList;
import java.util.List;

public class PunchCardAdapter extends RecyclerView.Adapter<PunchCardVH> {
    private List<PunchcardItem> options = new ArrayList<>();
    private Context context;
    private View.OnClickListener itemClickListener;
    private boolean previewOnly;

    public PunchCardAdapter(Context context, boolean previewOnly, View.OnClickListener itemClickListener){
        this.previewOnly = previewOnly;
        this.context = context;
        this.itemClickListener = itemClickListener;
    }

    @NonNull
    @Override
    public PunchCardVH onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View snappyView = inflater.inflate(R.layout.view_punch_card_option_item, viewGroup, false);
        return new PunchCardVH(context, snappyView, previewOnly, itemClickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull PunchCardVH punchCardVH, int i) {
        punchCardVH.setData(options.get(i));
    }

    @Override
    public int getItemCount() {
        return options.size();
    }

    /**
     * Cards are matched by comparing def.code with card.definitionCode. With definitions [A, B]
     * and cards [B1, A1, A2], the items are (A, A1) and (B, B1). A null cardDataSet leaves every
     * card null, and a null definitionDataSet gives an empty list.
     */
    public void setData(PunchCardREST[] cardDataSet,
                        List<PunchCardDefinitionREST> definitionDataSet){
        options.clear();
        // One item per definition, paired with the first card that matches its code
        if (definitionDataSet != null){
            for(PunchCardDefinitionREST def:definitionDataSet){
                PunchcardItem item = new PunchcardItem(def, null);
                if (cardDataSet != null){
                    for(PunchCardREST card:cardDataSet){
                        if (def.code.equals(card.definitionCode)){
                            item.card = card;
                            break;
                        }
                    }
                }
                options.add(item);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * List form of setData. A null list is passed on as a null array, so every definition gets no
     * card.
     */
    public void setListData(List<PunchCardREST> cardDataSet,
                        List<PunchCardDefinitionREST> definitionDataSet) {
       setData(cardDataSet == null ? null : cardDataSet.toArray(new PunchCardREST[0]),
               definitionDataSet);
    }

    /**
     * Pairs a definition with its card. When setData builds the item, the definition is never
     * null. The card may stay null, and it is filled in after construction while matching runs.
     */
    public static class PunchcardItem{
        PunchCardREST card;
        PunchCardDefinitionREST definition;

        PunchcardItem(PunchCardDefinitionREST definition, PunchCardREST card){
            this.definition = definition;
            this.card = card;
        }
    }
}
