/*
 * Adds to a code table entry a flag for whether the category counts toward the guest number.
 */
package io.snappy.common.model;

public class GuestCategory extends CodeTable{
    private boolean includedInGuestNumber;

    public boolean isIncludedInGuestNumber() {
        return includedInGuestNumber;
    }
}
