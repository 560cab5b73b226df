/*
 * Redemption request; amount is a boxed Integer, so it can be left null.
 */
package io.snappy.snappyrewards.model;

public class RedeemRequest {
    public String rewardOptionId;
    public String staffName;
    public String tableNumber;
    public Integer amount;
}
