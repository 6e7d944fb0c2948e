/*
 * Shows one custom field's table in a list, lets the user switch the rows into edit mode, checks
 * mandatory columns, and then saves the table. The field, the task and the task-edit flag come
 * from the intent or from saved state, and getSubTasks parses the table from JSON with Gson.
 * Saving writes the serialized table into the field's fleet data. In task-edit mode the field is
 * then handed back as the activity result; otherwise the body rows are stored in the Realm cache
 * or sent to the server. The shared event field blocks back navigation while a save is running. An
 * address chosen in another screen is written into a row's location cell in onActivityResult.
 */
package com.obvalin.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.obvalin.R;
import com.obvalin.adapter.SubTaskAdapter;
import com.obvalin.appdata.Codes;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.database.RealmOperations;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.CustomField;
import com.obvalin.model.CustomFieldTableValue;
import com.obvalin.model.Task;
import com.obvalin.model.subtask.Body;
import com.obvalin.model.subtask.TableData;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Log;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;

import java.util.ArrayList;
import java.util.List;

public class SubTaskActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Held as constant ids so onClick can use them directly as switch case labels.
     */
    private static final int iCancel = R.id.llCancel;
    private static final int iEdit = R.id.llEdit;
    private static final int iSave = R.id.llSave;

    private final int iBack = com.dquicklos.driver.R.id.llBack;
    private final String TAG = SubTaskActivity.class.getName();
    private ImageView imgNoData;
    /**
     * Null until the first save from this screen; it is UPDATING while that save runs and
     * SUCCESSFUL once the cache write or server callback finishes, and performBackAction refuses
     * to leave while it is UPDATING.
     */
    private Constants.ActionEvent event;

    private LinearLayout llBack, llEdit, llSave, llCancel;
    private RecyclerView rvCheckList;
    private RelativeLayout rlParent;

    /**
     * getHead() holds the column headers and getBody() holds the rows; each row is a list of cells
     * in column order, so cell j of a row pairs with header j in sendData.
     */
    private TableData subTasks;
    private SubTaskAdapter subTaskAdapter;

    private CustomField customField;
    private Task currentTask;
    /**
     * When true, Save hands the edited field back to the caller instead of caching or sending it,
     * and Cancel leaves the cells' editable flags as they are.
     */
    private boolean isEditTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_list);
        init(savedInstanceState);
    }

    private void init(Bundle bundle) {
        Log.e(TAG, "init");

        // A non-null bundle means the screen is being recreated, so the values written in
        // onSaveInstanceState are used instead of the launching intent's extras.
        if (bundle == null) {
            bundle = getIntent().getExtras();
        }
        customField = bundle.getParcelable(CustomField.class.getName());
        currentTask = bundle.getParcelable(Task.class.getName());
        isEditTask = bundle.getBoolean("is_edit_task");

        rlParent = findViewById(R.id.rlParent);
        TextView tvHeader = findViewById(com.dquicklos.driver.R.id.tvTitle);

        llBack = findViewById(iBack);
        llCancel = findViewById(R.id.llCancel);
        llEdit = findViewById(iEdit);

        // Edit is shown only when the task allows editing this field and the field's app_side is
        // exactly 3; any other value hides it.
        llEdit.setVisibility((currentTask.isEditable(customField, isEditTask) && customField.getApp_side() == 3)
                ? View.VISIBLE : View.GONE);

        llSave = findViewById(iSave);
        rvCheckList = findViewById(R.id.rvCheckList);
        rvCheckList.setLayoutManager(new LinearLayoutManager(this));
        imgNoData = findViewById(R.id.imgNoData);
        // Must run after rlParent, rvCheckList, imgNoData and llEdit are found, because setAdapter
        // changes all of them.
        setAdapter();

        tvHeader.setText(customField.getLabelName(this));

        Utils.setOnClickListener(this, llBack, llEdit, llSave, llCancel);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case iBack:
                performBackAction();
                break;
            case iCancel:
                toggleEditMode(false);
                // Outside task-edit mode the cells go back to read-only. In task-edit mode only
                // the buttons change and the cells keep their flags.
                if (!isEditTask)
                    toggleView(false);
                break;
            case iEdit:
                getAppManager().logFirebaseEvent("custom_field_table_edit");
                toggleEditMode(true);
                toggleView(true);
                break;
            case iSave:
                sendData();
                break;
        }
    }

    public void performBackAction() {
        getAppManager().logFirebaseEvent("custom_field_table_back");
        // Back is refused while the adapter reports a busy status or a save is UPDATING. Otherwise
        // the field, including any fleet data written by sendData, goes back as RESULT_OK.
        if ((subTaskAdapter != null && subTaskAdapter.getStatus()) || event == Constants.ActionEvent.UPDATING) {
            Utils.snackBar(SubTaskActivity.this, getString(R.string.please_wait_while_updating_data_text), rlParent, Codes.SnackBarType.MESSAGE);
        } else {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putParcelable(CustomField.class.getName(), customField);
            Log.e(TAG, "CustomField Sent: " + customField.toString());
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
            Transition.exit(this);
        }
    }

    @Override
    public void onBackPressed() {
        performBackAction();
    }

    /**
     * An empty body shows the no-data image on a white background. A parse failure from
     * getSubTasks is caught and shown as a snackbar, leaving subTasks null, so Edit is hidden.
     */
    private void setAdapter() {
        try {
            subTasks = getSubTasks();
            if (subTasks.getBody().size() > 0) {
                rlParent.setBackgroundResource(R.color.list_background);
                // The adapter is stored so that later toggles, saves and address results can
                // refresh it. It stays null when the body has no rows.
                rvCheckList.setAdapter(subTaskAdapter = new SubTaskAdapter(this, subTasks.getBody(), subTasks.getHead(), isEditTask));
                rvCheckList.setVisibility(View.VISIBLE);
                imgNoData.setVisibility(View.GONE);
            } else {
                rlParent.setBackgroundResource(R.color.white);
                rvCheckList.setVisibility(View.GONE);
                imgNoData.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.snackBar(this, getString(R.string.parse_problem), rlParent, Codes.SnackBarType.ERROR);
            llEdit.setVisibility(View.GONE);
        }
    }

    public TableData getSubTasks() throws Exception {
        Log.e(TAG, "CustomField: " + customField.toString());
        Log.e(TAG, "CustomField Data: " + customField.getData());
        // Fleet data wins when it is non-null and not empty; if not, the field's original data is
        // parsed. Because sendData stores the edited table as fleet data, reopening the screen
        // shows the latest edits.
        if (customField.getFleet_data() == null)
            return new Gson().fromJson(customField.getData(), TableData.class);
        else if (customField.getFleet_data().equalsIgnoreCase(""))
            return new Gson().fromJson(customField.getData(), TableData.class);
        else {
            Log.e(TAG, "CustomField fleet Data: " + customField.getFleet_data());
            return new Gson().fromJson(customField.getFleet_data(), TableData.class);
        }
    }

    public CustomField getCurrentTaskCustomField() {
        return customField;
    }

    public Task getCurrentTask() {
        return currentTask;
    }

    /**
     * The task, the field and the task-edit flag are saved, so a recreated screen keeps its mode.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putParcelable(Task.class.getName(), currentTask);
        savedInstanceState.putParcelable(CustomField.class.getName(), customField);
        savedInstanceState.putBoolean("is_edit_task", isEditTask);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * true shows Save and Cancel and hides Edit and Back, and false does the reverse. This changes
     * only the buttons; the cells' editable flags are set by toggleView or sendData.
     */
    private void toggleEditMode(boolean flag) {
        Utils.hideSoftKeyboard(SubTaskActivity.this);
        llSave.setVisibility(flag ? View.VISIBLE : View.GONE);
        llCancel.setVisibility(flag ? View.VISIBLE : View.GONE);
        llEdit.setVisibility(flag ? View.GONE : View.VISIBLE);
        llBack.setVisibility(flag ? View.GONE : View.VISIBLE);
    }

    private void sendData() {
        Utils.hideSoftKeyboard(SubTaskActivity.this);

        // j is the column index of the current cell and restarts at 0 for each row. A row must not
        // have more cells than head has entries, or get(j) fails.
        int j = 0;
        for (List<Body> bodyList : subTasks.getBody()) {
            j = 0;
            for (Body body : bodyList) {
                body.setEditable(false);

                // Read before validation, but written into the cell only when the updated value is
                // non-null, which means the user edited this cell.
                String data = Utils.assign(body.getUpdatedValue());

                // a mandatory, editable column must not be left empty
                boolean check = (subTasks.getHead().get(j).isMandatory() && subTasks.getHead().get(j).isEditable()) ?
                        (body.getUpdatedValue() == null ?
                                !body.getVal("").isEmpty() :
                                !body.getUpdatedValue().isEmpty()) : true;

                // For a mandatory editable column, an edited cell needs a non-empty updated value,
                // and an untouched cell needs a non-empty stored value from getVal. Example:
                // stored "5", then the user clears the field so the updated value is "" and check
                // becomes false. Columns that are not mandatory, or not editable, always pass.
                if (check) {
                    if (body.getUpdatedValue() != null) {
                        body.setVal(data);
                        body.setUpdatedValue(null); // updated data removed from updated value field
                    }
                } else {
                    Utils.snackBar(this, getString(R.string.please_fill_all_mandatory_fields), rlParent, Codes.SnackBarType.ERROR);
                    // Returning here skips the save. Cells before this one already hold their
                    // committed values and are non-editable, and the edit-mode buttons stay shown.
                    return;
                }
                ++j;
            }
        }

        // The whole table, head and body together, becomes the field's fleet data, which
        // getSubTasks reads first the next time the screen opens.
        getCurrentTaskCustomField().setFleet_data(new Gson().toJson(subTasks));
        Log.i("body", "==" + new Gson().toJson(subTasks.getBody()));
        toggleEditMode(false);
        // In task-edit mode the field goes back through the result. Otherwise only the body rows
        // are serialized and passed to performSaveAction.
        if (isEditTask) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putParcelable(CustomField.class.getName(), getCurrentTaskCustomField());
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
            Transition.exit(this);
        } else {
            performSaveAction(new Gson().toJson(subTasks.getBody()));
            if (subTaskAdapter != null)
                subTaskAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sets every cell in every row to the same editable flag, then redraws the list so the cells
     * change between view and edit.
     */
    private void toggleView(boolean flag) {
        for (List<Body> bodyList : subTasks.getBody()) {
            for (Body body : bodyList) {
                body.setEditable(flag);
            }
        }
        if (subTaskAdapter != null)
            subTaskAdapter.notifyDataSetChanged();
    }

    private void performSaveAction(final String data) {
        // Set before either branch, so back navigation stays blocked until updateDatabase or the
        // server callback marks the save SUCCESSFUL.
        event = Constants.ActionEvent.UPDATING;

        // When caching is required the change goes only to the local Realm store: the task copy is
        // updated and the sub-task row is written, with no network call.
        if (getAppManager().isCachingRequired(this)) {
            updateDatabase();
            RealmOperations.updateSubTask(this, getCurrentTaskCustomField().getLabel(), getCurrentTask().getJob_id(), data, "", "");
        } else {
            CommonParams commonParams = new CommonParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(this))
                    .add("custom_field_label", getCurrentTaskCustomField().getLabel())
                    .add("data", data)
                    .add("job_id", getCurrentTask().getJob_id())
                    .add("flag", 1)
                    .add("lat", LocationUtils.getLATITUDE(this))
                    .add("lng", LocationUtils.getLONGITUDE(this))
                    .build();


            RestClient.getApiInterface(this).updateTableFields(Dependencies.getStringLocale(this),
                    commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, false, true) {
                @Override
                public void success(CommonResponse response) {
                    event = Constants.ActionEvent.SUCCESSFUL;
                }

                @Override
                public void failure(APIError error) {
                    // The error's status code decides whether to fall back to the local cache. If
                    // it does not, event is still set to SUCCESSFUL so back navigation is no
                    // longer blocked.
                    if (getAppManager().isCachingRequired(SubTaskActivity.this, error.getStatusCode())) {
                        updateDatabase();
                        RealmOperations.updateSubTask(SubTaskActivity.this, getCurrentTaskCustomField().getLabel(), getCurrentTask().getJob_id(), data, "", "");
                    } else {
                        event = Constants.ActionEvent.SUCCESSFUL;
                    }

                }
            });
        }

    }

    /**
     * Marks the save SUCCESSFUL first and stores the serialized table as fleet data. It then
     * replaces the first custom field in the task whose label matches and persists the whole task.
     * If no label matches, the task is saved without the field being replaced.
     */
    private void updateDatabase() {
        event = Constants.ActionEvent.SUCCESSFUL;

        CustomField cf = getCurrentTaskCustomField();
        try {
            cf.setFleet_data(new Gson().toJson(subTasks));
            Log.e(TAG, "performSaveAction: " + subTasks);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ArrayList<CustomField> customFields = getCurrentTask().getFields().getCustom_field();
        for (int i = 0; i < customFields.size(); i++) {
            if (customFields.get(i).getLabel().equals(cf.getLabel())) {
                customFields.set(i, cf);
                Log.e(TAG, "CustomField Changed");
                break;
            }
        }
        RealmOperations.updateRealmDatabase(SubTaskActivity.this, getCurrentTask());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case Codes.Request.OPEN_GET_ADDRESS_ACTIVITY:

                    // Stays empty unless a location cell is found in the row; the adapter receives
                    // it either way.
                    LinkedTreeMap<String, String> addressComponents = new LinkedTreeMap<>();
                    int position = 0; //adapter position
                    String selectedAddress = "";
                    String latitude = "";
                    String longitude = "";

                    if (intent != null) {
                        Bundle bundle = intent.getExtras();
                        // The row index that the address picker was opened for; it selects which
                        // body row gets the address.
                        position = bundle.getInt("position");
                        selectedAddress = bundle.getString("selected_address");
                        LatLng latLng = bundle.getParcelable("selected_latlng");

                        // Without a LatLng, latitude and longitude stay empty strings. Otherwise
                        // they are the decimal string forms of the coordinates.
                        if (latLng != null) {
                            latitude = String.valueOf(latLng.latitude);
                            longitude = String.valueOf(latLng.longitude);
                        }

                        if (bundle != null) {
                            // Only the first cell in the row whose header equals location,
                            // ignoring case, is changed. Its value becomes JSON built from the
                            // address, lat and lng, and its loc becomes the plain address; a null
                            // address is stored as empty.
                            for (int j = 0; j < subTasks.getBody().get(position).size(); j++) {
                                if (subTasks.getBody().get(position).get(j).getHead().equalsIgnoreCase("location")) // location field found
                                {
                                    try {
                                        if (selectedAddress != null) {
                                            addressComponents.put("add", "" + selectedAddress);
                                        } else addressComponents.put("add", "");

                                        addressComponents.put("lat", latitude);
                                        addressComponents.put("lng", longitude);

                                        String add = addressComponents.get("add");
                                        String lat = addressComponents.get("lat");
                                        String lng = addressComponents.get("lng");

                                        CustomFieldTableValue customFieldTableValue = new CustomFieldTableValue(add, lat, lng);
                                        String value = new Gson().toJson(customFieldTableValue, CustomFieldTableValue.class);
                                        subTasks.getBody().get(position).get(j).setVal(value);
                                        subTasks.getBody().get(position).get(j).setLoc(add);
                                        break;
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                        }
                    }
                    subTaskAdapter.updateAdapter(this, subTasks.getBody(), addressComponents, position);
                    break;
                case Codes.Request.ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Settings.canDrawOverlays(this);
                    }
                    break;
            }
        }
    }
}
