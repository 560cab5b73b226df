/*
 * Describes a request to earn a POINTS or CASHBACK reward on an amount, with telephone, validation
 * code and QR token, a paid-with-membership flag, and order type and category kept as strings. The
 * Parcel constructor and writeToParcel must keep the same sequence: telephone, amount,
 * validationCode, type, qrCodeToken, paidWithMembership, orderType, category.
 */
package io.snappy.snappyrewards.model;

import android.os.Parcel;
import android.os.Parcelable;

import io.snappy.common.model.ORDER_TYPE;

public class EarnRewardRequest implements Parcelable {
    private String telephone;
    public double amount;
    private String validationCode;
    public REWARD_TYPE type = REWARD_TYPE.POINTS;
    private boolean paidWithMembership = false;

    private String orderType;
    private String category;
    private String qrCodeToken;

    protected EarnRewardRequest(Parcel in) {
        telephone = in.readString();
        amount = in.readDouble();
        validationCode = in.readString();
        // The type is stored by its enum name and restored with valueOf. A null name, or one that
        // is not a REWARD_TYPE constant, throws here, so type must be non-null when written.
        type = REWARD_TYPE.valueOf(in.readString());
        qrCodeToken = in.readString();
        paidWithMembership = in.readByte() != 0;
        orderType = in.readString();
        category = in.readString();
    }

    public static final Creator<EarnRewardRequest> CREATOR = new Creator<EarnRewardRequest>() {
        @Override
        public EarnRewardRequest createFromParcel(Parcel in) {
            return new EarnRewardRequest(in);
        }

        @Override
        public EarnRewardRequest[] newArray(int size) {
            return new EarnRewardRequest[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(telephone);
        dest.writeDouble(amount);
        dest.writeString(validationCode);
        dest.writeString(type.toString());
        dest.writeString(qrCodeToken);
        dest.writeByte((byte) (paidWithMembership ? 1 : 0));
        dest.writeString(orderType);
        dest.writeString(category);
    }

    public enum REWARD_TYPE{
        POINTS, CASHBACK
    }


    public EarnRewardRequest(String telephone, double amount, REWARD_TYPE type, String validationCode, String qrCodeToken, boolean paidWithMembership, ORDER_TYPE orderType, String category){
        this.telephone = telephone;
        this.amount = amount;
        this.validationCode = validationCode;
        this.type = type;
        this.qrCodeToken = qrCodeToken;
        this.paidWithMembership = paidWithMembership;
        // ORDER_TYPE is reduced to its string form at construction, so orderType must be non-null
        // or this line throws NullPointerException.
        this.orderType = orderType.toString();
        this.category = category;
    }
}
