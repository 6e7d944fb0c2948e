/*
 * Shows the rows of a table custom field. Each row is a list of Body cells matched by index to the
 * Head columns. A cell is drawn in one of three ways. A location cell shows its address and, when
 * editable, opens the address picker with its row position. Another editable cell shows an
 * EditText that writes typed text into the cell's updated value. Any other cell is plain text. The
 * caller must hand the picked address back through updateAdapter with the same row position, which
 * writes it into that row's location cell. The Body objects are the caller's own lists, so edits
 * land directly in them.
 */
package com.obvalin.adapter;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.obvalin.R;
import com.obvalin.activities.AddressPickerActivity;
import com.obvalin.appdata.Codes;
import com.obvalin.appdata.Restring;
import com.obvalin.model.CustomFieldTableValue;
import com.obvalin.model.subtask.Body;
import com.obvalin.model.subtask.Head;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;

import java.util.ArrayList;

/**
 * Rows of a table custom field, each a list of "head: value" cells. A cell is editable when its
 * column head allows it and the table is in edit mode (or the task is being edited): typed text
 * goes to the cell's updated value, and a location cell opens the address picker for its row.
 */
public class SubTaskAdapter extends RecyclerView.Adapter<SubTaskAdapter.ViewHolder> {

    /**
     * Compared ignoring case against each cell's head to find location cells.
     */
    private static final String LOCATION = "location";
    private Activity activity;
    /**
     * Not final because updateAdapter replaces the screen and the rows.
     */
    private ArrayList<ArrayList<Body>> body;
    private final ArrayList<Head> head;
    /**
     * When true, a cell's own editable flag is ignored, but the column's flag still applies.
     */
    private final boolean isEditTask;

    public SubTaskAdapter(Activity activity, ArrayList<ArrayList<Body>> body, ArrayList<Head> head, boolean isEditTask) {
        this.activity = activity;
        this.body = body;
        this.head = head;
        this.isEditTask = isEditTask;
    }

    /**
     * The table starts no upload of its own, so it never holds the screen back.
     */
    public boolean getStatus() {
        // Always false.
        return false;
    }

    /**
     * Writes the address picked for a row (keys add, lat, lng) into that row's location cell and
     * redraws the row.
     */
    public void updateAdapter(Activity activity, ArrayList<ArrayList<Body>> body, LinkedTreeMap<String, String> addressComponents, int position) {
        this.activity = activity;
        this.body = body;
        // An empty result leaves the cells as they are, but the row is still redrawn below.
        if (!addressComponents.isEmpty()) {
            // The position must be a valid row index, which is the one sent to the picker from
            // bindCell.
            for (Body cell : body.get(position)) {
                if (LOCATION.equalsIgnoreCase(cell.getHead())) {
                    String address = addressComponents.get("add");
                    // The value keeps the address and coordinates as JSON, while loc keeps the
                    // plain address shown. The break means only the row's first location cell is
                    // filled.
                    cell.setVal(new Gson().toJson(new CustomFieldTableValue(address,
                            addressComponents.get("lat"), addressComponents.get("lng"))));
                    cell.setLoc(address);
                    break;
                }
            }
        }
        // Only the changed row is rebound, which rebuilds its cells from the updated Body data.
        notifyItemChanged(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sub_task, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A recycled holder still contains the previous row's cells, so they are cleared before
        // the new ones are added.
        holder.llCells.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(activity);
        ArrayList<Body> row = body.get(position);
        for (int j = 0; j < row.size(); j++) {
            View cellView = inflater.inflate(R.layout.item_sub_task_cell, holder.llCells, false);
            // Column j's head decides editability, so the head list must have at least as many
            // entries as the row has cells.
            bindCell(cellView, row.get(j), head.get(j).isEditable(), position);
            holder.llCells.addView(cellView);
        }
    }

    private void bindCell(View cellView, final Body cell, boolean isColumnEditable, final int rowPosition) {
        TextView tvHead = cellView.findViewById(R.id.tvHead);
        TextView tvValue = cellView.findViewById(R.id.tvValue);
        EditText etValue = cellView.findViewById(R.id.etValue);
        tvHead.setText(cell.getHead());
        // Example: column editable and isEditTask false makes the cell follow its own flag. A
        // column that is not editable gives a read-only cell in every mode.
        boolean isEditable = isColumnEditable && (isEditTask || cell.isEditable());
        boolean isLocation = LOCATION.equalsIgnoreCase(cell.getHead());

        if (isLocation) {
            etValue.setVisibility(View.GONE);
            tvValue.setVisibility(View.VISIBLE);
            String address = Utils.assign(cell.getLoc(), cell.getVal(""));
            // An editable location cell with no address shows the pick prompt instead of empty
            // text.
            tvValue.setText(isEditable && address.isEmpty() ? Restring.getString(activity, R.string.pick_location) : address);
            if (isEditable) {
                // The row position is captured at bind time and travels to the picker under
                // "position", for the result to bring back.
                tvValue.setOnClickListener(v -> {
                    Bundle bundle = new Bundle();
                    bundle.putInt("position", rowPosition);
                    Transition.transitForResult(activity, AddressPickerActivity.class, Codes.Request.OPEN_GET_ADDRESS_ACTIVITY, bundle);
                });
            }
        } else if (isEditable) {
            tvValue.setVisibility(View.GONE);
            etValue.setVisibility(View.VISIBLE);
            // The updated value comes first, so a rebind shows what was typed rather than the
            // original value.
            etValue.setText(cell.getUpdatedValue() != null ? cell.getUpdatedValue() : cell.getVal(""));
            // Every bind inflates fresh cell views, so watchers never pile up on one EditText.
            etValue.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Only the updated value changes; the cell's original value is left as
                    // received.
                    cell.setUpdatedValue(s.toString());
                }
            });
        } else {
            etValue.setVisibility(View.GONE);
            tvValue.setVisibility(View.VISIBLE);
            // Read-only cells always show the original value, not any updated value.
            tvValue.setText(cell.getVal(""));
        }
    }

    @Override
    public int getItemCount() {
        return body.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout llCells;

        ViewHolder(View itemView) {
            super(itemView);
            llCells = itemView.findViewById(R.id.llCells);
        }
    }
}
