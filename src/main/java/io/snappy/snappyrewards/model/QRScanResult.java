/*
 * Defines the payload types a scan can produce: one shared Parcelable supertype with a nested
 * class for each kind of code, each holding only the strings (and, for charge cards, one flag)
 * that kind of code carries. A variant is filled either through its field constructor or by
 * reading a Parcel. Every variant writes its fields to the Parcel in one fixed order, and its
 * protected Parcel constructor reads them back in that same order. Its CREATOR rebuilds the right
 * concrete class on the receiving side. Because each variant has its own CREATOR, a result keeps
 * its concrete type when it is passed between components.
 */
package io.snappy.snappyrewards.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Common supertype, so code that hands a scan result on can take any variant as a single
 * Parcelable and find the concrete kind by its class.
 */
public interface QRScanResult extends Parcelable {
    /**
     * Coupon scan carrying four strings; the Parcel layout is code, uuid, customerId, referer.
     */
    class CouponQRResult implements QRScanResult {

        public String code;
        public String uuid;
        public String customerId;
        public String referer;


        /**
         * Leaves every field null; the fields are public and can be set one by one afterwards.
         */
        public CouponQRResult() {
        }

        public CouponQRResult(String code, String uuid, String customerId, String referer) {
            this.code = code;
            this.uuid = uuid;
            this.customerId = customerId;
            this.referer = referer;
        }

        /**
         * Must read in exactly the order writeToParcel writes; swapping two reads would silently
         * put, say, the uuid into code, since all four are strings and no error is raised.
         */
        protected CouponQRResult(Parcel in) {
            code = in.readString();
            uuid = in.readString();
            customerId = in.readString();
            referer = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // A null field is written as a null marker by writeString and comes back as null from
            // readString, so unset fields survive a round trip.
            dest.writeString(code);
            dest.writeString(uuid);
            dest.writeString(customerId);
            dest.writeString(referer);
        }

        @Override
        public int describeContents() {
            // Zero means no file descriptors are carried; the same holds for every variant here.
            return 0;
        }

        /**
         * Android locates this public static field named CREATOR by reflection to unparcel, so
         * renaming it or making it non-static breaks reading this type back.
         */
        public static final Creator<CouponQRResult> CREATOR = new Creator<CouponQRResult>() {
            @Override
            public CouponQRResult createFromParcel(Parcel in) {
                return new CouponQRResult(in);
            }

            @Override
            public CouponQRResult[] newArray(int size) {
                return new CouponQRResult[size];
            }
        };
    }

    /**
     * Punch card scan; same layout as the coupon result but without referer, so the Parcel holds
     * code, uuid, customerId.
     */
    class PunchCardQRResult implements QRScanResult{
        public String code;
        public String uuid;
        public String customerId;

        public PunchCardQRResult() {
        }

        public PunchCardQRResult(String code, String uuid, String customerId) {
            this.code = code;
            this.uuid = uuid;
            this.customerId = customerId;
        }

        protected PunchCardQRResult(Parcel in) {
            code = in.readString();
            uuid = in.readString();
            customerId = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(code);
            dest.writeString(uuid);
            dest.writeString(customerId);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<PunchCardQRResult> CREATOR = new Creator<PunchCardQRResult>() {
            @Override
            public PunchCardQRResult createFromParcel(Parcel in) {
                return new PunchCardQRResult(in);
            }

            @Override
            public PunchCardQRResult[] newArray(int size) {
                return new PunchCardQRResult[size];
            }
        };
    }

    /**
     * Membership card scan holding only the card number.
     */
    class MembershipCardQRResult implements QRScanResult{

        public String cardNo;

        public MembershipCardQRResult() {
        }

        public MembershipCardQRResult(String cardNo) {
            this.cardNo = cardNo;
        }

        protected MembershipCardQRResult(Parcel in) {
            cardNo = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(cardNo);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<MembershipCardQRResult> CREATOR = new Creator<MembershipCardQRResult>() {
            @Override
            public MembershipCardQRResult createFromParcel(Parcel in) {
                return new MembershipCardQRResult(in);
            }

            @Override
            public MembershipCardQRResult[] newArray(int size) {
                return new MembershipCardQRResult[size];
            }
        };
    }

