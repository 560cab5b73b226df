/*
 * Holds registration data: a customer id and a guest attribute map set by the constructor, plus
 * public earnPoints and forCheckIn flags that stay false until assigned.
 */
package io.snappy.snappyrewards.model;

import java.util.Map;

/**
 * Registration request
 */
public class RewardsRegistrationRequest {
  private String customerId;
  public boolean earnPoints;
  public boolean forCheckIn;
  public Map<String, String> guestAttributes;

  public RewardsRegistrationRequest(String customerId,
      Map<String, String> guestAttributes) {
    this.customerId = customerId;
    this.guestAttributes = guestAttributes;
  }
}
