/*
 * Holds one offline table change as a Realm row, with a getter and setter for each field apart
 * from jobId, which can only be set. Row, column and value are all strings, and any field left
 * unset reads back as null.
 */
package com.obvalin.model.subtask;

import io.realm.RealmObject;

/**
 * A table cell (or, with an empty column, a whole table) changed offline, for the next sync.
 */
public class RealmSubTasks extends RealmObject {

    private String jobId;
    private String label;
    private String value;
    /**
     * Row and column are strings, not ints, so an empty column can stand for the whole table.
     */
    private String row;
    private String col;
    /**
     * The timestamp is also a string, so this class does not parse or format it.
     */
    private String timestamp;

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getRow() {
        return row;
    }

    public void setRow(String row) {
        this.row = row;
    }

    public String getCol() {
        return col;
    }

    public void setCol(String col) {
        this.col = col;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
