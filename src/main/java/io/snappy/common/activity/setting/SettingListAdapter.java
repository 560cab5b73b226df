/*
 * Renders each ItemList as a newly inflated row and applies that item's text, switch, image,
 * button and spinner descriptions to child views found by ID. getView inflates a fresh view on
 * every call and does not reuse convertView. The item list is shared with the caller, so
 * ArrayAdapter operations like add and clear and the direct mItems.add in addTitle all act on one
 * list. isEnabled follows each item's clickable flag, so title rows ignore clicks.
 */
package io.snappy.common.activity.setting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import io.snappy.common.R;

import java.util.ArrayList;
import java.util.List;

public class SettingListAdapter extends ArrayAdapter<ItemList> {

    private final LayoutInflater mInflater;
    /**
     * Same list object passed to super, kept so getView, addTitle and isEnabled can index it
     * directly.
     */
    private final List<ItemList> mItems;

    SettingListAdapter(Context context, List<ItemList> items) {
        // Resource 0 is passed because getView inflates each item's own layout instead of using a
        // single row resource.
        super(context, 0, items);
        mItems = items;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemList result = mItems.get(position);

        // Each item chooses its own layout, so title rows and printer device rows can look
        // different within one list.
        View view = mInflater.inflate(result.getLayoutResourceID(), parent,
                false);

        // Set background color
        if(result.isCustomBackGroundColor()) {
            // Only items that ask for a custom colour override the layout's own background.
            view.setBackgroundColor(result.getBackGroundColor());
        }

        // set text
        List<TextInfo> textList = result.getTextList();
        if(textList != null){
            for(TextInfo textInfo : textList){
                // Every TextInfo ID must name a TextView in the inflated layout; if it is absent,
                // findViewById returns null and setText throws.
                TextView textView = ((TextView) view.findViewById(textInfo.getTextResourceID()));
                textView.setText(textInfo.getText());

                // Set the text color
                if(textInfo.isCustomTextColor()){
                    textView.setTextColor(textInfo.getTextColor());
                }
                if(textInfo.isAnimated()) {
                    // The animation, such as the blink used for printer warnings, restarts each
                    // time the row is inflated.
                    textView.startAnimation(AnimationUtils.loadAnimation(getContext(), textInfo.getAnimationResourceID()));
                }
            }
        }

        // set switch
        List<SwitchInfo> switchList = result.getSwitchList();
        if(switchList != null){
            for(SwitchInfo switchInfo : switchList){
                Switch switch1 = ((Switch) view.findViewById(switchInfo.getResourceID()));
                switch1.setChecked(switchInfo.isChecked());
                switch1.setText(switchInfo.getText());
                switch1.setTag(switchInfo.getTag());
                // The listener is attached after setChecked, so applying the initial state does
                // not invoke it.
                switch1.setOnCheckedChangeListener(switchInfo.getListener());
            }
        }

        // Set image
        List<ImgInfo> imgList = result.getImgList();
        if(imgList != null) {
            for (ImgInfo imgInfo : imgList) {
                ImageView imageView = ((ImageView) view.findViewById(imgInfo.getResourceID()));
                // An image resource ID of 0 or less hides the view with INVISIBLE, which keeps its
                // space in the layout.
                if (imgInfo.getImgResourceID() > 0) {
                    imageView.setImageResource(imgInfo.getImgResourceID());
                    imageView.setVisibility(View.VISIBLE);
                } else {
                    imageView.setVisibility(View.INVISIBLE);
                }
            }
        }

        List<ButtonInfo> buttonList = result.getButtonList();
        if(buttonList != null) {
            for(ButtonInfo buttonInfo : buttonList) {
                Button b = view.findViewById(buttonInfo.buttonResourceId);
                // Unlike text, switch and image entries, buttons and spinners whose IDs are
                // missing from the layout are skipped.
                if(b != null) {
                    b.setOnClickListener(buttonInfo.onClickListener);
                }
            }
        }

        List<SettingListInfo> l = result.getListList();
        if(l != null) {
            for(SettingListInfo i : l) {
                Spinner spinner = view.findViewById(i.spinnerResourceId);
                if(spinner != null) {
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(
                            getContext(), R.layout.view_setting_spinner_item, R.id.item_label,  i.values.toArray(new String[i.values.size()]));
                    spinner.setAdapter(adapter);
                    // The initial value is selected only when it appears in values; otherwise the
                    // spinner keeps its first entry. Passing false to setSelection skips the
                    // animation.
                    if(i.values.indexOf(i.initialValue) >= 0) {
                        spinner.setSelection(i.values.indexOf(i.initialValue), false);
                    }
                    spinner.setOnItemSelectedListener(i.onItemSelectedListener);
                }
            }
        }
        return view;
    }

    /**
     * Inflate title section in the List
     */
    public void addTitle(String title) {
        final List<TextInfo> textList = new ArrayList<>();
        textList.add(new TextInfo(title, R.id.menuTextView));
        // Title rows are built as not clickable, which isEnabled reads to block taps on them.
        mItems.add(new ItemList(R.layout.list_main_title_row, textList, false, ""));
    }

    /**
     * Deactivate clicking on the title section
     */
    @Override
    public boolean isEnabled(int position) {
        return mItems.get(position).isClickable();
    }
}
