/*
 * Pairs a button resource id with the click listener to attach to it, both set by the constructor.
 */
package io.snappy.common.activity.setting;

import android.view.View;

/**
 * A POJO for button value.
 *
 */
class ButtonInfo {
    public int buttonResourceId;
    public View.OnClickListener onClickListener;

    ButtonInfo(int resourceId, View.OnClickListener onClickListener) {
        buttonResourceId = resourceId;
        this.onClickListener = onClickListener;
    }
}