    /**
     * Customer scan holding a single code string.
     */
    class CustomerQRResult implements QRScanResult{
        public String code;

        public CustomerQRResult() {
        }

        public CustomerQRResult(String code) {
            this.code = code;
        }

        protected CustomerQRResult(Parcel in) {
            code = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(code);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<CustomerQRResult> CREATOR = new Creator<CustomerQRResult>() {
            @Override
            public CustomerQRResult createFromParcel(Parcel in) {
                return new CustomerQRResult(in);
            }

            @Override
            public CustomerQRResult[] newArray(int size) {
                return new CustomerQRResult[size];
            }
        };
    }

    /**
     * Pass scan carrying serial number then token, written and read in that order.
     */
    class PKPassQRREsult implements QRScanResult{
        public String serialNo;
        public String token;

        public PKPassQRREsult() {
        }

        public PKPassQRREsult(String serialNo, String token) {
            this.serialNo = serialNo;
            this.token = token;
        }

        protected PKPassQRREsult(Parcel in) {
            serialNo = in.readString();
            token = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(serialNo);
            dest.writeString(token);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<PKPassQRREsult> CREATOR = new Creator<PKPassQRREsult>() {
            @Override
            public PKPassQRREsult createFromParcel(Parcel in) {
                return new PKPassQRREsult(in);
            }

            @Override
            public PKPassQRREsult[] newArray(int size) {
                return new PKPassQRREsult[size];
            }
        };
    }

    /**
     * Gift card scan; unlike most variants it has no no-argument constructor, so code outside the
     * Parcel path must supply all three values up front.
     */
    class GiftCardQRResult implements QRScanResult{
        public String code;
        public String storeId;
        public String groupId;

        public GiftCardQRResult(String code, String storeId, String groupId) {
            this.code = code;
            this.storeId = storeId;
            this.groupId = groupId;
        }

        protected GiftCardQRResult(Parcel in) {
            code = in.readString();
            storeId = in.readString();
            groupId = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(code);
            dest.writeString(storeId);
            dest.writeString(groupId);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<GiftCardQRResult> CREATOR = new Creator<GiftCardQRResult>() {
            @Override
            public GiftCardQRResult createFromParcel(Parcel in) {
                return new GiftCardQRResult(in);
            }

            @Override
            public GiftCardQRResult[] newArray(int size) {
                return new GiftCardQRResult[size];
            }
        };
    }

    /**
     * Plain barcode result holding the raw code, again with no no-argument constructor.
     */
    class BarCodeResult implements QRScanResult{

        public String code;

        public BarCodeResult(String code) {
            this.code = code;
        }

        protected BarCodeResult(Parcel in) {
            code = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(code);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<BarCodeResult> CREATOR = new Creator<BarCodeResult>() {
            @Override
            public BarCodeResult createFromParcel(Parcel in) {
                return new BarCodeResult(in);
            }

            @Override
            public BarCodeResult[] newArray(int size) {
                return new BarCodeResult[size];
            }
        };
    }

    /**
     * Charge card scan with card number, access token and a membership flag.
     */
    class ChargeCardQRResult implements QRScanResult{

        public String cardNo;
        public String accessToken;

        public boolean isMembership;

        public ChargeCardQRResult() {
        }

        public ChargeCardQRResult(String cardNo, String accessToken, boolean isMembership) {
            this.cardNo = cardNo;
            this.accessToken = accessToken;
            this.isMembership = isMembership;
        }

        protected ChargeCardQRResult(Parcel in) {
            cardNo = in.readString();
            accessToken = in.readString();
            // Any non-zero byte reads as true, matching the 1 or 0 that writeToParcel stores for
            // the flag.
            isMembership = in.readByte() != 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(cardNo);
            dest.writeString(accessToken);
            // Parcel writing here uses a byte for the boolean, so the flag costs one byte and is
            // rebuilt by the non-zero test in the Parcel constructor.
            dest.writeByte((byte) (isMembership ? 1 : 0));
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<ChargeCardQRResult> CREATOR = new Creator<ChargeCardQRResult>() {
            @Override
            public ChargeCardQRResult createFromParcel(Parcel in) {
                return new ChargeCardQRResult(in);
            }

            @Override
            public ChargeCardQRResult[] newArray(int size) {
                return new ChargeCardQRResult[size];
            }
        };
    }
}
