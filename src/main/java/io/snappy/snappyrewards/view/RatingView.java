/*
 * Exposes a chosen rating score along with the rating item it answers.
 */
package io.snappy.snappyrewards.view;

import io.snappy.common.model.StoreRating;

public interface RatingView {

    int                         getRating();
    StoreRating.StoreRatingItem getItem();
}
