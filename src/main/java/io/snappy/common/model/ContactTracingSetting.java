/*
 * Holds the list of questionnaires used by the contact tracing setting.
 */
package io.snappy.common.model;

import java.util.List;

public class ContactTracingSetting {
    public List<Questionnaire> questionnaires;
}
