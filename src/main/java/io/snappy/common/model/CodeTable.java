/*
 * Describes a code table entry with a default name and an optional map of names keyed by language
 * code.
 */
package io.snappy.common.model;

import io.snappy.common.util.Utils;

import java.util.Map;

public class CodeTable {
    //The unique code ID for a code
    public String code;
    public String name;
    private Map<String, String> names;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getNames() {
        return names;
    }

    /**
     * Returns the map entry for languageCode when the map is non-empty and holds that key,
     * otherwise the default name; e.g. names {fr: X} asked for "en" gives name.
     */
    public String getNameByLang(String languageCode) {
        if (!Utils.isEmpty(names) && names.containsKey(languageCode)) {
            return names.get(languageCode);
        }
        return name;
    }
}
