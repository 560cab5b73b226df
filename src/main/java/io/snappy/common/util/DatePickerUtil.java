package io.snappy.common.util;

import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.TextView;

/**
 * Resizes the text of a DatePicker, which has no text size attribute of its own.
 */
public class DatePickerUtil {

    private DatePickerUtil() {
    }

    /**
     * Sets every text in the picker to sizePx pixels: headers, the spinners' edit fields and,
     * from Android 10, the spinners' other rows.
     */
    public static void setFont(DatePicker picker, int sizePx) {
        setFont((View) picker, sizePx);
    }

    private static void setFont(View view, int sizePx) {
        if (view instanceof TextView) {
            ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx);
        } else if (view instanceof ViewGroup) {
            if (view instanceof NumberPicker && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ((NumberPicker) view).setTextSize(sizePx);
            }
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setFont(group.getChildAt(i), sizePx);
            }
        }
    }
}
