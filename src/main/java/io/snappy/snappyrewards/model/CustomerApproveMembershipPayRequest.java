/*
 * Carries a customer id, a tip amount and an operator flag.
 */
package io.snappy.snappyrewards.model;

public class CustomerApproveMembershipPayRequest {
    public String customerId;
    public long tip;
    public boolean fromOperator;
}
