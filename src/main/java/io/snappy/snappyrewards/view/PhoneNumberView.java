/*
 * Provides an on-screen keypad of ten digit keys plus a help key and a delete key, and feeds
 * presses either straight into an EditText or to a KeyboardListener. setEditText and
 * setKeyboardListener each clear the other target, so only the one set last receives input. Digit
 * keys carry their digit as an Integer tag and share onClick, which inserts the digit at the
 * cursor or over the selection. The help and delete keys have their own handlers, onHelp and
 * onDelete. setIsDecimalPad turns the help key into a decimal point key, while setTextSize and
 * hideHelp adjust the keys' appearance.
 */
package io.snappy.snappyrewards.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.DimenRes;
import androidx.constraintlayout.widget.ConstraintLayout;

import io.snappy.common.util.UIUtils;
import io.snappy.snappyrewards.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PhoneNumberView extends ConstraintLayout implements View.OnClickListener {

    /**
     * Held weakly so the keypad does not keep the target field alive; once the field is collected,
     * presses in this mode are dropped.
     */
    WeakReference<EditText>   editText;
    /**
     * Receives key presses only while editText is null; the two setters keep at most one of the
     * two targets set.
     */
    KeyboardListener          listener;
    Button                    buttonHelp;
    /**
     * When true the help key types a decimal point; when false onHelp ignores presses.
     */
    boolean                   isDecimalPad = false;

    /**
     * All twelve keys, in the order 0 to 9, help, delete; setTextSize walks this list.
     */
    List<Button> buttons = new ArrayList<>();

    public PhoneNumberView(Context context) {
        super(context);
        init(context);
    }

    public PhoneNumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PhoneNumberView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {

        inflate(context, R.layout.view_phone_number, this);

        // Every key gets the same background, built by UIUtils.getButtonBackground from two button
        // colors and light gray. Each digit key's tag is its Integer value, which onClick turns
        // into the inserted text.
        Button button1 = findViewById(R.id.view_phone_number_1);
        button1.setBackground(UIUtils.getButtonBackground(getResources().getColor(R.color.rewards_button_backgroundStart),
            getResources().getColor(R.color.rewards_button_backgroundEnd),
            getResources().getColor(R.color.SnappyDefaultThemeLightGray)));
        button1.setTag(1);
        button1.setOnClickListener(this);

        Button button2 = findViewById(R.id.view_phone_number_2);
        button2.setBackground(UIUtils.getButtonBackground(getResources().getColor(R.color.rewards_button_backgroundStart),
            getResources().getColor(R.color.rewards_button_backgroundEnd),
            getResources().getColor(R.color.SnappyDefaultThemeLightGray)));
        button2.setTag(2);
        button2.setOnClickListener(this);

        Button button3 = findViewById(R.id.view_phone_number_3);
        button3.setBackground(UIUtils.getButtonBackground(getResources().getColor(R.color.rewards_button_backgroundStart),
            getResources().getColor(R.color.rewards_button_backgroundEnd),
            getResources().getColor(R.color.SnappyDefaultThemeLightGray)));
        button3.setTag(3);
        button3.setOnClickListener(this);

        Button button4 = findViewById(R.id.view_phone_number_4);
        button4.setBackground(UIUtils.getButtonBackground(getResources().getColor(R.color.rewards_button_backgroundStart),
            getResources().getColor(R.color.rewards_button_backgroundEnd),
            getResources().getColor(R.color.SnappyDefaultThemeLightGray)));
        button4.setTag(4);
        button4.setOnClickListener(this);

        Button button5 = findViewById(R.id.view_phone_number_5);
        button5.setBackground(UIUtils.getButtonBackground(getResources().getColor(R.color.rewards_button_backgroundStart),
            getResources().getColor(R.color.rewards_button_backgroundEnd),
            getResources().getColor(R.color.SnappyDefaultThemeLightGray)));
        button5.setTag(5);
        button5.setOnClickListener(this);

        Button button6 = findViewById(R.id.view_phone_number_6);
        button6.setBackground(UIUtils.getButtonBackground(getResources().getColor(R.color.rewards_button_backgroundStart),
            getResources().getColor(R.color.rewards_button_backgroundEnd),
            getResources().getColor(R.color.SnappyDefaultThemeLightGray)));
        button6.setTag(6);
        button6.setOnClickListener(this);

        Button button7 = findViewById(R.id.view_phone_number_7);
        button7.setBackground(UIUtils.getButtonBackground(getResources().getColor(R.color.rewards_button_backgroundStart),
            getResources().getColor(R.color.rewards_button_backgroundEnd),
            getResources().getColor(R.color.SnappyDefaultThemeLightGray)));
        button7.setTag(7);
        button7.setOnClickListener(this);

        Button button8 = findViewById(R.id.view_phone_number_8);
        button8.setBackground(UIUtils.getButtonBackground(getResources().getColor(R.color.rewards_button_backgroundStart),
            getResources().getColor(R.color.rewards_button_backgroundEnd),
            getResources().getColor(R.color.SnappyDefaultThemeLightGray)));
        button8.setTag(8);
        button8.setOnClickListener(this);

        Button button9 = findViewById(R.id.view_phone_number_9);
        button9.setBackground(UIUtils.getButtonBackground(getResources().getColor(R.color.rewards_button_backgroundStart),
            getResources().getColor(R.color.rewards_button_backgroundEnd),
            getResources().getColor(R.color.SnappyDefaultThemeLightGray)));
        button9.setTag(9);
        button9.setOnClickListener(this);

        Button button0 = findViewById(R.id.view_phone_number_0);
        button0.setBackground(UIUtils.getButtonBackground(getResources().getColor(R.color.rewards_button_backgroundStart),
            getResources().getColor(R.color.rewards_button_backgroundEnd),
            getResources().getColor(R.color.SnappyDefaultThemeLightGray)));
        button0.setTag(0);
        button0.setOnClickListener(this);

        buttonHelp = findViewById(R.id.view_phone_number_help);
        buttonHelp.setBackground(UIUtils.getButtonBackground(getResources().getColor(R.color.rewards_button_backgroundStart),
            getResources().getColor(R.color.rewards_button_backgroundEnd),
            getResources().getColor(R.color.SnappyDefaultThemeLightGray)));
        // The help key has its own handler instead of this view's onClick, and it has no tag, so
        // it never reaches the digit path.
        buttonHelp.setOnClickListener((v) -> onHelp());

        Button buttonDelete =  findViewById(R.id.view_phone_number_delete);
        buttonDelete.setBackground(UIUtils.getButtonBackground(getResources().getColor(R.color.rewards_button_backgroundStart),
            getResources().getColor(R.color.rewards_button_backgroundEnd),
            getResources().getColor(R.color.SnappyDefaultThemeLightGray)));
        buttonDelete.setOnClickListener((v) -> onDelete());

        buttons.add(button0);
        buttons.add(button1);
        buttons.add(button2);
        buttons.add(button3);
        buttons.add(button4);
        buttons.add(button5);
        buttons.add(button6);
        buttons.add(button7);
        buttons.add(button8);
        buttons.add(button9);
        buttons.add(buttonHelp);
        buttons.add(buttonDelete);
    }

    /**
     * size is a dimension resource id. It is resolved to pixels and applied with COMPLEX_UNIT_PX
     * so the value is not scaled again, and it affects all twelve keys.
     */
    public void setTextSize(@DimenRes int size){
        for (Button button: buttons) {
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getContext().getResources().getDimensionPixelSize(size));
        }
    }

    public void hideHelp(){
        Button buttonHelp = findViewById(R.id.view_phone_number_help);
        // INVISIBLE keeps the help key's space in the constraint layout, so the other keys do not
        // move.
        buttonHelp.setVisibility(View.INVISIBLE);
    }

    public void setEditText(EditText editText) {
        this.editText = new WeakReference<>(editText);
        this.listener = null;
    }

    public void setIsDecimalPad(boolean isDecimalPad) {
        this.isDecimalPad = isDecimalPad;
        if (isDecimalPad) {
            buttonHelp.setText(".");
        } else {
            buttonHelp.setText("?");
        }
    }

    public void setKeyboardListener(KeyboardListener listener) {
        this.listener = listener;
        this.editText = null;
    }

    @Override
    public void onClick(View view) {
        if(editText == null && listener == null) return;

        Object tag = view.getTag();
        // Only the digit keys carry an Integer tag; anything else is ignored.
        if(!(tag instanceof Integer)) return;

        if(editText != null) {
            EditText edit = editText.get();
            if (edit != null) {
                // A selection is overwritten by the digit; otherwise the digit goes in at the
                // cursor. For example, the cursor at 2 in "1234" with key 9 gives "12934".
                if (edit.hasSelection()) {
                    edit.getText().replace(edit.getSelectionStart(),
                            edit.getSelectionEnd(),
                            tag.toString());
                } else {
                    edit.getText().insert(edit.getSelectionEnd(), tag.toString());
                }
            }
        } else {
            // Listener mode passes the digit as a one-character string, such as "7", and leaves
            // the editing to the listener.
            listener.onKeyPressed(tag.toString());
        }
    }

    private void onDelete(){

        if(editText != null) {
            EditText edit = editText.get();
            if (edit != null) {
                // A selection is removed whole; otherwise the one character before the cursor
                // goes. For example, the cursor at 3 in "12345" leaves "1245", and at position 0
                // nothing happens.
                if (edit.hasSelection()) {
                    edit.getText().delete(edit.getSelectionStart(),
                            edit.getSelectionEnd());
                } else if (edit.getSelectionEnd() > 0) {
                    edit.getText().delete(edit.getSelectionEnd() - 1,
                            edit.getSelectionEnd());
                }
            }
        } else {
            // In listener mode the listener decides what delete means; with no target set, nothing
            // happens.
            if(listener != null) listener.onDeletePressed();
        }
    }

    private void onHelp(){
        // Outside decimal mode the help key does nothing here, not even the click sound below.
        if (!isDecimalPad)
            return;
        if(editText == null && listener == null) return;

        // This explicit click sound is reached only in decimal mode with a target set.
        buttonHelp.playSoundEffect(SoundEffectConstants.CLICK);

        if (editText != null) {
            EditText edit = editText.get();
            if (edit != null) {
                // Same insertion rule as the digits: the point replaces a selection or goes in at
                // the cursor.
                if (edit.hasSelection()) {
                    edit.getText().replace(edit.getSelectionStart(),
                            edit.getSelectionEnd(),
                            ".");
                } else {
                    edit.getText().insert(edit.getSelectionEnd(), ".");
                }
            }
        } else {
            listener.onKeyPressed(".");
        }
    }

    /**
     * Target for keypad mode without a field: onKeyPressed gets "0" to "9" or ".", and
     * onDeletePressed gets each delete press.
     */
    public interface KeyboardListener{
        void onKeyPressed(String number);
        void onDeletePressed();
    }
}
