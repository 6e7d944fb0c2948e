/*
 * Shows each Datum of the list as a row with its code text and a verified or not-verified label in
 * a matching colour. The adapter keeps the activity to inflate rows and to resolve strings and
 * colours. It reads the list it was given on every bind and count, so later changes to that list
 * appear once the RecyclerView is notified.
 */
package com.obvalin.adapter;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvalin.R;
import com.obvalin.appdata.Restring;
import com.obvalin.model.verifybarcode.Datum;

import java.util.ArrayList;

/**
 * Codes of a barcode-verification field, each with whether a scan has verified it.
 */
public class VerifyBarcodeAdapter extends RecyclerView.Adapter<VerifyBarcodeAdapter.ViewHolder> {

    private final Activity activity;
    /**
     * The caller's list itself, not a copy; the RecyclerView's positions index straight into it.
     */
    private final ArrayList<Datum> barcodeList;

    public VerifyBarcodeAdapter(Activity activity, ArrayList<Datum> barcodeList) {
        this.activity = activity;
        this.barcodeList = barcodeList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false gives the row its layout params, while the
        // RecyclerView adds the row itself.
        return new ViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_verify_barcode, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Datum datum = barcodeList.get(position);
        // Only the value 1 counts as verified; 0 or any other number gets the not-verified text
        // and colour.
        boolean isVerified = datum.getIsVerified() == 1;
        holder.tvBarcode.setText(datum.getData());
        holder.tvVerifyStatus.setText(Restring.getString(activity, isVerified ? R.string.barcode_verified : R.string.barcode_not_verified));
        holder.tvVerifyStatus.setTextColor(ContextCompat.getColor(activity, isVerified ? R.color.barcode_verified : R.color.barcode_not_verified));
    }

    @Override
    public int getItemCount() {
        return barcodeList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvBarcode, tvVerifyStatus;

        ViewHolder(View itemView) {
            super(itemView);
            tvBarcode = itemView.findViewById(R.id.tvBarcode);
            tvVerifyStatus = itemView.findViewById(R.id.tvVerifyStatus);
        }
    }
}
