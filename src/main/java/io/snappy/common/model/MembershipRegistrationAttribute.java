/*
 * Describes one membership registration field: whether it is mandatory, which programs it applies
 * to, its input type and, for option fields, its sorted choices. The nested Property and
 * PropertyOption hold the raw settings, and the outer getters supply defaults when either is null.
 */
package io.snappy.common.model;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

public class MembershipRegistrationAttribute extends SnappyCodeTableCode {
    public static final Code EMPTY_CODE = new Code();
    private Property properties;
    private PropertyOption childCodeTable;

    private static class Property {
        boolean mandatory;
        PropertyType type = PropertyType.text;
        private String applicableFor;

        public EnumSet<APPLICABLE_FOR> getApplicableFor() {
            EnumSet<APPLICABLE_FOR> applicableFors = EnumSet.noneOf(APPLICABLE_FOR.class);
            // applicableFor is a comma-separated list of enum names. Each piece must match REWARDS
            // or MEMBERSHIP exactly, because Enum.valueOf throws on anything else, including
            // surrounding spaces. A null value yields both programs.
            String[] applicableForCodes = applicableFor == null ? null : applicableFor.split(",");
            if (applicableFor != null) {
                for (String code: applicableForCodes) {
                    applicableFors.add(APPLICABLE_FOR.valueOf(code));
                }
            }
            return applicableFors.isEmpty() ? EnumSet.of(APPLICABLE_FOR.MEMBERSHIP, APPLICABLE_FOR.REWARDS) : applicableFors;
        }
    }

    private static class PropertyOption {
        String type;
        List<Code> codes = new ArrayList<>();
        boolean enabled = true;
    }

    public enum PropertyType {
        date, text, option, integer
    }

    public enum APPLICABLE_FOR {
        REWARDS, MEMBERSHIP
    }

    /**
     * A field with no properties counts as mandatory.
     */
    public boolean isMandatory() {
        return properties == null || properties.mandatory;
    }

    public EnumSet<APPLICABLE_FOR> getApplicableFor() {
        EnumSet<APPLICABLE_FOR> applicableFors = properties == null ? null : properties.getApplicableFor();
        return (applicableFors == null || applicableFors.isEmpty()) ? EnumSet.of(APPLICABLE_FOR.MEMBERSHIP, APPLICABLE_FOR.REWARDS) : applicableFors;
    }

    public PropertyType getPropertyType() {
        return properties != null ? properties.type : PropertyType.text;
    }

    /**
     * Returns a new list sorted by sortOrder, so callers can change it without touching the stored
     * codes. The list is empty when there is no child code table.
     */
    public List<Code> getOptions() {
        List<Code> optionList = new ArrayList<>();
        if (childCodeTable != null) {
            optionList.addAll(childCodeTable.codes);
            Collections.sort(optionList);
        }
        return optionList;
    }

    public static class Code implements Comparable<Code> {
        public String code;
        String name = "";
        int sortOrder = 0;

        /**
         * Sorts by ascending sortOrder by subtraction; e.g. 2 against 5 gives -3.
         */
        @Override
        public int compareTo(@NonNull Code reservationCategory) {
            return sortOrder - reservationCategory.sortOrder;
        }

        @NonNull
        @Override
        public String toString() {
            return name;
        }
    }
}
