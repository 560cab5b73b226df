package io.snappy.snappyrewards.model;

/**
 * Request for store rating
 */
public class StoreRatingRequest
{
    public double point;

    public String type;

    private String customerId;
}
