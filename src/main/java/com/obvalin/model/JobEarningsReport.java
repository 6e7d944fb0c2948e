package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * The summary of a completed task: distance, duration, and the agent's earning and the
 * customer's pricing, each as a list of named amounts. It parcels itself as its JSON.
 */
public class JobEarningsReport implements Parcelable {

    /**
     * Gson reads and writes these by field name, so each name must match its JSON key. Renaming
     * one breaks both parsing and the parcel round trip.
     */
    private String total_distance;
    private String total_duration;
    private ArrayList<FormulaField> formula_fields;
    private ArrayList<FormulaField> customer_formula_fields;

    /**
     * One named amount of a breakdown, e.g. "Base fare" and "10.00".
     */
    public static class FormulaField {
        private String display_name;
        private String value;

        public String getDisplay_name() {
            return display_name;
        }

        public String getValue() {
            return value;
        }
    }

    public String getTotal_distance() {
        return total_distance;
    }

    public String getTotal_duration() {
        return total_duration;
    }

    /**
     * The agent's earning breakdown.
     */
    public ArrayList<FormulaField> getFormula_fields() {
        return formula_fields;
    }

    /**
     * The customer's pricing breakdown.
     */
    public ArrayList<FormulaField> getCustomer_formula_fields() {
        return customer_formula_fields;
    }

    /**
     * A missing list counts as having no fields, the same as an empty one.
     */
    public boolean hasFormulaFields() {
        return formula_fields != null && !formula_fields.isEmpty();
    }

    public boolean hasCustomerFormulaFields() {
        return customer_formula_fields != null && !customer_formula_fields.isEmpty();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole report goes into the parcel as one JSON string, which CREATOR parses back. A
        // transient field would not survive the trip.
        dest.writeString(new Gson().toJson(this));
    }

    public static final Creator<JobEarningsReport> CREATOR = new JsonCreator<>(JobEarningsReport.class);
}
