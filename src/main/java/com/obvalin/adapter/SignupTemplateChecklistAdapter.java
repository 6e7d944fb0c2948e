package com.obvalin.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obvalin.R;
import com.obvalin.activities.VerificationActivity;
import com.obvalin.model.CustomField;
import com.obvalin.model.CustomFieldCheckListItem;

import java.util.ArrayList;

/**
 * Items of a signup-template checklist field, each with its tick. A tick is written back at once:
 * the whole list becomes the field's fleet data as JSON, the form SignupTemplateChecklist reads.
 */
public class SignupTemplateChecklistAdapter extends RecyclerView.Adapter<SignupTemplateChecklistAdapter.ViewHolder> {

    private final VerificationActivity activity;
    private final ArrayList<CustomFieldCheckListItem> checkListItems;
    /**
     * The field whose fleet data is rewritten; until the first tick it keeps whatever value it was
     * given.
     */
    private final CustomField customField;

    public SignupTemplateChecklistAdapter(VerificationActivity activity, ArrayList<CustomFieldCheckListItem> checkListItems, CustomField customField) {
        this.activity = activity;
        this.checkListItems = checkListItems;
        this.customField = customField;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_signup_template_checklist, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        CustomFieldCheckListItem item = checkListItems.get(position);
        // the listener is cleared first so setting the recycled box's state is not taken as a tick
        holder.cbCheckListItem.setOnCheckedChangeListener(null);
        holder.cbCheckListItem.setText(item.getValue());
        holder.cbCheckListItem.setChecked(item.isCheck());
        // Read-only fields still show their ticks but cannot change them.
        holder.cbCheckListItem.setEnabled(!customField.isReadOnly());
        holder.cbCheckListItem.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The item is changed in the shared list, so the JSON below carries every item's
            // current tick, not just this one.
            item.setCheck(isChecked);
            // The TypeToken gives Gson the full list type, so the items serialize as
            // CustomFieldCheckListItem.
            customField.setFleet_data(new Gson().toJson(checkListItems, new TypeToken<ArrayList<CustomFieldCheckListItem>>() {
            }.getType()));
        });
    }

    @Override
    public int getItemCount() {
        return checkListItems.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final CheckBox cbCheckListItem;

        ViewHolder(View itemView) {
            super(itemView);
            cbCheckListItem = itemView.findViewById(R.id.cbCheckListItem);
        }
    }
}
