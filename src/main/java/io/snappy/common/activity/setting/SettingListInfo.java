/*
 * Carries what SettingListAdapter needs to fill one spinner: the option strings, the value to
 * preselect, the spinner's view ID and its selection listener. The adapter preselects initialValue
 * only when values contains it.
 */
package io.snappy.common.activity.setting;

import android.widget.AdapterView;

import java.util.List;

public class SettingListInfo{

    public String initialValue;
    public List<String> values;
    public int spinnerResourceId;
    public AdapterView.OnItemSelectedListener onItemSelectedListener;

    public SettingListInfo(String initialValue, int spinnerResourceId, List<String> values, AdapterView.OnItemSelectedListener onItemSelectedListener){
        this.spinnerResourceId = spinnerResourceId;
        this.onItemSelectedListener = onItemSelectedListener;
        this.values = values;
        this.initialValue = initialValue;
    }

}
