/*
 * Holds a customer id and a telephone, with no behaviour of its own.
 */
package io.snappy.snappyrewards.model;

public class EarnPunchCardResponse {
    public String customerId;
    public String telephone;
}
