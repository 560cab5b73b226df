/*
 * A code entry that sorts by sortOrder and returns a translated name for a language.
 */
package io.snappy.common.model;

public class SnappyCodeTableCode implements Comparable<SnappyCodeTableCode> {
    public String code;
    private int sortOrder;
    private String name;
    Translation nameTranslations;

    /**
     * Returns the translation whose lang matches, otherwise the first translation's value, or null
     * when there are none.
     */
    public String getName(String lang) {

        if (nameTranslations == null || nameTranslations.translations == null || nameTranslations.translations.isEmpty()) {
            return null;
        }

        for (TranslationItem item: nameTranslations.translations) {
            if (item.lang.equals(lang)) {
                return item.value;
            }
        }

        return nameTranslations.translations.get(0).value;
    }


    @Override
    public int compareTo(SnappyCodeTableCode other) {
        return this.sortOrder - other.sortOrder;
    }
}
