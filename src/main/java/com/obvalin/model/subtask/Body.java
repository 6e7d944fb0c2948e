package com.obvalin.model.subtask;

/**
 * A cell of a table: the label of its column, its value and, for a location cell, the address
 * shown. While the agent edits, the typed value waits in the (not serialised) updated value.
 */
public class Body {

    private String head;
    private String val;
    private String loc;
    /**
     * Gson neither writes nor reads transient fields. They never reach the server and come back
     * null or false after any JSON round trip.
     */
    private transient String updatedValue;
    private transient boolean editable;

    public String getHead() {
        return head;
    }

    /**
     * The value; when there is none, the given default, else "".
     */
    public String getVal(String... defaultValue) {
        // With val null, getVal() returns "" and getVal("-") returns "-". Any defaults after the
        // first are ignored.
        if (val != null) {
            return val;
        }
        return defaultValue.length > 0 ? defaultValue[0] : "";
    }

    public void setVal(String val) {
        this.val = val;
    }

    public String getLoc() {
        return loc;
    }

    public void setLoc(String loc) {
        this.loc = loc;
    }

    public String getUpdatedValue() {
        return updatedValue;
    }

    public void setUpdatedValue(String updatedValue) {
        this.updatedValue = updatedValue;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }
}
