package com.obvalin.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.obvalin.appdata.Constants;

import java.util.ArrayList;

/**
 * One custom field of a task or signup template. "data" is the value the server set, "fleet_data"
 * the value the agent set. It parcels and prints itself as its JSON; the view listening to it is
 * not part of that JSON.
 */
public class CustomField implements Parcelable {

    private String label;
    private String display_name;
    private String data_type;
    private int app_side;
    private boolean required;
    /**
     * Gson calls the no-argument constructor, so a field whose JSON lacks "show" stays shown; the
     * other flags default to false.
     */
    private boolean show = true;
    private boolean read_only;
    private String data;
    private String fleet_data;
    private ArrayList<CustomFieldDropDownItem> dropdown;
    private String attribute;
    private ArrayList<Caption> caption;
    private boolean needs_update;
    private String updated_value;
    private String updated_timestamp;
    /**
     * Gson skips transient fields, so the listener is not in the JSON or the parcel and is null
     * after unparceling.
     */
    private transient Listener listener;

    /**
     * The view that renders a custom field, reachable from the field.
     */
    public interface Listener {
        void reflect(CustomField customField);

        Constants.ActionEvent getStatus();

        Object getView();
    }

    public String getLabel() {
        return label;
    }

    /**
     * The display name, or the label when the field has none.
     */
    public String getLabelName(Context context) {
        // An empty display name falls back to the label as well.
        return display_name != null && !display_name.isEmpty() ? display_name : label;
    }

    public String getData_type() {
        return data_type;
    }

    public int getApp_side() {
        return app_side;
    }

    public boolean isMandatory() {
        return required;
    }

    public boolean isShow() {
        return show;
    }

    public boolean isReadOnly() {
        return read_only;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getFleet_data() {
        return fleet_data;
    }

    public void setFleet_data(String fleet_data) {
        this.fleet_data = fleet_data;
    }

    public ArrayList<CustomFieldDropDownItem> getDropdown() {
        return dropdown;
    }

    public String getAttribute() {
        return attribute;
    }

    public ArrayList<Caption> getCaption() {
        return caption;
    }

    public boolean needsUpdate() {
        return needs_update;
    }

    public void setNeedsUpdate(boolean needsUpdate) {
        this.needs_update = needsUpdate;
    }

    public String getUpdatedValue() {
        return updated_value;
    }

    public String getUpdatedTimestamp() {
        return updated_timestamp;
    }

    /**
     * True while the field holds a changed value that the offline sync has to send.
     */
    public boolean isNeedsSync() {
        // Any non-null updated_value, even an empty one, counts as pending.
        return updated_value != null;
    }

    /**
     * Whether the field holds any value: the agent's, else the server's ("[]" counts as none).
     */
    boolean hasValue() {
        return isFilled(fleet_data) || isFilled(data) || isFilled(updated_value);
    }

    private static boolean isFilled(String value) {
        // Trimming makes " [] " count as empty, while "[ ]" still counts as a value.
        return value != null && !value.trim().isEmpty() && !value.trim().equals("[]");
    }

    public Listener getListener() {
        return listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public String toString() {
        // Every transient field, the listener included, is left out of this JSON.
        return new Gson().toJson(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole field goes into the parcel as one JSON string.
        dest.writeString(toString());
    }

    public static final Creator<CustomField> CREATOR = new JsonCreator<>(CustomField.class);
}
