/*
 * Pairs a punch card definition with an entered amount and an earned count.
 */
package io.snappy.snappyrewards.activity;

import io.snappy.snappyrewards.model.PunchCardDefinitionREST;

public class PunchCard {
    public PunchCardDefinitionREST def;

    public int amount = 0;

    public int amountEarned = 0;
}
