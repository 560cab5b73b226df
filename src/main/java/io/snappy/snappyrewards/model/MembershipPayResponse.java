/*
 * Plain result of a membership payment: the transaction, member status, balance and tier name.
 */
package io.snappy.snappyrewards.model;

public class MembershipPayResponse {
    public MembershipTransaction transaction;
    public RewardsUser.MemberStatus status;
    public double balance;
    public String tierStatusName;
}
