/*
 * One day's opening entry: its day number, matched by Store.isOpen and getStoreHours, the open and
 * close values, reservation times with an interval defaulting to 15, and shifts.
 */
package io.snappy.common.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class StoreHour {
	private double open;
	private double close;
	private int day;
    public int reservationInterval = 15;
    private List<Double> reservationTimeSlots;
    /**
     * Gson fills shifts from the JSON key "categories".
     */
    @SerializedName("categories")
	private List<ReservationShift> shifts;


	public int getDay() {
		return day;
	}

	public double getOpen() {
		return open;
	}

	public double getClose() {
		return close;
	}

    public List<Double> getReservationTimeSlots() { return reservationTimeSlots;}

    public List<ReservationShift> getShifts() {
        return shifts;
    }
}
