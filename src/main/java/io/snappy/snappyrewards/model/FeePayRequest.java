/*
 * Names the table, the customer and the staff member for a fee payment.
 */
package io.snappy.snappyrewards.model;

public class FeePayRequest {
    public String tableNumber;

    public String customerId;

    public String staffName;
}
