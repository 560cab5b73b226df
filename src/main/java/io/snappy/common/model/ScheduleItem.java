/*
 * Describes a schedule entry of a type, a list of weekdays and a list of time ranges, and can be
 * written to and rebuilt from an Android Parcel in a fixed field order. getUnavailableRanges sorts
 * the ranges in place and returns the uncovered gaps on a 0 to 24 scale. The nested enums travel
 * through a Parcel as their ordinals. DAY_OF_WEEK.of maps a 1-based day number to a constant.
 */
package io.snappy.common.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ScheduleItem implements Parcelable {

    public TYPE type = TYPE.DAYS_OF_WEEK;
    public List<DAY_OF_WEEK> days = new ArrayList<>();
    public List<TimeRange> timeRange = new ArrayList<>();

    public ScheduleItem() {}

    /**
     * Replaces the default days list with one holding just d, and adds a single range from
     * fromTime to toTime.
     */
    public ScheduleItem(DAY_OF_WEEK d, double fromTime, double toTime) {
        this.days = new ArrayList<>(1);
        this.days.add(d);
        this.timeRange.add(new TimeRange(fromTime, toTime));
    }

    /**
     * Copies the day constants into this item's own list and builds each range with new
     * TimeRange(tr), so the range lists are separate objects.
     */
    public ScheduleItem(ScheduleItem item) {
        type = item.type;
        if (item.days != null) {
            days.addAll(item.days);
        }
        for (TimeRange tr : item.timeRange) {
            timeRange.add(new TimeRange(tr));
        }
    }

    /**
     * Days are copied into this item's list, but the timeRange list is stored as given, so sorting
     * it later also reorders the caller's list.
     */
    public ScheduleItem(List<DAY_OF_WEEK> days, List<TimeRange> timeRange) {
        this.days.clear();
        this.days.addAll(days);

        this.timeRange = timeRange;
    }

    /**
     * Reads type, days and timeRange in the same order writeToParcel writes them; changing either
     * order breaks the other.
     */
    protected ScheduleItem(Parcel in) {
        type = in.readParcelable(TYPE.class.getClassLoader());
        days = in.createTypedArrayList(DAY_OF_WEEK.CREATOR);
        timeRange = in.createTypedArrayList(TimeRange.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(type, flags);
        dest.writeTypedList(days);
        dest.writeTypedList(timeRange);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public enum TYPE implements Parcelable {

        // @formatter:off
        DAYS_OF_WEEK
        // @formatter:off

        ;

        TYPE() {}

        public static final Creator<TYPE> CREATOR = new Creator<TYPE>() {
            @Override
            public TYPE createFromParcel(Parcel in) {
                // The int is the ordinal written by writeToParcel, used as an index into values().
                int i = in.readInt();
                return TYPE.values()[i];
            }

            @Override
            public TYPE[] newArray(int size) {
                return new TYPE[size];
            }
        };

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.ordinal());
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }

    public enum DAY_OF_WEEK implements Parcelable {

        // @formatter:off
        SUNDAY,
        MONDAY,
        TUESDAY,
        WEDNESDAY,
        THURSDAY,
        FRIDAY,
        SATURDAY
        // @formatter:off

        ;

        /**
         * Cached once so of does not call values() on every lookup.
         */
        private static final DAY_OF_WEEK[] ENUMS = values();
        DAY_OF_WEEK() {}

        /**
         * Numbers 1 to 7 map to SUNDAY to SATURDAY, for example of(2) gives MONDAY; anything
         * outside that range falls back to SUNDAY.
         */
        public static DAY_OF_WEEK of(int i) {
            if (i >= 1 && i <= 7) {
                return ENUMS[i - 1];
            } else {
                return ENUMS[0];
            }
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.ordinal());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<DAY_OF_WEEK> CREATOR = new Creator<DAY_OF_WEEK>() {
            @Override
            public DAY_OF_WEEK createFromParcel(Parcel in) {
                // The int is the ordinal written by writeToParcel, used as an index into values().
                int i = in.readInt();
                return DAY_OF_WEEK.values()[i];
            }

            @Override
            public DAY_OF_WEEK[] newArray(int size) {
                return new DAY_OF_WEEK[size];
            }
        };
    }

    public static final Creator<ScheduleItem> CREATOR = new Creator<ScheduleItem>() {
        @Override
        public ScheduleItem createFromParcel(Parcel in) {
            return new ScheduleItem(in);
        }

        @Override
        public ScheduleItem[] newArray(int size) {
            return new ScheduleItem[size];
        }
    };

    public boolean isEmpty() {
        // An item counts as empty when it has no days or no ranges, or when days is null.
        return days == null || days.isEmpty() || timeRange.isEmpty();
    }

    /**
     * Returns the gaps between the ranges within 0 to 24. For example, ranges 9-12 and 14-18 give
     * 0-9, 12-14 and 18-24.
     */
    public List<TimeRange> getUnavailableRanges() {
        List<TimeRange> result = new ArrayList<>();
        if (timeRange.isEmpty()) {
            return result;
        }

        // Sorts the field itself, not a copy, so callers see the ranges ordered by start
        // afterwards.
        Collections.sort(timeRange, new Comparator<TimeRange>() {
            @Override
            public int compare(TimeRange lhs, TimeRange rhs) {
                double o = lhs.start - rhs.start;
                return o==0 ? 0 : o<0 ? -1 : 1;
            }
        });

        List<TimeRange> directUnavailableTimeRange = new ArrayList<>();

        // prevRange marks the end of the area covered so far; it starts as an empty range at 0.
        TimeRange prevRange = new TimeRange();
        prevRange.start = 0;
        prevRange.end = prevRange.start;

        for (TimeRange tr : timeRange) {
            // A range ending at or before the covered end, such as 10-11 after 9-12, adds nothing
            // and is skipped.
            if (tr.end > prevRange.end) {
                // The gap ends at this range's start; if the range starts inside the covered area,
                // the gap has zero length and is dropped below.
                prevRange.end = Math.max(tr.start, prevRange.end);
                if (prevRange.end > prevRange.start) {
                    directUnavailableTimeRange.add(prevRange);
                }
                prevRange = new TimeRange();
                prevRange.start = tr.end;
                prevRange.end = tr.end;
            }
        }

        // Extends the last gap to 24; if the last range ends at or after 24 there is no trailing
        // gap.
        if (prevRange.start < 24) { // add range at the end
            prevRange.end = 24;
        }
        if (prevRange.end > prevRange.start) {
            directUnavailableTimeRange.add(prevRange);
        }

        if (directUnavailableTimeRange.isEmpty()) {
            return result;
        }

        TimeRange cur = directUnavailableTimeRange.get(0);
        for (int i=1; i<directUnavailableTimeRange.size(); ++i) {
            TimeRange next = directUnavailableTimeRange.get(i);
            // Joins gaps that touch or overlap into one range, taking the later gap's end.
            if (next.start <= cur.end) {
                cur.end = next.end;
            } else {
                result.add(cur);
                cur = next;
            }
        }
        result.add(cur);
        return result;
    }
}
