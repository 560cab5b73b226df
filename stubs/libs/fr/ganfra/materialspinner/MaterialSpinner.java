// Stand-in for the MaterialSpinner library (fr.ganfra:materialspinner), which is not served by
// any repository; written from the app's callers (MembershipRegisterActivity).
package fr.ganfra.materialspinner;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

/**
 * A Spinner whose first row is the hint. The hint row cannot be picked from the list, and while
 * it is selected getSelectedItem() returns null. An error set with setError replaces the hint
 * text, in red, until the user picks an item.
 */
public class MaterialSpinner extends Spinner {
    private static final int ERROR_COLOR = 0xFFD32F2F;
    private static final Object HINT_TAG = new Object();

    private CharSequence hint;
    private CharSequence error;
    private int hintColor = Color.GRAY;
    private HintAdapter hintAdapter;

    public MaterialSpinner(Context context) {
        super(context);
    }

    public MaterialSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaterialSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setHint(CharSequence hint) {
        this.hint = hint;
        refresh();
    }

    public void setHintColor(int color) {
        this.hintColor = color;
        refresh();
    }

    public void setError(CharSequence error) {
        this.error = error;
        refresh();
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        hintAdapter = new HintAdapter(adapter);
        super.setAdapter(hintAdapter);
    }

    @Override
    public void setSelection(int position) {
        if (position > 0) {
            error = null;
        }
        super.setSelection(position);
    }

    private void refresh() {
        if (hintAdapter != null) {
            hintAdapter.notifyDataSetChanged();
        }
    }

    private class HintAdapter extends BaseAdapter {
        private final SpinnerAdapter inner;

        HintAdapter(SpinnerAdapter inner) {
            this.inner = inner;
        }

        @Override
        public int getCount() {
            return inner.getCount() + 1;
        }

        @Override
        public Object getItem(int position) {
            return position == 0 ? null : inner.getItem(position - 1);
        }

        @Override
        public long getItemId(int position) {
            return position == 0 ? -1 : inner.getItemId(position - 1);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return position != 0;
        }

        // Spinner allows one view type only, so a recycled hint view (tagged) is never handed to
        // the wrapped adapter, which would keep its hint color.
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return position == 0 ? hintView(parent, false) : inner.getView(position - 1, reusable(convertView), parent);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return position == 0 ? hintView(parent, true) : inner.getDropDownView(position - 1, reusable(convertView), parent);
        }

        private View reusable(View convertView) {
            return convertView != null && convertView.getTag() == HINT_TAG ? null : convertView;
        }

        /**
         * Styled like the items when the wrapped adapter's first view is a TextView.
         */
        private View hintView(ViewGroup parent, boolean dropDown) {
            View model = null;
            if (inner.getCount() > 0) {
                model = dropDown ? inner.getDropDownView(0, null, parent) : inner.getView(0, null, parent);
            }
            TextView view = model instanceof TextView ? (TextView) model : new TextView(parent.getContext());
            boolean showError = error != null && !dropDown;
            view.setText(showError ? error : hint);
            view.setTextColor(showError ? ERROR_COLOR : hintColor);
            view.setTag(HINT_TAG);
            return view;
        }
    }
}
