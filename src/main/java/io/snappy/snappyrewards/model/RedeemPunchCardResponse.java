/*
 * Result of a punch card redemption: the updated card, transaction and customer.
 */
package io.snappy.snappyrewards.model;

public class RedeemPunchCardResponse {
    public PunchCardREST card;
    public String transactionId;
    public String customerId;
}
