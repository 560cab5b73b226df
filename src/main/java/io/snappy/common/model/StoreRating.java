/*
 * A code table of store rating questions, split by each item's property category into long and
 * short questions.
 */
package io.snappy.common.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StoreRating extends SnappyCodeTable<StoreRating.StoreRatingItem> {
    public boolean isEmpty() {
        return codes.isEmpty();
    }

    /**
     * Sorts the shared codes list in place by the items' natural order, so other readers see the
     * new order too, then keeps only long questions.
     */
    public List<StoreRatingItem> getLongQuestions() {
        List<StoreRatingItem> ratings = new ArrayList<>();
        Collections.sort(codes);
        for (StoreRatingItem i : codes) {
            if (i.isLongQuestion()) {
                ratings.add(i);
            }
        }
        return ratings;
    }

    /**
     * Performs the same in-place sort and keeps the remaining items, including those with no
     * properties.
     */
    public List<StoreRatingItem> getShortQuestions() {
        List<StoreRatingItem> ratings = new ArrayList<>();
        Collections.sort(codes);
        for (StoreRatingItem i : codes) {
            if (!i.isLongQuestion()) {
                ratings.add(i);
            }
        }
        return ratings;
    }


    public static class StoreRatingProperty {
        public static String CATEGORY_SMALL = "S";
        public static String CATEGROY_LARGE = "L";
        String category;
        String min;
        String max;
    }

    public static class StoreRatingItem extends SnappyCodeTableCode {
        StoreRatingProperty properties;

        public boolean isLongQuestion() {
            // An item is long only when it has properties whose category equals the large
            // constant, ignoring case.
            return properties != null && StoreRatingProperty.CATEGROY_LARGE.equalsIgnoreCase(properties.category);
        }

    }
}
