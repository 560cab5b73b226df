/*
 * Describes a redeemable reward with points, credit, cash value, images and an option type, and
 * copies most fields to a Parcel. rewardOption is not written, so an item read back from a parcel
 * has no translations, and getName returns null for it. getOptionType treats a missing option type
 * as ITEM.
 */
package io.snappy.common.model;

import android.os.Parcel;
import android.os.Parcelable;

public class RewardsItem implements Parcelable {

    public enum OPTION_TYPE {
        ITEM, VARIABLE_CASH, FIXED_CASH
    }

    public String id;

    /**
     * Defaults apply to items built with the no-arg constructor; the Parcel constructor overwrites
     * each one.
     */
    public int redeemPoints = 0;

    public double redeemCredit = 0;

    public boolean enabled = true;

    public String imageURL;

    public String rectangleImageURL;

    public double cashValue;

    private Translation rewardOption;

    private String rewardName;

    private OPTION_TYPE optionType;

    public RewardsItem() {
    }

    /**
     * Reads in the order writeToParcel writes; cashValue comes last even though it is declared
     * earlier.
     */
    protected RewardsItem(Parcel in) {
        id = in.readString();
        redeemPoints = in.readInt();
        redeemCredit = in.readDouble();
        enabled = in.readByte() != 0;
        imageURL = in.readString();
        rectangleImageURL = in.readString();
        rewardName = in.readString();
        // writeToParcel writes null when no option type is set
        String optionTypeName = in.readString();
        optionType = optionTypeName == null ? null : OPTION_TYPE.valueOf(optionTypeName);
        cashValue = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeInt(redeemPoints);
        dest.writeDouble(redeemCredit);
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeString(imageURL);
        dest.writeString(rectangleImageURL);
        dest.writeString(rewardName);
        dest.writeString(optionType == null ? null : optionType.toString());
        dest.writeDouble(cashValue);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<RewardsItem> CREATOR = new Creator<RewardsItem>() {
        @Override
        public RewardsItem createFromParcel(Parcel in) {
            return new RewardsItem(in);
        }

        @Override
        public RewardsItem[] newArray(int size) {
            return new RewardsItem[size];
        }
    };

    /**
     * A null optionType reads as ITEM, but the field itself stays null, so writeToParcel still
     * writes null for it.
     */
    public OPTION_TYPE getOptionType() {
        return optionType == null ? OPTION_TYPE.ITEM : optionType;
    }

    /**
     * Returns the value whose lang equals currentLang, or else the first translation's value.
     * Returns null when there is no rewardOption or it has no translations. Example: with
     * translations en and fr and currentLang de, the en value is returned.
     */
    public String getName(String currentLang) {
        if (this.rewardOption != null && this.rewardOption.translations != null && !this.rewardOption.translations.isEmpty() ) {
            for (TranslationItem item : this.rewardOption.translations) {
                if (item.lang.equals(currentLang)) {
                    return item.value;
                }
            }
            return this.rewardOption.translations.get(0).value;
        }
        return null;
    }
}
