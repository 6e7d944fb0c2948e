/*
 * Holds the signed-in agent's fleet id and the fleet's settings. Parceling writes the whole object
 * as one Gson JSON string. Every non-transient field therefore travels through a parcel without
 * changes to writeToParcel, and the field names are the JSON keys.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

/**
 * The signed-in agent and the settings of their fleet. It parcels itself as its JSON.
 */
public class FleetInfo implements Parcelable {

    private String fleet_id;
    private String date_format;
    private String time_format;
    private boolean active_task;
    private boolean sequential_task;
    private boolean earnings_enable;
    /**
     * AppManager reads this to decide whether changes may be cached while there is no network.
     */
    private boolean offline_caching;
    private boolean rating_comment_enable;
    private boolean change_rating;

    public String getFleet_id() {
        return fleet_id;
    }

    public String getDate_format() {
        return date_format;
    }

    public String getTime_format() {
        return time_format;
    }

    public boolean isActiveTask() {
        return active_task;
    }

    public boolean isSequentialTask() {
        return sequential_task;
    }

    public boolean isEarningsEnable() {
        return earnings_enable;
    }

    public boolean isOfflineCaching() {
        return offline_caching;
    }

    public boolean isRatingCommentEnable() {
        return rating_comment_enable;
    }

    public boolean isChangeRating() {
        return change_rating;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Gson names each key after its field, so renaming a field changes the JSON that reading
        // the parcel back must match.
        dest.writeString(new Gson().toJson(this));
    }

    public static final Creator<FleetInfo> CREATOR = new JsonCreator<>(FleetInfo.class);
}
