package io.snappy.common.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.math.BigDecimal;
import java.text.NumberFormat;

/**
 * Keeps an amount field formatted as money while it is typed, with the cursor at the end. Only
 * the digits count. With cents typed, they fill from the right like a till: "1", "12", "1234"
 * show as "$0.01", "$0.12", "$12.34". Otherwise the digits are whole units: "1234" shows as
 * "$1,234". Clearing every digit leaves the field empty.
 */
public class CurrencyTextWatcher implements TextWatcher {
    private final EditText field;
    private final boolean centsTyped;
    private NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance();
    private boolean formatting = false;

    public CurrencyTextWatcher(EditText field, boolean centsTyped) {
        this.field = field;
        this.centsTyped = centsTyped;
    }

    /**
     * The format the field is shown in; callers parse the text back with the same one.
     */
    public void setCurrencyFormatter(NumberFormat currencyFormatter) {
        this.currencyFormatter = (NumberFormat) currencyFormatter.clone();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (formatting) {
            return;
        }
        String digits = s.toString().replaceAll("\\D", "");
        String text = "";
        if (!digits.isEmpty()) {
            NumberFormat format = (NumberFormat) currencyFormatter.clone();
            BigDecimal amount = new BigDecimal(digits);
            if (centsTyped) {
                amount = amount.movePointLeft(format.getMaximumFractionDigits());
            } else {
                format.setMinimumFractionDigits(0);
                format.setMaximumFractionDigits(0);
            }
            text = format.format(amount);
        }
        formatting = true;
        field.setText(text);
        field.setSelection(text.length());
        formatting = false;
    }
}
