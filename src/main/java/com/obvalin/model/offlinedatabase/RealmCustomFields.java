/*
 * Holds one queued custom-field media change as a Realm row, with a getter and setter for each
 * field and no logic of its own. The local id and the server's record id sit in separate fields,
 * so one row can carry either or both. Any field that was never set reads back as null.
 */
package com.obvalin.model.offlinedatabase;

import io.realm.RealmObject;

/**
 * A media upload or delete queued offline for a task's custom field. insertId is the local id
 * sent as app_id; serverInsertId names the server's record.
 */
public class RealmCustomFields extends RealmObject {

    /**
     * jobId ties the row to its task, so a sync can gather the rows of one task.
     */
    private String jobId;
    private String label;
    private String type;
    /**
     * The media itself is held as a single string; this class does not check or parse it.
     */
    private String data;
    private String insertId;
    private String serverInsertId;
    /**
     * The caption is stored beside the media, so it does not need a separate queued row.
     */
    private String caption;

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getInsertId() {
        return insertId;
    }

    public void setInsertId(String insertId) {
        this.insertId = insertId;
    }

    public String getServerInsertId() {
        return serverInsertId;
    }

    public void setServerInsertId(String serverInsertId) {
        this.serverInsertId = serverInsertId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }
}
