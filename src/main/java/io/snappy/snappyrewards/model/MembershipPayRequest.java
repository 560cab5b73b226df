/*
 * Plain request body for a membership payment; the three amounts are zero until set.
 */
package io.snappy.snappyrewards.model;

public class MembershipPayRequest  {


    public String tableNumber;
    public String clientTransactionId;
    public String staffName;
    public double billAmount = 0;
    public double tipAmount = 0;
    public double paymentAmount = 0;

}
