package io.snappy.common.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Keeps an amount field formatted as money while it is typed, with the cursor at the end. Only
 * the digits count. With cents typed, they fill from the right like a till: "1", "12", "1234"
 * show as "$0.01", "$0.12", "$12.34". Otherwise the digits are whole units: "1234" shows as
 * "$1,234", and a typed decimal separator stays with up to the currency's fraction digits after
 * it: "12.50" shows as "$12.50". Clearing every digit leaves the field empty.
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
        DecimalFormat format = (DecimalFormat) currencyFormatter.clone();
        String typed = s.toString();
        int point = centsTyped ? -1 : typed.indexOf(format.getDecimalFormatSymbols().getMonetaryDecimalSeparator());
        String digits = (point < 0 ? typed : typed.substring(0, point)).replaceAll("\\D", "");
        String fraction = point < 0 ? "" : typed.substring(point + 1).replaceAll("\\D", "");
        fraction = fraction.substring(0, Math.min(fraction.length(), format.getMaximumFractionDigits()));
        String text = "";
        if (!digits.isEmpty() || point >= 0) {
            BigDecimal amount = new BigDecimal((digits.isEmpty() ? "0" : digits) + "." + fraction);
            if (centsTyped) {
                amount = amount.movePointLeft(format.getMaximumFractionDigits());
            } else {
                format.setMinimumFractionDigits(fraction.length());
                format.setMaximumFractionDigits(fraction.length());
                format.setDecimalSeparatorAlwaysShown(point >= 0);
            }
            text = format.format(amount);
        }
        formatting = true;
        field.setText(text);
        field.setSelection(text.length());
        formatting = false;
    }
}
