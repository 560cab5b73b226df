/*
 * Holds a list of schedule items and parcels it as a typed list. It also finds the days-of-week
 * item that covers a given day and checks whether every item is empty.
 */
package io.snappy.common.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class Schedule implements Parcelable {

    public List<ScheduleItem> items;

    public Schedule() {
    }

    public Schedule(List<ScheduleItem> items) {
        this.items = items;
    }

    protected Schedule(Parcel in) {
        items = in.createTypedArrayList(ScheduleItem.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(items);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Schedule> CREATOR = new Creator<Schedule>() {
        @Override
        public Schedule createFromParcel(Parcel in) {
            return new Schedule(in);
        }

        @Override
        public Schedule[] newArray(int size) {
            return new Schedule[size];
        }
    };

    /**
     * Returns the first item of type DAYS_OF_WEEK whose days contain the given day, skipping other
     * types and items with no days; returns null when none match.
     */
    public ScheduleItem getItemForDay(ScheduleItem.DAY_OF_WEEK day) {
        for (ScheduleItem item : items) {
            if (item.type != ScheduleItem.TYPE.DAYS_OF_WEEK || item.days == null)
                continue;
            for (ScheduleItem.DAY_OF_WEEK d : item.days) {
                if (day == d) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * True when the list is empty or every item reports itself empty; a single non-empty item
     * makes it false.
     */
    public boolean isEmpty() {
        if (items.isEmpty()) return true;

        for (ScheduleItem item : items) {
            if (!item.isEmpty())
                return false;
        }
        return true;
    }
}
