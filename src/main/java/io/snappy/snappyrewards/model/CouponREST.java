/*
 * A coupon as received from the server, made Parcelable so it can travel in intents, with an
 * optional nested eligibility result. isEligible, shouldShow and getRuleDescriptions all treat a
 * missing eligibility result as not eligible, not shown and having no rules. compareTo ranks
 * coupons by uuid presence, then eligibility, then name. The Parcel constructor and writeToParcel
 * must read and write fields in the same order, including the trailing manuallyControlled byte.
 */
package io.snappy.snappyrewards.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class CouponREST implements Comparable<CouponREST>, Parcelable {

    public String code; //coupon code
    public String uuid;

    public String storeName;

    public String name;
    public String description;
    public String imageUrl;

    public boolean manuallyControlled;

    private EligibilityResult eligibilityResult;

    /**
     * Sort keys in priority order: a coupon with a uuid comes before one without; an eligible
     * coupon comes before an ineligible one; then names compare alphabetically, with named before
     * unnamed. For example, an eligible "Zeta" and an ineligible "Alpha", both with uuids, sort
     * Zeta first because eligibility is checked before the name. Two coupons with empty names and
     * equal other keys compare as 0.
     */
    @Override
    public int compareTo(CouponREST other) {

        if (TextUtils.isEmpty(uuid) && !TextUtils.isEmpty(other.uuid)) {
            return 1;
        }
        if (!TextUtils.isEmpty(uuid) && TextUtils.isEmpty(other.uuid)) {
            return -1;
        }
        if (isEligible() && !other.isEligible()) {
            return -1;
        }
        if (!isEligible() && other.isEligible()) {
            return 1;
        }
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(other.name)) {
            return name.compareTo(other.name);
        } else if (TextUtils.isEmpty(name) && !TextUtils.isEmpty(other.name)) {
            return 1;
        } else if (!TextUtils.isEmpty(name) && TextUtils.isEmpty(other.name)) {
            return -1;
        } else {
            return 0;
        }

    }

    public boolean isEligible() {
        // A null eligibility result counts as not eligible.
        return eligibilityResult != null && eligibilityResult.isEligible;
    }

    /**
     * Visible when eligible, or when ineligible but flagged to show anyway; a null result hides
     * the coupon.
     */
    public boolean shouldShow() {
        return eligibilityResult != null && (eligibilityResult.isEligible || eligibilityResult.shouldShowIfNotEligible);
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * With no eligibility result a new empty list is returned; otherwise the nested list itself is
     * returned, not a copy.
     */
    public List<String> getRuleDescriptions() {
        if (eligibilityResult == null) {
            return new ArrayList<>();
        }
        return eligibilityResult.ruleDescriptions;
    }

    /**
     * Defaults are not eligible, not shown when ineligible, and an empty rule list.
     */
    private static class EligibilityResult implements Parcelable {

        public boolean shouldShowIfNotEligible = false;
        public boolean isEligible = false;
        public List<String> ruleDescriptions = new ArrayList<>();

        protected EligibilityResult(Parcel in) {
            shouldShowIfNotEligible = in.readByte() != 0;
            isEligible = in.readByte() != 0;
            ruleDescriptions = in.createStringArrayList();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeByte((byte) (shouldShowIfNotEligible ? 1 : 0));
            dest.writeByte((byte) (isEligible ? 1 : 0));
            dest.writeStringList(ruleDescriptions);
        }

        public static final Creator<EligibilityResult> CREATOR = new Creator<EligibilityResult>() {
            @Override
            public EligibilityResult createFromParcel(Parcel in) {
                return new EligibilityResult(in);
            }

            @Override
            public EligibilityResult[] newArray(int size) {
                return new EligibilityResult[size];
            }
        };
    }

    protected CouponREST(Parcel in) {
        code = in.readString();

        uuid = in.readString();

        storeName = in.readString();

        name = in.readString();
        description = in.readString();
        imageUrl = in.readString();

        // The nested result is read with its own class loader and may come back null, which the
        // accessors above handle.
        eligibilityResult = in.readParcelable(EligibilityResult.class.getClassLoader());

        manuallyControlled = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes in exactly the order the Parcel constructor reads; adding a field means changing both
     * at the same position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);

        dest.writeString(uuid);

        dest.writeString(storeName);

        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(imageUrl);

        dest.writeParcelable(eligibilityResult, flags);

        dest.writeByte((byte) (manuallyControlled ? 1 : 0));
    }

    public static final Creator<CouponREST> CREATOR = new Creator<CouponREST>() {
        @Override
        public CouponREST createFromParcel(Parcel in) {
            return new CouponREST(in);
        }

        @Override
        public CouponREST[] newArray(int size) {
            return new CouponREST[size];
        }
    };
}
