/*
 * Holds a coded yes/no answer with its translated question text, parceled as code, then question,
 * then the answer as a single byte.
 */
package io.snappy.common.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Questionnaire implements Parcelable {

    public String code;
    public boolean answer;
    public Translation question;

    protected Questionnaire(Parcel in) {
        this.code = in.readString();
        this.question = in.readParcelable(Translation.class.getClassLoader());
        // Any nonzero byte reads as true; writeToParcel writes 1 for true and 0 for false.
        this.answer = in.readByte() != 0;
    }

    /**
     * Leaves question null; writeParcelable writes a null marker for it and readParcelable then
     * returns null.
     */
    public Questionnaire(String code, boolean answer) {
        this.code = code;
        this.answer = answer;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeParcelable(question, flags);
        dest.writeByte((byte)(this.answer?1:0));
    }

    public static final Creator<Questionnaire> CREATOR = new Creator<Questionnaire>() {
        @Override
        public Questionnaire createFromParcel(Parcel in) {
            return new Questionnaire(in);
        }

        @Override
        public Questionnaire[] newArray(int size) {
            return new Questionnaire[size];
        }
    };
}
