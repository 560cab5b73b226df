/*
 * Request fields for redeeming a coupon, naming the coupon, the customer and the staff context.
 */
package io.snappy.snappyrewards.model;

public class RedeemCouponRequest {
    public String couponCode;
    public String couponUuid;
    public String customerId;
    public String staffName;
    public String tableNumber;
    public String referer;
}
