/*
 * Holds a punch card definition: five private translations plus an enabled flag, code, redeem
 * count and image URL, parcelled in a fixed order. The getters resolve a translation for the
 * language code from SnappySingleton through RewardsUtil, each with its own fallback string, and
 * getUnitName picks singular or plural by count.
 */
package io.snappy.snappyrewards.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import io.snappy.common.model.Translation;
import io.snappy.common.util.SnappySingleton;
import io.snappy.snappyrewards.R;
import io.snappy.snappyrewards.util.RewardsUtil;

public class PunchCardDefinitionREST implements Parcelable {

    /**
     * Private, so within this class the getters below are where the language and fallback for each
     * translation are chosen.
     */
    private Translation unitSingularTranslation;
    private Translation unitPluralTranslation;
    private Translation rewardNameTranslation;

    private Translation nameTranslation;
    private Translation descriptionTranslation;


    public boolean enabled;
    public String code;

    public int redeemCount;


    public String imageURL;

    protected PunchCardDefinitionREST(Parcel in) {
        unitSingularTranslation = in.readParcelable(Translation.class.getClassLoader());
        unitPluralTranslation = in.readParcelable(Translation.class.getClassLoader());
        rewardNameTranslation = in.readParcelable(Translation.class.getClassLoader());
        nameTranslation = in.readParcelable(Translation.class.getClassLoader());
        descriptionTranslation = in.readParcelable(Translation.class.getClassLoader());
        // The flag travels as one byte: writeToParcel writes 1 for true and 0 for false, and any
        // nonzero byte reads back as true.
        enabled = in.readByte() != 0;
        code = in.readString();
        redeemCount = in.readInt();
        imageURL = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(unitSingularTranslation, flags);
        dest.writeParcelable(unitPluralTranslation, flags);
        dest.writeParcelable(rewardNameTranslation, flags);
        dest.writeParcelable(nameTranslation, flags);
        dest.writeParcelable(descriptionTranslation, flags);
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeString(code);
        dest.writeInt(redeemCount);
        dest.writeString(imageURL);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PunchCardDefinitionREST> CREATOR = new Creator<PunchCardDefinitionREST>() {
        @Override
        public PunchCardDefinitionREST createFromParcel(Parcel in) {
            return new PunchCardDefinitionREST(in);
        }

        @Override
        public PunchCardDefinitionREST[] newArray(int size) {
            return new PunchCardDefinitionREST[size];
        }
    };

    /**
     * Unlike the unit and reward getters, passes no resource fallback, so the result for a missing
     * translation depends on RewardsUtil.
     */
    public String getName() {
        return RewardsUtil.getTranslationString(nameTranslation, SnappySingleton.getLanguageCode(), null);
    }

    public String getDescription() {
        return RewardsUtil.getTranslationString(descriptionTranslation, SnappySingleton.getLanguageCode(), null);
    }

    /**
     * Falls back to the R.string.reward resource; the Context is needed only to read that string.
     */
    public String getRewardName(Context context) {
        return RewardsUtil.getTranslationString(rewardNameTranslation, SnappySingleton.getLanguageCode(), context.getString(R.string.reward));
    }


    public String getPlural(Context context) {
        return RewardsUtil.getTranslationString(unitPluralTranslation, SnappySingleton.getLanguageCode(), context.getString(R.string.points));
    }

    /**
     * Uses R.string.points as fallback, the same resource getPlural uses.
     */
    public String getSingular(Context context) {
        return RewardsUtil.getTranslationString(unitSingularTranslation,SnappySingleton.getLanguageCode(),context.getString(R.string.points));
    }

    /**
     * Exactly 1 unit takes the singular form; 0, 5 or a negative count take the plural path. For
     * units 3, if the plural lookup with a null fallback returns null, the singular lookup runs
     * instead, falling back to R.string.points.
     */
    public String getUnitName(int units, Context context) {
        if (units == 1) {
            return RewardsUtil.getTranslationString(unitSingularTranslation, SnappySingleton.getLanguageCode(), context.getString(R.string.points));
        }
        String plural = RewardsUtil.getTranslationString(unitPluralTranslation, SnappySingleton.getLanguageCode(), null);
        if (plural == null) {
            // If no plural, default to singular form
            return RewardsUtil.getTranslationString(unitSingularTranslation, SnappySingleton.getLanguageCode(), context.getString(R.string.points));
        }
        return plural;
    }

}
