package com.obvalin.model;

/**
 * One entry of a task's history (a note, a barcode, a status change), with where and when it was
 * made. Entries made offline carry "offline" in their id.
 */
public class TaskHistory {

    /**
     * Gson fills these by field name. Coordinates and creation time stay as the text the server
     * sends.
     */
    private String id;
    private String type;
    private String description;
    private String latitude;
    private String longitude;
    private String creation_datetime;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getCreation_datetime() {
        return creation_datetime;
    }
}
