/*
 * Builds a phone number input from a country calling code, shown as a spinner or a fixed label,
 * and an EditText that formats digits as they are typed. init inflates the layout, reads styled
 * attributes and builds the Region list from the current store's allowed area codes. It then
 * chooses between hiding the code, showing a single label, or showing a spinner whose selection
 * swaps the formatter and length limit. The region list is kept in static fields shared by all
 * instances. getTelephone, hasValidPhoneNumber and getFormattedTelephone read back whatever that
 * setup produced, and setTelephone splits an incoming number across the two parts.
 */
package io.snappy.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;
import io.snappy.common.R;
import io.snappy.common.model.Store;
import io.snappy.common.util.SnappySingleton;
import io.snappy.common.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SnappyTelephoneField
        extends RelativeLayout {
    Spinner countryCode;
    EditText telephoneField;
    TextView countryCodeLabel;

    /**
     * These styling values default in init from resources and the field's current hint colour,
     * then styled attributes override them; the adapter reads textColor and textSize each time it
     * binds a row.
     */
    String hint;
    int textColor;
    float textSize;
    int hintColor;

    PhoneNumberFormattingTextWatcher textWatcher;
    PhoneNumberUtil phoneNumberUtil;

    SpinnerAdapter spinnerAdapter;

    /**
     * Entries are in display order, and spinner positions map directly to indexes here, which
     * onItemSelected relies on.
     */
    List<Region> areaCodes = new ArrayList<Region>();

    public SnappyTelephoneField(Context context) {
        super(context);

        init(context, null);
    }

    public SnappyTelephoneField(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    public SnappyTelephoneField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context, attrs);
    }

    /**
     * One selectable calling code: displayCode is '+' plus callingCode, and regionFlag is a
     * drawable id that stays zero when no flag was set.
     */
    private static class Region implements Comparable<Region> {
        String displayCode;
        Integer callingCode;
        String regionCode;
        int regionFlag;

        @Override
        public int compareTo(Region r) {
            // Orders by calling code, then by region code, with a missing region code placed after
            // a present one. Example: +1 CA sorts before +1 US, and both come before +44 GB.
            if (this.callingCode.equals(r.callingCode)) {
                if ( (this.regionCode != null) && (r.regionCode != null) ) {
                    return this.regionCode.compareTo(r.regionCode);
                }
                if (this.regionCode != null)
                    return -1;
                if (r.regionCode != null)
                    return 1;
                return 0;
            }
            return this.callingCode.compareTo(r.callingCode);
        }
    }

    /**
     * Turns one backend entry into a Region. The entry is either a numeric calling code such as
     * '44' or a region code such as 'GB', told apart by whether it parses as an integer. Any
     * exception while building returns null, and both callers skip null entries.
     */
    private Region createRegionFromBackendSetting(String code) {
        Integer call = null;
        try {
            call = Integer.parseInt(code);
        } catch (Exception ex) { }
        try {
            Region newArea = new Region();
            if (call == null) {
                newArea.regionCode = code;
                newArea.callingCode = phoneNumberUtil.getCountryCodeForRegion(code);
                newArea.regionFlag = Utils.localeToImageId(getContext(), code);
            } else {
                newArea.regionCode = phoneNumberUtil.getRegionCodeForCountryCode(call);
                newArea.callingCode = call;
                // 'ZZ' is the library's unknown-region code for a calling code with no region, so
                // no flag lookup is made and regionFlag stays zero, which the adapter shows as no
                // flag.
                if (!"ZZ".equalsIgnoreCase(newArea.regionCode))
                    newArea.regionFlag = Utils.localeToImageId(getContext(), newArea.regionCode);
            }
            newArea.displayCode = "+" + newArea.callingCode.toString();

            return newArea;
        } catch (Exception ex) {
            // don't need to do anything here.
            return null;
        }
    }

    /**
     * Static, so a built list is reused by every field created later in the process; init clears
     * it when the store id differs from cachedStore.
     */
    static List<Region> cachedList;
    static String cachedStore;

    /**
     * Hides both ways of showing the code, so getTelephone falls back to calling code 1.
     */
    public void hideAreaCode() {
        countryCode.setVisibility(View.GONE);
        countryCodeLabel.setVisibility(View.GONE);
    }

    private void init(Context context, AttributeSet attrs) {
        // The number utility must exist before the region list is built, because
        // createRegionFromBackendSetting and the 'all' branch both call it.
        phoneNumberUtil = PhoneNumberUtil.createInstance(context);

        inflate(getContext(), R.layout.view_snappy_telephone_field, this);

        countryCode = findViewById(R.id.country_code);
        telephoneField = findViewById(R.id.telephone);
        // Formatting starts with the app-wide country code; the single-code branch and a spinner
        // selection replace this watcher.
        textWatcher = new PhoneNumberFormattingTextWatcher(SnappySingleton.getCountryCode());
        telephoneField.addTextChangedListener(textWatcher);

        countryCodeLabel = findViewById(R.id.country_code_label);

        textColor = ContextCompat.getColor(context, R.color.tertiary_label_color);
        // getDimensionPixelSize and getDimension both return pixels, which is why sizes are later
        // applied with COMPLEX_UNIT_PX.
        textSize = context.getResources().getDimensionPixelSize(R.dimen.normal_font_size);
        hintColor = telephoneField.getCurrentHintTextColor();

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SnappyTelephoneField, 0, 0);
            try {
                textColor = a.getColor(R.styleable.SnappyTelephoneField_stf_textColor, textColor);
                textSize = a.getDimension(R.styleable.SnappyTelephoneField_stf_textSize, textSize);
                hint = a.getString(R.styleable.SnappyTelephoneField_stf_hint);
                hintColor = a.getColor(R.styleable.SnappyTelephoneField_stf_hintColor, hintColor);
            } finally {
                a.recycle();
            }
        }

        Store s = SnappySingleton.getStore();
        // With no store the list is empty and the cache is kept, so only a previously cached list
        // can supply codes.
        List<String> regions = (s == null)
                ? new ArrayList<String>()
                : s.features.allowedInternationAreaCodes;

        if (s != null) {
            if (!s.getStoreId().equals(cachedStore))
                cachedList = null;
        }

        if (cachedList != null) {
            areaCodes.addAll(cachedList);
        } else if ( (regions.size() > 0) && regions.get(0).equalsIgnoreCase("all") ) {
            for (String code : phoneNumberUtil.getSupportedRegions()) {
                Region newArea = new Region();
                newArea.regionCode = code;
                newArea.regionFlag = Utils.localeToImageId(getContext(), code);
                newArea.callingCode = phoneNumberUtil.getCountryCodeForRegion(code);
                newArea.displayCode = "+" + newArea.callingCode;
                areaCodes.add(newArea);
            }
            // Sorting uses Region.compareTo, so the list runs by calling code and then by region
            // code.
            Collections.sort(areaCodes);

            // Index 0 holds 'all', so only the later entries are processed. Each region that
            // shares a pinned entry's calling code is removed, walking backwards so removals do
            // not shift indexes not yet visited.
            for (int i = regions.size() - 1; i >= 1; i--) {
                String cd = regions.get(i);
                Integer call = null;
                try {
                    call = Integer.parseInt(cd);
                } catch (Exception ex) { }

                if (call != null) {
                    for (int j = areaCodes.size() - 1; j >= 0; j--)
                        if (call.equals(areaCodes.get(j).callingCode))
                            areaCodes.remove(j);
                } else {
                    Integer ccNum = phoneNumberUtil.getCountryCodeForRegion(cd);
                    for (int j = areaCodes.size() - 1; j >= 0; j--)
                        if (ccNum.equals(areaCodes.get(j).callingCode))
                            areaCodes.remove(j);
                }
            }

            // Inserting at index 0 while walking backwards leaves the pinned entries at the front
            // in their configured order. Example: ['all', '1', '44'] removes all +1 and +44
            // regions, then inserts +44 and then +1 at the front, giving +1, +44, then the sorted
            // rest.
            for (int i = regions.size() - 1; i >= 1; i--) {
                Region newArea = createRegionFromBackendSetting(regions.get(i));
                if (newArea != null)
                    areaCodes.add(0, newArea);
            }

            cachedList = new ArrayList<Region>();
            cachedList.addAll(areaCodes);
        } else if (!regions.isEmpty()) {
            // Without 'all', the entries are used in backend order and are not sorted.
            for (String call : regions) {
                Region newArea = createRegionFromBackendSetting(call);
                if (newArea != null)
                    areaCodes.add(newArea);
            }

            cachedList = new ArrayList<Region>();
            cachedList.addAll(areaCodes);
        }

        /* Make sure all the text settings get set up correctly */
        telephoneField.setTextColor(textColor);
        telephoneField.setHintTextColor(hintColor);
        telephoneField.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        telephoneField.setHint(hint);
        countryCodeLabel.setTextColor(textColor);
        countryCodeLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        // No codes hides the code container, one code is shown as fixed text, and two or more get
        // a spinner.
        if (areaCodes.isEmpty()) {
            findViewById(R.id.cc_container).setVisibility(View.GONE);
        } else if (areaCodes.size() == 1) {
            Region r = areaCodes.get(0);
            int maxLength = Utils.getMaxTelephoneLengthFromTelephoneCode(r.callingCode.toString());

            countryCode.setVisibility(View.GONE);
            countryCodeLabel.setVisibility(View.VISIBLE);
            countryCodeLabel.setText(r.displayCode);

            // With one code the region cannot change, so the formatter and length limit are set
            // once here; the old watcher comes off first so two formatters never act on the same
            // text.
            telephoneField.removeTextChangedListener(textWatcher);
            textWatcher = new PhoneNumberFormattingTextWatcher(r.regionCode);
            telephoneField.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
            telephoneField.addTextChangedListener(textWatcher);
        } else {
            countryCode.setVisibility(View.VISIBLE);
            countryCodeLabel.setVisibility(View.GONE);

            spinnerAdapter = new SpinnerAdapter(context, R.layout.area_code_spinner_item, areaCodes);
            countryCode.setAdapter(spinnerAdapter);

            countryCode.setSelection(0);
            countryCode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The old watcher is removed before the new one is added, so only one
                    // formatter acts on the text.
                    if (textWatcher != null)
                        telephoneField.removeTextChangedListener(textWatcher);

                    Region r = areaCodes.get(position);
                    String country = r.regionCode;
                    int maxLength = Utils.getMaxTelephoneLengthFromTelephoneCode(r.callingCode.toString());

                    textWatcher = new PhoneNumberFormattingTextWatcher(country);
                    telephoneField.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
                    telephoneField.addTextChangedListener(textWatcher);

                    // Resetting the text to bare digits makes the new watcher reformat it from
                    // scratch, and the cursor then goes to the end. Example: '(416) 555-0100'
                    // becomes '4165550100' before it is reformatted.
                    String tel = telephoneField.getText().toString();
                    tel = tel.replaceAll("\\D", "");
                    telephoneField.setText(null);
                    telephoneField.setText(tel);
                    telephoneField.setSelection(telephoneField.getText().length());
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    if (textWatcher != null)
                        telephoneField.removeTextChangedListener(textWatcher);

                    /* This is the default if we don't otherwise have a value */
                    textWatcher = new PhoneNumberFormattingTextWatcher("CA");
                    telephoneField.setFilters(new InputFilter[] {new InputFilter.LengthFilter(16)});
                    telephoneField.addTextChangedListener(textWatcher);

                    String tel = telephoneField.getText().toString();
                    tel = tel.replaceAll("\\D", "");
                    telephoneField.setText(null);
                    telephoneField.setText(tel);
                    telephoneField.setSelection(tel.length());
                }
            });
        }
    }

    /**
     * Strips formatting from the typed number and pairs it with the calling code from whichever
     * control is visible: the selected spinner Region, else the digits of the fixed label, else
     * '1'. The code '+1' is passed on as an empty string. Example: spinner on +44 with text '07700
     * 900123' passes '07700900123' and '+44'.
     */
    public String getTelephone() {
        String phoneNumber = telephoneField.getText().toString();
        phoneNumber = phoneNumber.replaceAll("\\D", "");
        String cc;
        if (countryCode.getVisibility() == VISIBLE) {
            Object item = countryCode.getSelectedItem();
            if (item instanceof Region) {
                Region r = (Region) item;
                cc = r.callingCode.toString();
            } else {
                cc = "1";
            }
        } else if (countryCodeLabel.getVisibility() == VISIBLE) {
            cc = countryCodeLabel.getText().toString().replaceAll("\\D", "");
        } else {
            cc = "1";
        }

        cc = "+" + cc;
        cc = ("+1".equals(cc)) ? "" : cc;
        return Utils.formatE164PhoneNumber(phoneNumber, cc);
    }

    public void setError(CharSequence error) {
        telephoneField.setError(error);
    }

    /**
     * Judges validity only by the length of the string that getTelephone returns, using ranges per
     * code. Example: '+61' plus nine digits is 12 characters and passes; any other '+' number
     * needs at least 12, and one without '+' must be exactly 10.
     */
    public boolean hasValidPhoneNumber() {
        String telephoneNumber = this.getTelephone();
        if (telephoneNumber.startsWith("+86")) {
            return (telephoneNumber.length() == 14) || (telephoneNumber.length() == 13);
        } else if (telephoneNumber.startsWith("+61")) {
            return telephoneNumber.length() == 12;
        } else if (telephoneNumber.startsWith("+44")) {
            return (telephoneNumber.length() >= 12) && (telephoneNumber.length() <= 14);
        } else if (telephoneNumber.startsWith("+65")) {
            return telephoneNumber.length() == 11;
        } else if (telephoneNumber.startsWith("+60")) {
            return (telephoneNumber.length() >= 11) && (telephoneNumber.length() <= 14);
        } else if (telephoneNumber.startsWith("+")) {
            return (telephoneNumber.length() >= 12);
        }  else {
            return (telephoneNumber.length() == 10);
        }
    }

    public void setHint(CharSequence hint) {
        telephoneField.setHint(hint);
    }

    public void setTelephone(String phoneNumber) {
        if (phoneNumber == null) {
            telephoneField.setText(null);
            countryCode.setSelection(0);

            return;
        }

        // Spinner entries are searched in order and the first Region whose calling code prefixes
        // the digits wins, so list order decides between codes that share leading digits. Example:
        // '447700900123' with entries +1 and +44 skips +1, selects +44 and puts '7700900123' in
        // the field.
        telephoneField.setText(null);
        phoneNumber = phoneNumber.replaceAll("\\D", "");
        boolean found = false;
        if ((spinnerAdapter != null) && (spinnerAdapter.getCount() > 0)) {
            for (int i=0; i < spinnerAdapter.getCount(); i++) {
                Region r = spinnerAdapter.getItem(i);
                if ( (r != null) && phoneNumber.startsWith(r.callingCode.toString()) ) {
                    countryCode.setSelection(i);
                    telephoneField.setText(phoneNumber.substring(r.callingCode.toString().length()));
                    found = true;
                    break;
                }
            }
            if (!found) {
                countryCode.setSelection(0);
                telephoneField.setText(phoneNumber);
            }
        } else {
            telephoneField.setText(phoneNumber);
        }
    }

    /**
     * Only a selected spinner Region adds a prefix, giving '+44 ' followed by the field text; with
     * a fixed label or no code the field text is returned alone.
     */
    public String getFormattedTelephone() {
        Object item = countryCode.getSelectedItem();

        if (item instanceof Region) {
            Region r = (Region) item;
            String tel = r.displayCode + " " + telephoneField.getText().toString();

            return tel;
        } else {
            return telephoneField.getText().toString();
        }
    }

    public EditText getInputField() {
        return telephoneField;
    }

    /**
     * Spinner rows take the new colour only when next bound, since the adapter reads textColor in
     * getView and getDropDownView.
     */
    public void setTextColor(@ColorInt int color) {
        textColor = color;
        telephoneField.setTextColor(textColor);
        countryCodeLabel.setTextColor(textColor);
    }

    /**
     * Binds Region entries to the spinner, reusing convertView and reapplying colour and size on
     * every bind because a recycled row keeps its old settings.
     */
    private class SpinnerAdapter
            extends ArrayAdapter<Region> {
        SpinnerAdapter(Context context, int layoutId, List<Region> items) {
            super(context, layoutId, 0, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.area_code_spinner_item, parent, false);
            }

            TextView label = convertView.findViewById(R.id.item_label);
            label.setTextColor(textColor);
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

            Region item = getItem(position);
            ImageView flag = convertView.findViewById(R.id.item_flag);

            if (item != null) {
                label.setText(item.displayCode);
                flag.setVisibility(View.VISIBLE);

                // In the closed spinner a missing flag is made INVISIBLE, so the label keeps its
                // position.
                if (item.regionFlag != 0)
                    flag.setImageDrawable(ContextCompat.getDrawable(getContext(), item.regionFlag));
                else
                    flag.setVisibility(View.INVISIBLE);
            } else {
                flag.setVisibility(View.GONE);
            }

            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.area_code_spinner_item, parent, false);
            }

            TextView label = convertView.findViewById(R.id.item_label);
            label.setTextColor(textColor);
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

            Region item = getItem(position);
            ImageView flag = convertView.findViewById(R.id.item_flag);

            if (item != null) {
                label.setText(item.displayCode);
                flag.setVisibility(View.VISIBLE);
                if (item.regionFlag != 0)
                    flag.setImageDrawable(ContextCompat.getDrawable(getContext(), item.regionFlag));
                else
                    flag.setImageDrawable(null);

                // Codes above 100 are three digits long, so the label shrinks to 60 percent; for
                // example a 30px size becomes 18px. The size was reset just above because a
                // recycled row may still carry the smaller size.
                if (item.callingCode > 100)
                    label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * 0.6f);
            } else {
                flag.setVisibility(View.GONE);
            }

            return convertView;
        }
    }
}
