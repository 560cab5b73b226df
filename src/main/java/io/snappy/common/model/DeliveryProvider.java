/*
 * Lists the delivery provider identifiers as string constants, from SELF to external couriers.
 */
package io.snappy.common.model;

public class DeliveryProvider {
    public static final String SELF = "SELF";
    public static final String TINY_MILE = "TINY_MILE";
    public static final String UBER = "UBER";
    public static final String UBER_EATS = "UBER_EATS";
    public static final String DOOR_DASH = "DOOR_DASH";
}
