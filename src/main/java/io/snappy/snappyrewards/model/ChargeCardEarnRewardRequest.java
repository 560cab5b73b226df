/*
 * A Parcelable earn-reward request that adds a card number to the fields of EarnRewardRequest.
 * Parceling defers to the parent first and then appends cardNo, so both directions must keep that
 * order.
 */
package io.snappy.snappyrewards.model;

import android.os.Parcel;
import android.os.Parcelable;

import io.snappy.common.model.ORDER_TYPE;

public class ChargeCardEarnRewardRequest extends EarnRewardRequest implements Parcelable {

    public String cardNo;

    public ChargeCardEarnRewardRequest(double billamount, EarnRewardRequest.REWARD_TYPE reward_type, boolean pay_flag, ORDER_TYPE orderType, String punch_code, String cardNo) {
        // The first, fourth and fifth parent arguments are always null for this request type.
        super(null,billamount,reward_type,null,null,pay_flag,orderType,punch_code);
        this.cardNo = cardNo;
    }

    protected ChargeCardEarnRewardRequest(Parcel in) {
        super(in);
        cardNo = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parent writes its fields first, matching the constructor that calls super(in) before
        // reading cardNo.
        super.writeToParcel(dest, flags);

        dest.writeString(cardNo);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ChargeCardEarnRewardRequest> CREATOR = new Creator<ChargeCardEarnRewardRequest>() {
        @Override
        public ChargeCardEarnRewardRequest createFromParcel(Parcel in) {
            return new ChargeCardEarnRewardRequest(in);
        }

        @Override
        public ChargeCardEarnRewardRequest[] newArray(int size) {
            return new ChargeCardEarnRewardRequest[size];
        }
    };
}
