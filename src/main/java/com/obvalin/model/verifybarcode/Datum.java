package com.obvalin.model.verifybarcode;

import com.google.gson.annotations.SerializedName;

/**
 * One code of a barcode-verification field: the expected code, whether a scan matched it (1) or
 * not (0), and the scanned code.
 */
public class Datum {

    private String data;
    /**
     * The JSON keys differ from the field names. isVerified is an int, not a boolean.
     */
    @SerializedName("is_verified")
    private int isVerified;
    @SerializedName("fleet_data")
    private String fleetData;

    public String getData() {
        return data;
    }

    public int getIsVerified() {
        return isVerified;
    }

    public void setIsVerified(int isVerified) {
        this.isVerified = isVerified;
    }

    public void setFleetData(String fleetData) {
        this.fleetData = fleetData;
    }
}
