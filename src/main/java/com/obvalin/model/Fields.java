package com.obvalin.model;

import java.util.ArrayList;

/**
 * The "fields" object of a task: its custom fields.
 */
public class Fields {

    /**
     * Null when the JSON has no custom_field key.
     */
    private ArrayList<CustomField> custom_field;

    public ArrayList<CustomField> getCustom_field() {
        return custom_field;
    }
}
