/*
 * Holds one offline task status change as a Realm row, filled through its setters. The status,
 * reason, time and position can be read back through the getters. Each field is a plain string or
 * int, so the row stores no nested objects, and a field never set reads back as null, or 0 for the
 * status.
 */
package com.obvalin.model.offlinedatabase;

import io.realm.RealmObject;

/**
 * A status change of a task made offline, with where and when, for the next sync.
 */
public class PendingActions extends RealmObject {

    private String jobId;
    private int intendedStatus;
    private String reason;
    /**
     * The custom fields to update are kept as one string rather than as separate objects.
     */
    private String updatableCustomFields;
    private String timeStamp;
    /**
     * Latitude and longitude are strings, in the same way TaskHistory keeps them.
     */
    private String latitude;
    private String longitude;

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public int getIntendedStatus() {
        return intendedStatus;
    }

    public void setIntendedStatus(int intendedStatus) {
        this.intendedStatus = intendedStatus;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setUpdatableCustomFields(String updatableCustomFields) {
        this.updatableCustomFields = updatableCustomFields;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }
}
