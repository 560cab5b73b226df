/*
 * Shows a spinner-style date picker in a dialog and reports the chosen date to an
 * OnDateSetListener when OK is pressed. The constructor wires the picker, buttons and listeners;
 * onClick delivers or cancels; the save and restore overrides keep the shown date across
 * recreation. The opening view is held only weakly, so callers can ask which view opened the
 * dialog without the dialog keeping it alive.
 */
package io.snappy.snappyrewards.util;

import android.app.DatePickerDialog.OnDateSetListener;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import io.snappy.common.util.DatePickerUtil;
import io.snappy.snappyrewards.R;

import java.lang.ref.WeakReference;

public class SpinnerDatePickerDialog extends AlertDialog implements OnClickListener,
        OnDateChangedListener {

    private DatePicker mDatePicker;
    private OnDateSetListener mDateSetListener;
    /**
     * Weak so an open dialog does not hold the view; getOwner returns null once it is gone.
     */
    private WeakReference<View> owner;

    public SpinnerDatePickerDialog(@NonNull Context context, @Nullable OnDateSetListener listener, View owner, int year, int month, int day) {
        super(context);
        this.owner = new WeakReference<View>(owner);
        mDatePicker = (DatePicker) getLayoutInflater().inflate(R.layout.view_spinner_datepicker, null);
        DatePickerUtil.setFont(mDatePicker, context.getResources().getDimensionPixelSize(R.dimen.rewards_large_font));
        setView(mDatePicker);
        setButton(BUTTON_POSITIVE, getContext().getString(R.string.ok), this);
        setButton(BUTTON_NEGATIVE, getContext().getString(R.string.cancel), this);
        // Registers this dialog as the change listener; month uses DatePicker's zero-based
        // numbering, so January is 0.
        mDatePicker.init(year, month, day, this);
        mDateSetListener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case BUTTON_POSITIVE:
                if (mDateSetListener != null) {
                    // Clearing focus first lets a spinner field that is being typed into commit
                    // its value before year, month and day are read.
                    mDatePicker.clearFocus();
                    mDateSetListener.onDateSet(mDatePicker, mDatePicker.getYear(),
                            mDatePicker.getMonth(), mDatePicker.getDayOfMonth()
                    );
                }
                break;
            case BUTTON_NEGATIVE:
                cancel();
                break;
        }
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        // Saved under YEAR, MONTH and DAY, which onRestoreInstanceState reads back by the same
        // keys.
        state.putInt("YEAR", mDatePicker.getYear());
        state.putInt("MONTH", mDatePicker.getMonth());
        state.putInt("DAY", mDatePicker.getDayOfMonth());
        return state;
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int month, int dayOfMonth) {

        // Re-initialises the picker with the new date and keeps this dialog as its listener.
        mDatePicker.init(year, month, dayOfMonth, this);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        int year = savedInstanceState.getInt("YEAR");
        int month = savedInstanceState.getInt("MONTH");
        int day = savedInstanceState.getInt("DAY");
        // A missing key reads as 0 from getInt, so the bundle is expected to come from
        // onSaveInstanceState above.
        mDatePicker.init(year, month, day, this);
    }

    public View getOwner() {
        return owner.get();
    }
}
