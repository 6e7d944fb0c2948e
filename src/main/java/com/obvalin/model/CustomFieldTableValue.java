package com.obvalin.model;

/**
 * The value of a table's location cell: address, latitude and longitude.
 */
public class CustomFieldTableValue {

    /**
     * There are no getters: Gson reads these fields when it writes the cell as add, lat and lng.
     */
    private final String add;
    private final String lat;
    private final String lng;

    public CustomFieldTableValue(String add, String lat, String lng) {
        this.add = add;
        this.lat = lat;
        this.lng = lng;
    }
}
