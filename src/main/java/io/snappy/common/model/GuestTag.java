/*
 * Defines the tag category constants and a tag's fields; a new tag defaults to the PERSON
 * category, disabled, not one-time, with zero duration.
 */
package io.snappy.common.model;

public class GuestTag {
    public static final String EVENT = "EVENT";
    public static final String FOOD = "FOOD";
    /**
     * Unlike the other constants, this value has a space and mixed case, so comparisons must use
     * it exactly.
     */
    public static final String MEMBER_TIER = "Member Tier";
    public static final String PERSON = "PERSON";
    public static final String SEAT = "SEAT";
    public static final String OTHER = "OTHER";


    public String tagName;
    public String tagCode;
    public String tagCategory = PERSON;
    public boolean oneTimeTag = false;
    public boolean enabled = false;
    public int durationInMinutes = 0;
    public String color;
}
