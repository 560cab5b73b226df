/*
 * Guest record with name and contact fields. Equality and hashCode use name and telephone, while
 * sorting uses only the name.
 */
package io.snappy.common.model;

import io.snappy.common.util.Utils;

public class SimpleGuest implements Comparable<SimpleGuest> {

    public int type = 0;
    public String guestName;                    // e.g. "Ave Caesar"
    public String telephone;
    public String email;
    public boolean warningNeeded;
    public String languageCode;

    public SimpleGuest() {
        super();
    }

    @Override
    public String toString() {
        return guestName + " " + telephone;
    }

    /**
     * Compares names ignoring case by lowercasing both, and puts guests without a name after those
     * with one.
     */
    @Override
    public int compareTo(SimpleGuest rhs) {
        if (this.guestName == null && rhs.guestName == null) {
            return 0;
        }
        if (this.guestName == null) {
            return +1;
        }
        if (rhs.guestName == null) {
            return -1;
        }
        return this.guestName.toLowerCase().compareTo(rhs.guestName.toLowerCase());
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof  SimpleGuest)) {
            return false;
        }
        SimpleGuest rhs = (SimpleGuest) o;
        return Utils.equals(guestName, rhs.guestName) && Utils.equals(telephone, rhs.telephone);
    }

    @Override
    public int hashCode() {
        // Combines the same two fields equals checks, treating null as 0.
        int result = guestName == null ? 0 : guestName.hashCode();
        return 31 * result + (telephone == null ? 0 : telephone.hashCode());
    }

}
