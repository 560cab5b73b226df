/*
 * Holds one text in several languages as a list of TranslationItem entries, each pairing a
 * language code with a value. getStringForLang picks a value with a fallback, setStringForLang
 * adds, replaces or removes one language's entry, and isEmpty reports whether any non-empty value
 * exists. The list is parcelled as a typed list.
 */
package io.snappy.common.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class Translation implements Parcelable {
    public List<TranslationItem> translations = new ArrayList<>();

    public Translation() {
    }

    /**
     * Builds a new list with a new TranslationItem for each entry, so adding or removing entries
     * here does not change origin's list.
     */
    public Translation(Translation origin) {
        for (TranslationItem item : origin.translations) {
            TranslationItem newItem = new TranslationItem(item);
            this.translations.add(newItem);
        }
    }

    protected Translation(Parcel in) {
        translations = in.createTypedArrayList(TranslationItem.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(translations);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Translation> CREATOR = new Creator<Translation>() {
        @Override
        public Translation createFromParcel(Parcel in) {
            return new Translation(in);
        }

        @Override
        public Translation[] newArray(int size) {
            return new Translation[size];
        }
    };

    /**
     * True when the list is null or empty, or when every entry's value is null or empty.
     */
    public boolean isEmpty() {
        if (translations != null && !translations.isEmpty()) {
            for (TranslationItem translation : translations) {
                if (translation.value != null && !translation.value.isEmpty()) return false;
            }
        }
        return true;
    }

    /**
     * Returns the first non-empty value whose language equals lang; failing that, the first
     * non-null value seen among other languages' entries, which may be an empty string. For [fr
     * "Bonjour", en "Hello"], lang "en" gives "Hello", while "de" and null both give "Bonjour". An
     * entry in the requested language with an empty value is neither returned nor used as the
     * fallback.
     */
    public String getStringForLang(String lang) {
        String anyString = null;
        if (translations != null && !translations.isEmpty()) {
            for (TranslationItem translation : translations) {
                if (lang != null && lang.equals(translation.lang)) {
                    String str = translation.value;
                    if (!TextUtils.isEmpty(str)) return str;
                } else if (anyString == null && translation.value != null)
                    anyString = translation.value;
            }
        }
        return anyString;
    }

    /**
     * lang must be non-null because lang.equals is called on it. Only the first entry with that
     * language is updated, or removed when str is null. A null str with no matching entry changes
     * nothing.
     */
    public void setStringForLang(String str, String lang) {
        if (translations == null) {
            translations = new ArrayList<>();
        }
        for (int i = 0; i < translations.size(); i++) {
            TranslationItem t = translations.get(i);
            if (lang.equals(t.lang)) {
                if (str == null) translations.remove(i);
                else t.value = str;
                return;
            }
        }
        if (str != null) {
            TranslationItem t = new TranslationItem();
            t.lang = lang;
            t.value = str;
            translations.add(t);
        }
    }

}
