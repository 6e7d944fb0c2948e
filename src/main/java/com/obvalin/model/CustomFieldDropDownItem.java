package com.obvalin.model;

/**
 * One choice of a dropdown custom field.
 */
public class CustomFieldDropDownItem {

    /**
     * The name is the JSON key Gson reads.
     */
    private String value;

    public String getValue() {
        return value;
    }
}
