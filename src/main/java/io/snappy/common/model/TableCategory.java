/*
 * Category record whose code, name, seat range and average waiting time are private and readable
 * only through getters; nameTranslations is public and can be assigned directly.
 */
package io.snappy.common.model;

public class TableCategory {
    private String categoryCode;
    private String categoryName;
    private int minSeats;
    private int maxSeats;
    private int averageWaitingTime;
    public Translation nameTranslations;

    public String getCategoryCode() {
        return categoryCode;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public int getMinSeats() {
        return minSeats;
    }

    public int getMaxSeats() {
        return maxSeats;
    }

    public int getAverageWaitingTime() {
        return averageWaitingTime;
    }
}
