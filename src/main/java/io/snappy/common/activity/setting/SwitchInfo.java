/*
 * Describes one switch in a settings row: its view ID, checked state, label, tag and change
 * listener. SettingListAdapter applies these to the Switch it finds, setting the listener last.
 * All values are fixed at construction; only the label getter is public.
 */
package io.snappy.common.activity.setting;

import android.widget.CompoundButton;

public class SwitchInfo {

    private boolean mIsChecked;
    private int mResourceID;
    private String mText;
    private String mTag;
    private CompoundButton.OnCheckedChangeListener mListener;

    public SwitchInfo(boolean isChecked, int resourceID, String text, String tag, CompoundButton.OnCheckedChangeListener listener){
        mIsChecked = isChecked;
        mResourceID = resourceID;
        mText = text;
        mTag = tag;
        mListener = listener;
    }

    boolean isChecked(){
        return mIsChecked;
    }
    int getResourceID(){
        return mResourceID;
    }
    public String getText(){
        return mText;
    }
    String getTag(){
        return mTag;
    }
    CompoundButton.OnCheckedChangeListener getListener(){
        return mListener;
    }
}
