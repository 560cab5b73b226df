/*
 * Request fields for redeeming a punch card by its code, with staff and table.
 */
package io.snappy.snappyrewards.model;

public class RedeemPunchCardRequest {
    public String code;
    public String staffName;
    public String tableNumber;
}
