/*
 * Request naming a customer and a long amount for starting a membership payment.
 */
package io.snappy.snappyrewards.model;

public class OperatorStartMembershipPayRequest {

    public long amount;
    public String customerId;

}
