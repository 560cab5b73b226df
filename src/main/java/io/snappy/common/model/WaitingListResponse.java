/*
 * Reply from adding a party to the waiting list, read through three getters. The position, name,
 * request and guest-category fields have no accessor here.
 */
package io.snappy.common.model;

import java.util.List;

public class WaitingListResponse {
    public String myUuId;
    private String myLineupCode;
    private String customerName;
    private int numberOfGuests;
    private String additionalRequest;
    private int myPosition;
    private int myEstimatedWaitingTime;
    private List<PartyGuestCategory> guestCategories;

    public String getMyLineupCode() {
        return myLineupCode;
    }

    public int getMyEstimatedWaitingTime() {
        return myEstimatedWaitingTime;
    }

    public int getNumberOfGuests() {
        return numberOfGuests;
    }
}
