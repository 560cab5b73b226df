/*
 * One reservation option with a localized name and description, cardinality bounds that default to
 * 0 and 1, and its allowed values.
 */
package io.snappy.common.model.reservation;

import io.snappy.common.model.Translation;

import java.util.ArrayList;
import java.util.List;

public class ReservationOptionDefinition {
    public String code;

    public Translation name;

    public Translation description;

    public int minCardinality = 0;

    public int maxCardinality = 1;

    public List<ReservationOptionValueDefinition> values = new ArrayList<>();
}
