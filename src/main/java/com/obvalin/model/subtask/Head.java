package com.obvalin.model.subtask;

/**
 * A column of a table: its label, whether a value is required, and whether the agent may edit it.
 */
public class Head {

    /**
     * Gson fills these by field name. A flag missing from the JSON reads as false.
     */
    private String label;
    private boolean mandatory;
    private boolean editable;

    public String getLabel() {
        return label;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public boolean isEditable() {
        return editable;
    }
}
