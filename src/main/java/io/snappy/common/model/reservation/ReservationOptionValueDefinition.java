/*
 * One selectable value of an option, with localized texts, tags and its own cardinality bounds
 * that default to 0 and 1.
 */
package io.snappy.common.model.reservation;

import io.snappy.common.model.Translation;

import java.util.List;

public class ReservationOptionValueDefinition {
    public String code;
    public Translation name;
    public Translation description;
    public List<String> tags;
    public int minCardinality = 0;
    public int maxCardinality = 1;
}
