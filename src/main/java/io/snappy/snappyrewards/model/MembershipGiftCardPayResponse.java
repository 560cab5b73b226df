/*
 * Carries the outcome of a membership gift card payment (status, payload and request id) and moves
 * it between Android components as a Parcel. The constructor reads the fields in exactly the order
 * writeToParcel writes them, so the two must change together.
 */
package io.snappy.snappyrewards.model;

import android.os.Parcel;
import android.os.Parcelable;

public class MembershipGiftCardPayResponse implements Parcelable {
    /**
     * Starts as FAILURE, but the parcel constructor overwrites it with the parcelled value, which
     * can be null.
     */
    public String status="FAILURE";
    public MembershipGiftCardPayData data;
    public String requestId;

    protected MembershipGiftCardPayResponse(Parcel in) {
        status = in.readString();
        data = in.readParcelable(MembershipGiftCardPayData.class.getClassLoader());
        requestId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(status);
        dest.writeParcelable(data, flags);
        dest.writeString(requestId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MembershipGiftCardPayResponse> CREATOR = new Creator<MembershipGiftCardPayResponse>() {
        @Override
        public MembershipGiftCardPayResponse createFromParcel(Parcel in) {
            return new MembershipGiftCardPayResponse(in);
        }

        @Override
        public MembershipGiftCardPayResponse[] newArray(int size) {
            return new MembershipGiftCardPayResponse[size];
        }
    };
}
