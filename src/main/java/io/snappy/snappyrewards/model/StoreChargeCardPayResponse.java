/*
 * Carries a charge card payment's amounts together with its customer and transaction ids.
 */
package io.snappy.snappyrewards.model;

public class StoreChargeCardPayResponse  {

    public double amountToPay;
    public double amountPaid;
    public double amountRemaining;
    public String customerId;
    public String transactionId;

}
