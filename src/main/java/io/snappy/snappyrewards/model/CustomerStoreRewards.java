/*
 * Holds one integer points count, with no parceling or logic.
 */
package io.snappy.snappyrewards.model;

public class CustomerStoreRewards {

    public int points;

}
