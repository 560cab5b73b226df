/*
 * Carries a deposit amount together with table, checked-in user, staff and telephone details.
 */
package io.snappy.snappyrewards.model;

public class DepositRequest {

    public double depositAmount = 0;

    public String tableNumber;

    public String checkedInUserId;

    public String staffName;

    public String telephone;
}
