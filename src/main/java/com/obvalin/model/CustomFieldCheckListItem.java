package com.obvalin.model;

/**
 * One item of a checklist custom field, with whether the agent ticked it.
 */
public class CustomFieldCheckListItem {

    private String value;
    /**
     * False unless the JSON sets it or the agent ticks the item.
     */
    private boolean check;

    public String getValue() {
        return value;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }
}
