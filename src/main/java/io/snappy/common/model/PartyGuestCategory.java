/*
 * Pairs a category code with a guest count and copies the pair to a Parcel, code first and then
 * number. CREATOR rebuilds it, and Party uses that CREATOR to read its guest category list.
 */
package io.snappy.common.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PartyGuestCategory implements Parcelable {
	String code;
	int number;

	public PartyGuestCategory(String code, int number) {
		this.code = code;
		this.number = number;
	}

    /**
     * Reads in the same order writeToParcel writes, so the two must change together.
     */
    protected PartyGuestCategory(Parcel in) {
        code = in.readString();
        number = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeInt(number);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PartyGuestCategory> CREATOR = new Creator<PartyGuestCategory>() {
        @Override
        public PartyGuestCategory createFromParcel(Parcel in) {
            return new PartyGuestCategory(in);
        }

        @Override
        public PartyGuestCategory[] newArray(int size) {
            return new PartyGuestCategory[size];
        }
    };

    public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}
}
