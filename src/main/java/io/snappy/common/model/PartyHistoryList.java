/*
 * Wraps the ordered list of history entries for a party, parcels it as a typed list, and finds who
 * created the party from the first CREATE entry.
 */
package io.snappy.common.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class PartyHistoryList implements Parcelable {

    public List<PartyHistoryItem> items = new ArrayList<>();

    protected PartyHistoryList() {
    }

    protected PartyHistoryList(Parcel in) {
        // Replaces the default empty list; createTypedArrayList returns null if a null list was
        // written.
        this.items = in.createTypedArrayList(PartyHistoryItem.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(items);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PartyHistoryList> CREATOR = new Creator<PartyHistoryList>() {
        @Override
        public PartyHistoryList createFromParcel(Parcel in) {
            return new PartyHistoryList(in);
        }

        @Override
        public PartyHistoryList[] newArray(int size) {
            return new PartyHistoryList[size];
        }
    };

    /**
     * Returns the operator name of the first item whose action is CREATE, or that item's operator
     * id when the name is null or empty. Returns null if no item has that action. TextUtils.equals
     * lets an item with a null action simply not match.
     */
    public String getCreatedBy() {
        for (PartyHistoryItem item : items) {
            if (TextUtils.equals("CREATE", item.action)) {
                if (!TextUtils.isEmpty(item.operatorName))
                    return item.operatorName;
                return item.operatorId;
            }
        }
        return null;
    }
}
