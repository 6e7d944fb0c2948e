/*
 * Shows one task, builds a view for each of its shown custom fields, and moves the task through
 * its statuses. Field views call back through CustomViewListener and record their index with
 * setCustomFieldPosition, so onActivityResult can route a picker's result to the view that asked
 * for it. A status button goes through changeTaskStatus, then performChangeTaskStatus, which
 * either calls changeJobStatus or caches the change. Both paths end in onStatusChanged, which
 * broadcasts "refresh_data" and either re-renders or, for a completed task, opens the earning
 * summary, whose return may open the chain's next task. EditTaskActivity extends this screen
 * through showActions and onTableFieldReturned.
 */
package com.obvalin.activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.obvalin.HomeActivity;
import com.obvalin.R;
import com.obvalin.appdata.Codes;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.customview.CustomFieldAudioView;
import com.obvalin.customview.CustomFieldDocumentView;
import com.obvalin.customview.CustomFieldImageView;
import com.obvalin.customview.CustomFieldVerifyBarcodeView;
import com.obvalin.database.RealmOperations;
import com.obvalin.dialog.AlertDialog;
import com.obvalin.listener.CustomViewListener;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.CustomField;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.Task;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Shows a task (id, customer, address, status) with its shown custom fields, routes the pickers'
 * results to the field views and changes the task's status online or through the offline cache.
 */
public class TaskDetailsActivity extends BaseActivity implements CustomViewListener, View.OnClickListener {

    /**
     * Status actions handed to performChangeTaskStatus: "start" starts the task, "end" completes
     * it (positive) or fails it (negative).
     */
    private static final String ACTION_START = "start";
    private static final String ACTION_END = "end";

    /**
     * onClick uses these as case labels, which Java allows only because they are final and
     * initialised from constant ids.
     */
    private final int iBack = R.id.btnBack, iStart = R.id.btnStart, iComplete = R.id.btnComplete,
            iFail = R.id.btnFail, iEdit = R.id.btnEdit;

    /**
     * Protected so EditTaskActivity can use it. It is replaced by a server reply or an edit
     * result, changed in place by a returned table field, and re-read by every render.
     */
    protected Task currentTask;
    /**
     * Chosen when the earning summary opens and used when that summary returns.
     */
    private Task nextTask;
    /**
     * Index, into the task's full custom field list, of the field a picker or subtask was opened
     * for; -1 means none, and getFieldView then yields null.
     */
    private int customFieldPosition = -1;

    private TextView tvTaskId, tvCustomer, tvAddress, tvStatus;
    private LinearLayout llFields;
    protected Button btnStart, btnComplete, btnFail, btnEdit, btnSave;

