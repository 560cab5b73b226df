/*
 * Wrapper for a list of option definitions; the list starts empty rather than null.
 */
package io.snappy.common.model.reservation;

import java.util.ArrayList;
import java.util.List;

public class ReservationOptionDefinitions {
    public List<ReservationOptionDefinition> options = new ArrayList<>();
}
