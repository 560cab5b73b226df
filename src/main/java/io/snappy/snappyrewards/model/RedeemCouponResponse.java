/*
 * Plain holder for the item, transaction and telephone returned after a coupon redemption.
 */
package io.snappy.snappyrewards.model;

public class RedeemCouponResponse {
    public String itemCode;
    public String itemName;
    public String transactionId;
    public String telephone;
}