    /**
     * The image last sent for captioning, used when the caption screen returns no "image" extra.
     */
    private String captionImagePath;
    /**
     * Starts at VERIFY_BARCODE_REQUEST until a barcode view reports the code its scan uses.
     */
    private int barcodeRequestCode = Codes.Request.VERIFY_BARCODE_REQUEST;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_screen);
        // Read under the same key that HomeActivity.openTask and EditTaskActivity use.
        currentTask = getIntent().getParcelableExtra(Task.class.getName());

        tvTaskId = findViewById(R.id.tvTaskId);
        tvCustomer = findViewById(R.id.tvCustomer);
        tvAddress = findViewById(R.id.tvAddress);
        tvStatus = findViewById(R.id.tvStatus);
        llFields = findViewById(R.id.llFields);
        btnStart = findViewById(iStart);
        btnComplete = findViewById(iComplete);
        btnFail = findViewById(iFail);
        btnEdit = findViewById(iEdit);
        // btnSave gets no listener here; EditTaskActivity sets its own.
        btnSave = findViewById(R.id.btnSave);
        Utils.setOnClickListener(this, findViewById(iBack), btnStart, btnComplete, btnFail, btnEdit);
        // Runs after every view is bound because renderTask and showActions touch them all.
        renderTask();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case iBack:
                onBackPressed();
                break;
            // Start always counts as positive; Complete and Fail share the end action and differ
            // only in the flag.
            case iStart:
                changeTaskStatus(true, ACTION_START);
                break;
            case iComplete:
                changeTaskStatus(true, ACTION_END);
                break;
            case iFail:
                changeTaskStatus(false, ACTION_END);
                break;
            case iEdit:
                Bundle bundle = new Bundle();
                bundle.putParcelable(Task.class.getName(), currentTask);
                // The result comes back under OPEN_EDIT_TASK_ACTIVITY with the edited task.
                Transition.transitForResult(this, EditTaskActivity.class, Codes.Request.OPEN_EDIT_TASK_ACTIVITY, bundle);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        Transition.exit(this);
    }

    /**
     * Shows the task's details and (re)builds the view of every shown custom field.
     */
    private void renderTask() {
        tvTaskId.setText(Restring.getString(this, R.string.task_id_label) + " " + currentTask.getJob_id());
        tvCustomer.setText(Restring.getString(this, R.string.customer_label) + " " + Utils.assign(currentTask.getCustomer_username()));
        tvAddress.setText(Restring.getString(this, R.string.address_label) + " " + Utils.assign(currentTask.getJob_address()));
        tvStatus.setText(Restring.getString(this, R.string.status_label) + " " + getStatusText(this, currentTask.getJob_status()));

        // Cleared first so that re-rendering after a status change or an edit does not stack
        // duplicate field views.
        llFields.removeAllViews();
        // A task without fields renders no rows.
        ArrayList<CustomField> customFields = currentTask.getFields() == null ? null : currentTask.getFields().getCustom_field();
        if (customFields != null) {
            for (int i = 0; i < customFields.size(); i++) {
                CustomField customField = customFields.get(i);
                // i also counts hidden fields, so positions index the full list: with fields
                // [hidden A, table B], B's row opens position 1.
                if (customField.isShow()) {
                    llFields.addView(renderCustomField(customField, i));
                }
            }
        }
        showActions();
    }

    private View renderCustomField(CustomField customField, final int position) {
        // Data types not listed here fall through to a plain label-and-value row.
        switch (Utils.assign(customField.getData_type())) {
            case "Image":
                return new CustomFieldImageView(this).render(customField);
            case "Document":
                return new CustomFieldDocumentView(this).render(customField);
            case "Audio":
                return new CustomFieldAudioView(this).render(customField);
            case "BarcodeVerification":
                return new CustomFieldVerifyBarcodeView(this).render(customField);
            case "Table":
                TextView tvTable = newFieldRow(customField.getLabelName(this) + ": "
                        + Restring.getString(this, R.string.open_table));
                // position is captured per row, so each table opens its own field.
                tvTable.setOnClickListener(v -> openSubTask(position));
                return tvTable;
            default:
                return newFieldRow(customField.getLabelName(this) + ": "
                        + Utils.assign(customField.getFleet_data(), customField.getData()));
        }
    }

    private TextView newFieldRow(String text) {
        TextView textView = new TextView(this);
        textView.setText(text);
        // Padding is in pixels, 16 above and below.
        textView.setPadding(0, 16, 0, 16);
        return textView;
    }

    /**
     * Shows the status actions the task's status allows, and Edit when its fields may be edited.
     */
    protected void showActions() {
        // Assigned or accepted tasks may start, and started or arrived tasks may complete or fail.
        // Any other status, such as successful, shows no status action.
        int status = currentTask.getJob_status();
        boolean canStart = status == Constants.TaskStatus.ASSIGNED.value || status == Constants.TaskStatus.ACCEPTED.value;
        boolean canEnd = status == Constants.TaskStatus.STARTED.value || status == Constants.TaskStatus.ARRIVED.value;
        btnStart.setVisibility(canStart ? View.VISIBLE : View.GONE);
        btnComplete.setVisibility(canEnd ? View.VISIBLE : View.GONE);
        btnFail.setVisibility(canEnd ? View.VISIBLE : View.GONE);
        btnEdit.setVisibility(currentTask.isEditable() ? View.VISIBLE : View.GONE);
        // Save belongs to edit mode, which overrides this method.
        btnSave.setVisibility(View.GONE);
    }

    /**
     * The shown text of a task status, on this screen and on Home.
     */
    public static String getStatusText(Context context, int status) {
        int resId;
        // Any status not listed maps to the unknown text.
        if (status == Constants.TaskStatus.ASSIGNED.value) resId = R.string.status_assigned;
        else if (status == Constants.TaskStatus.STARTED.value) resId = R.string.status_started;
        else if (status == Constants.TaskStatus.SUCCESSFUL.value) resId = R.string.status_successful;
        else if (status == Constants.TaskStatus.FAILED.value) resId = R.string.status_failed;
        else if (status == Constants.TaskStatus.ARRIVED.value) resId = R.string.status_arrived;
        else if (status == Constants.TaskStatus.ACCEPTED.value) resId = R.string.status_accepted;
        else if (status == Constants.TaskStatus.DECLINED.value) resId = R.string.status_declined;
        else if (status == Constants.TaskStatus.CANCELLED.value) resId = R.string.status_cancelled;
        else resId = R.string.status_unknown;
        return Restring.getString(context, resId);
    }

    private void openSubTask(int position) {
        // Remembered so the returned field replaces the one that was opened.
        customFieldPosition = position;
        Bundle bundle = new Bundle();
        bundle.putParcelable(CustomField.class.getName(), currentTask.getFields().getCustom_field().get(position));
        bundle.putParcelable(Task.class.getName(), currentTask);
        // True only when this screen is the edit subclass.
        bundle.putBoolean("is_edit_task", this instanceof EditTaskActivity);
        Transition.transitForResult(this, SubTaskActivity.class, Codes.Request.OPEN_SUBTASK_ACTIVITY, bundle);
    }

    /**
     * Puts the table field SubTaskActivity returned in place of the task's field.
     */
    protected void onTableFieldReturned(int position, CustomField customField) {
        // The field is replaced in place, then written to Realm only if the task is already stored
        // there.
        currentTask.getFields().getCustom_field().set(position, customField);
        RealmOperations.updateTaskIfExist(this, currentTask);
    }

    /**
     * Syncs the pending offline work first when the network is up; the sync then calls back
     * performChangeTaskStatus.
     */
    private void changeTaskStatus(boolean isPositive, String action) {
        // Pending work is synced first when a network is up. Otherwise the change goes ahead with
        // the pending flag, so while offline with pending work it is cached behind the earlier
        // actions.
        if (RealmOperations.isPending(this) && getAppManager().isNetworkAvailable(this)) {
            RealmOperations.syncPendingTask(this, isPositive, action);
        } else {
            performChangeTaskStatus(isPositive, action, RealmOperations.isPending(this));
        }
    }

    /**
     * Sends the new status, or caches it for the next sync when caching is required or offline
     * work is still pending (so the cached actions keep their order).
     */
    public void performChangeTaskStatus(boolean isPositive, String action, boolean isPending) {
        // Start gives STARTED whatever the flag; end gives SUCCESSFUL when positive and FAILED
        // otherwise.
        int status = ACTION_START.equals(action) ? Constants.TaskStatus.STARTED.value
                : isPositive ? Constants.TaskStatus.SUCCESSFUL.value : Constants.TaskStatus.FAILED.value;
        if (getAppManager().isCachingRequired(this) || isPending) {
            cacheTaskStatus(status);
            return;
        }
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_id", currentTask.getJob_id())
                .add("job_status", status)
                .add("reason", "")
                .add("lat", LocationUtils.getLATITUDE(this))
                .add("lng", LocationUtils.getLONGITUDE(this))
                .build();
        RestClient.getApiInterface(this).changeJobStatus(Dependencies.getStringLocale(this), commonParams.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
                    @Override
                    public void success(CommonResponse response) {
                        // A returned task replaces the local one; an empty reply only updates the
                        // status.
                        Task task = response.toResponseModel(Task.class);
                        if (task != null) {
                            currentTask = task;
                        } else {
                            currentTask.setJob_status(status);
                        }
                        RealmOperations.updateTaskIfExist(TaskDetailsActivity.this, currentTask);
                        onStatusChanged(status);
                    }

                    @Override
                    public void failure(APIError error) {
                        // A cacheable code stores the change, and a deleted task shows its message
                        // and closes; any other failure leaves the screen unchanged.
                        if (getAppManager().isCachingRequired(TaskDetailsActivity.this, error.getStatusCode())) {
                            cacheTaskStatus(status);
                        } else if (Codes.StatusCode.get(error.getStatusCode()) == Codes.StatusCode.TASK_DELETED) {
                            onTaskDeleted(error.getMessage());
                        }
                    }
                });
    }

    private void cacheTaskStatus(int status) {
        // The status is set first so the Realm copy written below already carries it; the screen
        // then moves on as it would after a server success.
        currentTask.setJob_status(status);
        RealmOperations.insertPendingAction(this, currentTask.getJob_id(), "", status, "");
        RealmOperations.updateRealmDatabase(this, currentTask);
        onStatusChanged(status);
    }

    /**
     * Tells the task list to reload; a completed task goes on to its completion summary.
     */
    private void onStatusChanged(int status) {
        // HomeActivity's receiver reloads its list when this arrives.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("refresh_data"));
        if (status == Constants.TaskStatus.SUCCESSFUL.value) {
            // Other statuses stay on this screen and re-render; for example, STARTED now shows
            // Complete and Fail.
            openTaskEarningDetails();
        } else {
            renderTask();
        }
    }

    private void openTaskEarningDetails() {
        // May be null; the rating flags then default to false.
        FleetInfo fleetInfo = getAppManager().getFleetInfo();
        Bundle bundle = new Bundle();
        bundle.putString("job_id", currentTask.getJob_id());
        bundle.putParcelable(FleetInfo.class.getName(), fleetInfo);
        bundle.putBoolean("is_taxi_task", this instanceof TaxiActivity);
        bundle.putBoolean("is_rating_and_comment_enable", fleetInfo != null && fleetInfo.isRatingCommentEnable());
        bundle.putBoolean("change_rating", fleetInfo != null && fleetInfo.isChangeRating());
        bundle.putFloat("customer_rating", 0f);
        // Kept in a field so the result handler can open it later.
        nextTask = getNextTask();
        bundle.putBoolean("is_next_task_available", nextTask != null);
        Transition.transitForResult(this, TaskEarningDetailsActivity.class, Codes.Request.OPEN_EARNING_ACTIVITY, bundle);
    }

    /**
     * The first task of the current task's chain other than itself (getRelatedTask leaves
     * completed tasks out), or null.
     */
    private Task getNextTask() {
        ArrayList<Task> relatedTasks = RealmOperations.getRelatedTask(this, currentTask);
        if (relatedTasks != null) {
            for (Task task : relatedTasks) {
                // Tasks are compared by job id; for a chain [current, X] this returns X.
                if (!task.getJob_id().equals(currentTask.getJob_id())) {
                    return task;
                }
            }
        }
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Checked before the result code, so any return from the summary closes this screen.
        if (requestCode == Codes.Request.OPEN_EARNING_ACTIVITY) {
            // Back from the completion summary: Continue opens the chain's next task, and this
            // screen is done too.
            if (nextTask != null && data != null && data.getBooleanExtra("is_next_task_available", false)) {
                HomeActivity.openTask(this, nextTask);
            }
            Transition.exit(this);
            return;
        }
        // The remaining requests act only on an OK result.
        if (resultCode != RESULT_OK) {
            return;
        }
        // Resolved once from customFieldPosition; every branch checks its type before use.
        Object fieldView = getFieldView();
        if (requestCode == barcodeRequestCode) {
            // The scanner's own request code differs from VERIFY_BARCODE_REQUEST, so the two-argument parse is used.
            IntentResult result = IntentIntegrator.parseActivityResult(resultCode, data);
            // The result is null when the data is not a scan, and its contents are null when the
            // scan was cancelled.
            if (fieldView instanceof CustomFieldVerifyBarcodeView && result != null && result.getContents() != null) {
                ((CustomFieldVerifyBarcodeView) fieldView).verifyBarCodeAndUpdate(result.getContents());
            }
            return;
        }
        switch (requestCode) {
            case Codes.Request.OPEN_CAMERA_CUSTOM_FIELD_IMAGE:
            case Codes.Request.OPEN_GALLERY_CUSTOM_FIELD_IMAGE:
                // The view's image helper takes the camera or gallery result before the image is
                // compressed and saved.
                if (fieldView instanceof CustomFieldImageView) {
                    ((CustomFieldImageView) fieldView).imageUtils.onActivityResult(requestCode, resultCode, data);
                    ((CustomFieldImageView) fieldView).compressAndSaveImageBitmap();
                }
                break;
            case Codes.Request.OPEN_EDIT_IMAGE_ACTIVITY_CUSTOM_FIELD:
                if (fieldView instanceof CustomFieldImageView && data != null) {
                    // Falls back to the stored path when the caption screen sends no image.
                    String image = data.getStringExtra("image");
                    ((CustomFieldImageView) fieldView).uploadCustomFieldImage(image == null ? captionImagePath : image,
                            Utils.assign(data.getStringExtra("caption")));
                }
                break;
            case Codes.Request.OPEN_DOCUMENT_PICKER:
                // A content URI is required, and the document is copied locally before upload.
                if (fieldView instanceof CustomFieldDocumentView && data != null && data.getData() != null) {
                    File document = copyDocument(data.getData());
                    if (document != null) {
                        ((CustomFieldDocumentView) fieldView).uploadCustomFieldDocument(document.getAbsolutePath(), document.getName());
                    }
                }
                break;
            case Codes.Request.OPEN_SUBTASK_ACTIVITY:
                CustomField customField = data == null ? null : data.getParcelableExtra(CustomField.class.getName());
                // Ignored unless a field was opened and the subtask returned one.
                if (customField != null && customFieldPosition >= 0) {
                    onTableFieldReturned(customFieldPosition, customField);
                }
                break;
            case Codes.Request.OPEN_EDIT_TASK_ACTIVITY:
                Task task = data == null ? null : data.getParcelableExtra(Task.class.getName());
                // The edited task replaces this one and the screen redraws.
                if (task != null) {
                    currentTask = task;
                    renderTask();
                }
                break;
        }
    }

    /**
     * The view rendering the field at the stored custom field position (the field's listener),
     * or null.
     */
    private Object getFieldView() {
        ArrayList<CustomField> customFields = currentTask.getFields().getCustom_field();
        // Unset or out-of-range positions give null rather than an exception.
        if (customFieldPosition < 0 || customFieldPosition >= customFields.size()) {
            return null;
        }
        CustomField.Listener listener = customFields.get(customFieldPosition).getListener();
        // Returned untyped, so callers check the type with instanceof.
        return listener == null ? null : listener.getView();
    }

    /**
     * Copies the picked document into the app's document folder; null when it cannot be read.
     */
    private File copyDocument(Uri uri) {
        // The last path segment is the fallback name. It is replaced by the provider's display
        // name when the query yields a row, and a failed query keeps the fallback.
        String name = uri.getLastPathSegment();
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only the last part of the name is kept, so "a/b.pdf" becomes "b.pdf" and the copy lands
        // directly in the document folder; FileOutputStream overwrites any file with the same
        // name.
        File file = new File(Utils.getDirectory(Constants.FileType.DOCUMENT_FILE), new File(name).getName());
        // Both streams close on exit; any read or write failure shows a snackbar and returns null.
        try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            Utils.copy(in, out);
            return file;
        } catch (Exception e) {
            e.printStackTrace();
            Utils.snackBar(this, Restring.getString(this, R.string.could_not_read_document));
            return null;
        }
    }

    @Override
    public Task getCurrentTask() {
        // Field views read the task through this.
        return currentTask;
    }

    @Override
    public void openAddCaptionsActivity(String image, int requestCode) {
        // Kept for the caption result's fallback.
        captionImagePath = image;
        Bundle bundle = new Bundle();
        bundle.putString("image", image);
        Transition.transitForResult(this, AddCaptionActivity.class, requestCode, bundle);
    }

    @Override
    public void onTaskDeleted(String message) {
        // The list reloads without the task, and closing the dialog finishes this screen.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("refresh_data"));
        new AlertDialog.Builder(this)
                .message(message)
                .listener((index, extra) -> finish())
                .build()
                .show();
    }

    @Override
    public void stopPlayer() {
        ArrayList<CustomField> customFields = currentTask.getFields().getCustom_field();
        for (int i = 0; i < customFields.size(); i++) {
            CustomField.Listener listener = customFields.get(i).getListener();
            // Every audio view except the one at the stored position is stopped, so only one plays
            // at a time.
            if (i != customFieldPosition && listener != null && listener.getView() instanceof CustomFieldAudioView) {
                ((CustomFieldAudioView) listener.getView()).stopAudioPlayer(true);
            }
        }
    }

    @Override
    public void deleteCustomFieldImage(int position) {
        // Acts on the view at the stored position, and only if it is an image view.
        Object fieldView = getFieldView();
        if (fieldView instanceof CustomFieldImageView) {
            ((CustomFieldImageView) fieldView).deleteImage(position);
        }
    }

    @Override
    public void deleteCustomFieldDocument(int position) {
        // Acts on the view at the stored position, and only if it is a document view.
        Object fieldView = getFieldView();
        if (fieldView instanceof CustomFieldDocumentView) {
            ((CustomFieldDocumentView) fieldView).deleteDocument(position);
        }
    }

    @Override
    public void setBarcodeView(View view) {
        // The barcode view needs nothing from the screen.
    }

    @Override
    public void setBarcodeRequestCode(int barcodeRequestCode) {
        // Compared in onActivityResult to recognise the scanner's result.
        this.barcodeRequestCode = barcodeRequestCode;
    }

    @Override
    public void setCustomFieldPosition(int position) {
        // Field views call this before launching a picker so that the result finds them.
        customFieldPosition = position;
    }

    @Override
    public void scanBarcodePopup(String message) {
        // Barcode messages appear as snackbars.
        Utils.snackBar(this, message);
    }
}
