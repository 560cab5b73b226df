/*
 * Holds one language-tagged text value and lets Android pass it between components as a Parcel.
 * The copy constructor and the parcel constructor each fill the same two fields.
 */
package io.snappy.common.model;

import android.os.Parcel;
import android.os.Parcelable;

public class TranslationItem implements Parcelable {
    public String lang;
    public String value;

    public TranslationItem() {
    }

    public TranslationItem(TranslationItem translationItem) {
        lang = translationItem.lang;
        value = translationItem.value;
    }

    public TranslationItem(String lang, String value) {
        this.lang = lang;
        this.value = value;
    }

    /**
     * Fields are read in the same order that writeToParcel writes them, lang then value. Changing
     * one order without the other would swap the two fields.
     */
    protected TranslationItem(Parcel in) {
        lang = in.readString();
        value = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(lang);
        dest.writeString(value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TranslationItem> CREATOR = new Creator<TranslationItem>() {
        @Override
        public TranslationItem createFromParcel(Parcel in) {
            return new TranslationItem(in);
        }

        @Override
        public TranslationItem[] newArray(int size) {
            return new TranslationItem[size];
        }
    };
}
