/*
 * Reuses the task screen with only Save shown, and holds table edits until Save is pressed.
 * onTableFieldReturned records the position of each table field that SubTaskActivity hands back.
 * saveTableFields then sends each recorded table's body with updateTableFields, or caches it when
 * caching is required, counting completions in savesLeft. When the count reaches zero with no hard
 * failure, finishWithTask returns the task, which TaskDetailsActivity then shows in place of its
 * own.
 */
package com.obvalin.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.gson.Gson;
import com.obvalin.appdata.Dependencies;
import com.obvalin.database.RealmOperations;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.CustomField;
import com.obvalin.model.Task;
import com.obvalin.model.subtask.TableData;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.utility.Transition;

import java.util.ArrayList;

/**
 * The task's fields in edit mode (the field views check for this class). Table fields come back
 * from SubTaskActivity unsaved; Save sends them and returns the task with RESULT_OK.
 */
public class EditTaskActivity extends TaskDetailsActivity {

    /**
     * Indexes of the custom fields edited here, each recorded at most once; the list is not
     * cleared after a save.
     */
    private final ArrayList<Integer> editedTablePositions = new ArrayList<>();
    /**
     * Saves still outstanding; while above zero a save is in progress, so further Save taps are
     * ignored.
     */
    private int savesLeft;
    /**
     * Set by a failure that cannot be cached; it stops the final finish even though the count
     * still reaches zero.
     */
    private boolean saveFailed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set after super.onCreate because the parent binds btnSave there but leaves it out of its
        // own click handling.
        btnSave.setOnClickListener(v -> saveTableFields());
    }

    @Override
    protected void showActions() {
        // Runs from the parent's renderTask, so the status actions stay hidden on every re-render.
        btnStart.setVisibility(View.GONE);
        btnComplete.setVisibility(View.GONE);
        btnFail.setVisibility(View.GONE);
        btnEdit.setVisibility(View.GONE);
        btnSave.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onTableFieldReturned(int position, CustomField customField) {
        super.onTableFieldReturned(position, customField);
        // A table returned twice is sent only once, with its latest rows.
        if (!editedTablePositions.contains(position)) {
            editedTablePositions.add(position);
        }
    }

    /**
     * Sends each edited table's rows as SubTaskActivity does (or caches them), then finishes once
     * every one is saved.
     */
    private void saveTableFields() {
        if (savesLeft > 0) {
            return;
        }
        // The count is set before the loop, so cached fields that complete synchronously inside
        // the loop cannot reach zero early. With two edited tables it goes 2, 1, 0, and only the
        // last completion finishes.
        savesLeft = editedTablePositions.size();
        saveFailed = false;
        if (savesLeft == 0) {
            finishWithTask();
            return;
        }
        for (int position : editedTablePositions) {
            final CustomField customField = currentTask.getFields().getCustom_field().get(position);
            // Only the body of the stored TableData is re-serialized and sent as "data".
            final String data = new Gson().toJson(new Gson().fromJson(customField.getFleet_data(), TableData.class).getBody());
            if (getAppManager().isCachingRequired(this)) {
                cacheTableField(customField, data);
                continue;
            }
            CommonParams commonParams = new CommonParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(this))
                    .add("custom_field_label", customField.getLabel())
                    .add("data", data)
                    .add("job_id", currentTask.getJob_id())
                    .add("flag", 1)
                    .add("lat", LocationUtils.getLATITUDE(this))
                    .add("lng", LocationUtils.getLONGITUDE(this))
                    .build();
            RestClient.getApiInterface(this).updateTableFields(Dependencies.getStringLocale(this), commonParams.getMap())
                    .enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
                        @Override
                        public void success(CommonResponse response) {
                            RealmOperations.updateTaskIfExist(EditTaskActivity.this, currentTask);
                            onTableFieldSaved();
                        }

                        @Override
                        public void failure(APIError error) {
                            // A cacheable status code stores the table instead, and that still
                            // counts as saved. After a hard failure the count ends at zero without
                            // finishing, so the next tap sends every recorded table again.
                            if (getAppManager().isCachingRequired(EditTaskActivity.this, error.getStatusCode())) {
                                cacheTableField(customField, data);
                            } else {
                                saveFailed = true;
                                onTableFieldSaved();
                            }
                        }
                    });
        }
    }

    private void cacheTableField(CustomField customField, String data) {
        // The task is written before its pending subtask entry, and the field then counts as
        // saved.
        RealmOperations.updateRealmDatabase(this, currentTask);
        RealmOperations.updateSubTask(this, customField.getLabel(), currentTask.getJob_id(), data, "", "");
        onTableFieldSaved();
    }

    private void onTableFieldSaved() {
        savesLeft--;
        if (savesLeft == 0 && !saveFailed) {
            finishWithTask();
        }
    }

    private void finishWithTask() {
        Intent intent = new Intent();
        // Stored under the Task class name, the key the parent's OPEN_EDIT_TASK_ACTIVITY branch
        // reads.
        intent.putExtra(Task.class.getName(), currentTask);
        setResult(RESULT_OK, intent);
        Transition.exit(this);
    }
}
