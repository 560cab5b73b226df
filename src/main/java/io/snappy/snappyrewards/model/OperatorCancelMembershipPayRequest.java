/*
 * Request naming only the customer whose membership payment is to be cancelled.
 */
package io.snappy.snappyrewards.model;

public class OperatorCancelMembershipPayRequest {

    public String customerId;

}
