/*
 * Collects a fixed-length code through an EditText from the layout and mirrors each typed
 * character into one of six separate boxes. init caps the EditText at six characters and adds a
 * TextWatcher. Its afterTextChanged refreshes the boxes through updateView and, once six
 * characters are present, passes the whole string to the registered listener. Touching the view or
 * calling startEditing focuses the EditText and asks the input method to show the keyboard.
 * clearContent and getContent reset and read that same EditText.
 */
package io.snappy.snappyrewards.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.snappy.snappyrewards.R;
import io.snappy.snappyrewards.util.Res;

import java.util.ArrayList;
import java.util.List;

public class NumberValidateView extends LinearLayout {

    private EditText      editText;
    /**
     * Maximum characters accepted and the count that triggers onFullEntry. It matches the six
     * boxes added in init, and updateView fills only as many boxes as exist.
     */
    private int           length = 6;
    private List<TextView> textViews = new ArrayList<>();
    private NumberValidateViewListener listener;

    public NumberValidateView(Context context) {
        super(context);
        init(context);
    }

    public NumberValidateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public NumberValidateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void startEditing(){
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager)
                getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        editText.requestFocus();
        // Focus is requested for every event, but the keyboard only on ACTION_DOWN, so it is
        // requested once per gesture.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            InputMethodManager imm = (InputMethodManager)
                    getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
        }
        // Returning true consumes every touch event, so this view keeps receiving the rest of the
        // gesture.
        return true;
    }

    private void init(Context context) {
        inflate(context, R.layout.view_number_validate, this);
        editText = findViewById(R.id.validate_view_edit);

        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
        setOrientation(HORIZONTAL);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateView();
                // The length filter stops input at six characters, so this fires whenever an edit
                // leaves exactly six, including a replacement that keeps the length at six.
                if(listener != null && s.length() >= length)
                    listener.onFullEntry(s.toString());
            }
        });

        textViews.add((TextView)findViewById(R.id.validate_view_v1));
        textViews.add((TextView)findViewById(R.id.validate_view_v2));
        textViews.add((TextView)findViewById(R.id.validate_view_v3));
        textViews.add((TextView)findViewById(R.id.validate_view_v4));
        textViews.add((TextView)findViewById(R.id.validate_view_v5));
        textViews.add((TextView)findViewById(R.id.validate_view_v6));

        Res res = new Res(getResources());
        for (TextView v :textViews) {
            v.setTextColor(res.getColor(R.color.rewards_primary_label_color));
        }
    }

    /**
     * Box i shows character i of the text or is cleared. With text "123" the first three boxes
     * show 1, 2 and 3, and the last three are emptied.
     */
    private void updateView(){
        String text = editText.getText().toString();
        for(int i=0;i<textViews.size();i++){
            TextView v = textViews.get(i);
            if(i < text.length()) v.setText((text.charAt(i) + ""));
            else                  v.setText(null);
        }
    }

    public void setNumberValidateListener(NumberValidateViewListener listener) {
        this.listener = listener;
    }

    public interface NumberValidateViewListener{
        void onFullEntry(String fullString);
    }

    public void clearContent() {
        // An empty string is under the length, so clearing never triggers onFullEntry.
        editText.setText("");
        updateView();
    }

    public String getContent() {
        return editText.getText().toString();
    }
}
