/*
 * Holds a language code and whether it is selected, both read through getters.
 */
package io.snappy.common.model;

public class Language {
    private String code;
    private boolean selected;

    public String getCode() {
        return code;
    }


    public boolean isSelected() {
        return selected;
    }
}
