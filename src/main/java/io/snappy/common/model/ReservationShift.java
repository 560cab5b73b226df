/*
 * Describes a reservation shift by its type and a from/to range, and compareTo orders shifts by
 * ascending from value.
 */
package io.snappy.common.model;

import android.content.Context;

import io.snappy.common.R;

public class ReservationShift implements Comparable<ReservationShift> {
    public enum SHIFT_TYPE {
        B, L, D, A;

        /**
         * B, L and D return localized labels; A, or any other constant, falls through to the fixed
         * text All day.
         */
        public String getName(Context context) {
            switch (this){
                case B:
                    return context.getString(R.string.reservation_breakfast_shift);
                case L:
                    return context.getString(R.string.reservation_lunch_shift);
                case D:
                    return context.getString(R.string.reservation_dinner_shift);
            }
            return "All day";
        }
    }

    public SHIFT_TYPE code;
    public double from;
    public double to;

    private ReservationShift() {
    }

    @Override
    public int compareTo(ReservationShift other) {
        return Double.compare(from, other.from);
    }
}
