/*
 * Records one membership transaction's amounts, bonuses and approval status and parcels them field
 * by field. The nested status enum parcels itself as its ordinal, and getUnpaid derives the open
 * balance from spending and paidAmount.
 */
package io.snappy.snappyrewards.model;

import android.os.Parcel;
import android.os.Parcelable;

public class MembershipTransaction implements Parcelable {

    /**
     * Parcels as its ordinal, so reordering or inserting constants changes which status an already
     * written parcel decodes to.
     */
    public enum TRANSACTION_STATUS implements Parcelable {
        HOLDING, REJECTED, APPROVED;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(ordinal());
        }

        public static final Creator<TRANSACTION_STATUS> CREATOR = new Creator<TRANSACTION_STATUS>() {
            @Override
            public TRANSACTION_STATUS createFromParcel(Parcel in) {
                // An ordinal outside 0..2 throws ArrayIndexOutOfBoundsException instead of
                // returning a status.
                return TRANSACTION_STATUS.values()[in.readInt()];
            }

            @Override
            public TRANSACTION_STATUS[] newArray(int size) {
                return new TRANSACTION_STATUS[size];
            }
        };
    }

    public MembershipTransaction() {
    }


    public String id;
    private String memberId;
    public String storeId;
    public double deposit;
    public double spending;
    public double tips;
    public double paidAmount;
    public long bonusPoints;
    public double bonusCash;

    /**
     * New transactions start as HOLDING; the parcel constructor replaces this with the parcelled
     * value.
     */
    public TRANSACTION_STATUS status = TRANSACTION_STATUS.HOLDING;



    /**
     * Reads in the same order writeToParcel writes: status sits between tips and paidAmount, so
     * moving it on one side only would shift every later field.
     */
    protected MembershipTransaction(Parcel in) {
        id = in.readString();
        memberId = in.readString();
        storeId = in.readString();
        deposit = in.readDouble();
        spending = in.readDouble();
        tips = in.readDouble();
        status = in.readParcelable(TRANSACTION_STATUS.class.getClassLoader());
        paidAmount = in.readDouble();
        bonusPoints = in.readLong();
        bonusCash = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(memberId);
        dest.writeString(storeId);
        dest.writeDouble(deposit);
        dest.writeDouble(spending);
        dest.writeDouble(tips);
        dest.writeParcelable(status, flags);
        dest.writeDouble(paidAmount);
        dest.writeLong(bonusPoints);
        dest.writeDouble(bonusCash);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MembershipTransaction> CREATOR = new Creator<MembershipTransaction>() {
        @Override
        public MembershipTransaction createFromParcel(Parcel in) {
            return new MembershipTransaction(in);
        }

        @Override
        public MembershipTransaction[] newArray(int size) {
            return new MembershipTransaction[size];
        }
    };

    /**
     * Subtracts paidAmount from spending only, ignoring deposit and tips; spending 50.0 and
     * paidAmount 30.0 give 20.0, and an overpayment gives a negative result.
     */
    public double getUnpaid() {
        return spending - paidAmount;
    }
}
