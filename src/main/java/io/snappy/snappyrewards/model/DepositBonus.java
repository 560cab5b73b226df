/*
 * Describes a bonus for a deposit range, with a minimum and maximum deposit, bonus points and
 * bonus cash, and is parcelable so bonuses can pass between Android components.
 */
package io.snappy.snappyrewards.model;

import android.os.Parcel;
import android.os.Parcelable;

public class DepositBonus implements Parcelable {
    public double amountDepositMin;
    public double amountDepositMax;
    public int bonusPoints;
    public double bonusCash;

    /**
     * Reads the fields in the same order that writeToParcel writes them; reordering either side
     * shifts every later value.
     */
    protected DepositBonus(Parcel in) {
        amountDepositMin = in.readDouble();
        amountDepositMax = in.readDouble();
        bonusPoints = in.readInt();
        bonusCash = in.readDouble();
    }

    public DepositBonus(){

    }

    public static final Creator<DepositBonus> CREATOR = new Creator<DepositBonus>() {
        @Override
        public DepositBonus createFromParcel(Parcel in) {
            return new DepositBonus(in);
        }

        @Override
        public DepositBonus[] newArray(int size) {
            return new DepositBonus[size];
        }
    };


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(amountDepositMin);
        dest.writeDouble(amountDepositMax);
        dest.writeInt(bonusPoints);
        dest.writeDouble(bonusCash);
    }
}
