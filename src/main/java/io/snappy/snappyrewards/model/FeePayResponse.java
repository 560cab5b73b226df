/*
 * Carries a membership transaction together with a balance, a member status and a tier name.
 */
package io.snappy.snappyrewards.model;

public class FeePayResponse {

    public MembershipTransaction transaction;

    public double balance;

    public RewardsUser.MemberStatus status;

    public String tierStatusName;

}
