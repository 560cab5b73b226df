/*
 * Dialog-style screen, not full screen and not closed by outside touches, where a positive whole
 * number is typed on a number pad. OK parses the text and, if the value is above zero, returns it
 * as RESULT_OK together with the source id copied from the launching intent. Cancel finishes with
 * no result data.
 */
package io.snappy.snappyrewards.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.widget.Button;
import android.widget.EditText;

import io.snappy.snappyrewards.R;
import io.snappy.snappyrewards.view.PhoneNumberView;

public class EnterNumberActivity extends RewardsBaseActivity {
    public static final String INTENT_RESULT_NUMBER = "resultNumber";
    public static final String INTENT_SOURCE_ID = "sourceId";

    EditText inputField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already false while the base onCreate runs.
        isFullScreen = false;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_enter_number);

        inputField = findViewById(R.id.input_field);

        PhoneNumberView phonePad = findViewById(R.id.keyboard);
        phonePad.hideHelp();

        Button cancelBtn = findViewById(R.id.dialog_cancel);
        cancelBtn.setOnClickListener(v-> finish());
        cancelBtn.setOnClickListener(v-> finish());

        setFinishOnTouchOutside(false);

        Button okBtn = findViewById(R.id.dialog_ok);
        okBtn.setOnClickListener(v->{
            // Empty, non-numeric or out-of-range text such as "3000000000" makes parseInt throw,
            // leaving 0. So "", "0" and "abc" are all ignored, while "12" returns 12.
            int val = 0;
            try {
                val = Integer.parseInt(inputField.getText().toString());
            }
            catch(Exception e){}

            if(val <= 0){
                return;
            }

            Intent i = new Intent();
            i.putExtra(INTENT_RESULT_NUMBER, val);
            // Copied back unchanged from the launching intent, or null if it had none.
            i.putExtra(INTENT_SOURCE_ID, getIntent().getStringExtra(INTENT_SOURCE_ID));
            setResult(RESULT_OK, i);
            finish();
        });

        phonePad.setKeyboardListener(new PhoneNumberView.KeyboardListener() {
            @Override
            public void onKeyPressed(String key) {
                // The key is appended to the editable text, which is then set back on the field.
                inputField.setText(inputField.getEditableText().append(key));
            }

            @Override
            public void onDeletePressed() {
                // Removes the last digit; an empty field is left unchanged.
                Editable text = inputField.getEditableText();
                int end = text.length();
                if(end > 0){
                    text.delete(end-1, end);
                }
            }
        });
    }
}
