/*
 * Groups preset deposit amounts in cents with the DepositBonus entries offered for deposits.
 */
package io.snappy.snappyrewards.model;

import java.util.List;

public class DepositCustomizationResponse {
    public List<Long> presetAmountsInCents;
    public List<DepositBonus> bonuses;
}
