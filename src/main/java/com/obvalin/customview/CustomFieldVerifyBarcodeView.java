/*
 * Shows a barcode-verification custom field as a list of expected barcode entries that the user
 * confirms one by one by scanning. render stores the field, builds the list from the field's JSON
 * through renderMultipleBarCodeForVerify and sets the status that getStatus reports. The scan icon
 * records the request code and the field's position on the host listener, then launches the
 * scanner. verifyBarCodeAndUpdate takes a scanned string, marks a matching entry as verified and
 * posts the whole list to the server. On success the task's copy of the field is updated and saved
 * locally; on failure the list is rebuilt from the field. render must run before
 * verifyBarCodeAndUpdate, because customField is only set there.
 */
package com.obvalin.customview;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.integration.android.IntentIntegrator;
import com.obvalin.R;
import com.obvalin.activities.CustomScannerActivity;
import com.obvalin.activities.EditTaskActivity;
import com.obvalin.adapter.VerifyBarcodeAdapter;
import com.obvalin.appdata.Codes;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.database.RealmOperations;
import com.obvalin.listener.CustomViewListener;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.CustomField;
import com.obvalin.model.Task;
import com.obvalin.model.verifybarcode.Datum;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.MultipartParams;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class CustomFieldVerifyBarcodeView implements CustomField.Listener {
    private final String TAG = getClass().getSimpleName();
    private RecyclerView rvVerifyBarcode;
    private Activity activity;
    private View view;
    private TextView tvRequired, tvCustomFieldLabel;
    /**
     * Replaced as a whole on each renderMultipleBarCodeForVerify call and handed to a new adapter.
     * verifyBarCodeAndUpdate then changes its entries in place, which is why the adapter only
     * needs notifyDataSetChanged after success.
     */
    private ArrayList<Datum> multiBarcodeList = new ArrayList<>();
    private CustomField customField;
    private Task task;
    private CustomViewListener customViewListener;
    private VerifyBarcodeAdapter verifyBarcodeAdapter;
    private ImageView scanBarCodeIV;
    private boolean isEditTask;
    /**
     * Stays null until render runs, so getStatus returns null before then.
     */
    private Constants.ActionEvent event;

    public CustomFieldVerifyBarcodeView(final CustomViewListener customViewListener) {
        this.activity = (Activity) customViewListener;
        // The listener must also be an Activity, or the cast throws; a null listener returns here
        // and leaves every view unset.
        if (this.activity == null) return;
        this.task = customViewListener.getCurrentTask();
        this.customViewListener = customViewListener;
        // Only an EditTaskActivity host sets this. It is passed to every editable and required
        // check on the task.
        isEditTask = customViewListener instanceof EditTaskActivity;
        // Inflated with no parent; whoever calls render attaches the returned view.
        this.view = LayoutInflater.from(this.activity).inflate(R.layout.layout_custom_field_verify_barcode, null);
        rvVerifyBarcode = view.findViewById(R.id.rvVerifyBarcode);
        scanBarCodeIV = view.findViewById(R.id.scanBarCodeIV);
        tvCustomFieldLabel = view.findViewById(R.id.tvCustomFieldLabel);
        tvRequired = view.findViewById(R.id.tvRequired);
        tvRequired.setText(Restring.getString(activity, R.string.required));
    }

    @Override
    public Object getView() {
        // Returns this object, not an Android View; the View comes from render.
        return this;
    }

    @Override
    public void reflect(CustomField customField) {
        // Only stores the field; nothing is redrawn until render runs again.
        this.customField = customField;
    }

    @Override
    public Constants.ActionEvent getStatus() {
        return event;
    }

    public View render(CustomField customField) {
        this.customField = customField;
        this.customField.setListener(this);
        tvCustomFieldLabel.setText(customField.getLabelName(activity));
        // Only whether this combined value is empty matters below. It is drawn from fleet data,
        // data and the updated value through Utils.assign.
        String barcodeData = Utils.assign(Utils.assign(this.customField.getFleet_data(), this.customField.getData()), this.customField.getUpdatedValue());
        renderMultipleBarCodeForVerify();
        // A locked field always counts as SUCCESSFUL. An editable field is NONE while its value is
        // empty and SUCCESSFUL otherwise.
        if (!task.isEditable(this.customField, isEditTask)) {
            event = Constants.ActionEvent.SUCCESSFUL;
        } else {
            event = barcodeData.isEmpty() ? Constants.ActionEvent.NONE : Constants.ActionEvent.SUCCESSFUL;
        }
        tvRequired.setVisibility(task.isShowRequired(this.customField, isEditTask) ? View.VISIBLE : View.GONE);
        return view;
    }

    private void renderMultipleBarCodeForVerify() {
        rvVerifyBarcode.setVisibility(View.VISIBLE);
        Gson gson = new Gson();
        Type type = new TypeToken<List<Datum>>() {
        }.getType();
        // Fleet data takes priority over data. If fleet data is non-empty but not valid JSON, data
        // is not consulted and the list keeps its previous contents.
        if (!Utils.isEmpty(customField.getFleet_data())) {
            if (Utils.isJSONValid(customField.getFleet_data())) {
                multiBarcodeList = gson.fromJson(customField.getFleet_data(), type);
            }
        } else if (!Utils.isEmpty(customField.getData()) && Utils.isJSONValid(customField.getData())) {
            multiBarcodeList = gson.fromJson(customField.getData(), type);
        }
        // The listener is set again on every call and replaces the earlier one.
        scanBarCodeIV.setOnClickListener(view -> {
            if (!Utils.isClickable()) return;
            customViewListener.setBarcodeRequestCode(Codes.Request.VERIFY_BARCODE_REQUEST);
            // The position comes from indexOf; if this field is not in the task's list, -1 is
            // passed.
            customViewListener.setCustomFieldPosition(task.getFields().getCustom_field().indexOf(customField));
            // The scan result returns to the activity under VERIFY_BARCODE_REQUEST, with
            // CustomScannerActivity as the capture screen and rotation allowed.
            new IntentIntegrator(activity).setRequestCode(Codes.Request.VERIFY_BARCODE_REQUEST).setOrientationLocked(false).setCaptureActivity(CustomScannerActivity.class).initiateScan();
        });
        scanBarCodeIV.setEnabled(task.isEditable(customField, isEditTask));
        // The icon shows only when data is valid JSON: a camera when editable, a lock when not.
        if (Utils.isJSONValid(customField.getData())) {
            scanBarCodeIV.setImageResource(task.isEditable(customField, isEditTask) ? R.drawable.ic_barcode_camera : R.drawable.ic_icon_lock_field);
        } else scanBarCodeIV.setVisibility(View.GONE);
        rvVerifyBarcode.setLayoutManager(new LinearLayoutManager(activity));
        // Gson yields null for a JSON null literal, so the adapter is always given a non-null
        // list.
        if (multiBarcodeList == null) multiBarcodeList = new ArrayList<>();
        verifyBarcodeAdapter = new VerifyBarcodeAdapter(activity, multiBarcodeList);
        rvVerifyBarcode.setAdapter(verifyBarcodeAdapter);
    }

    /**
     * Compares case-insensitively against each entry's data. The first unverified match gets the
     * scanned text as fleet data and ends the loop, while verified matches only set repeated. For
     * example, with entries "A" (verified) and "a" (unverified), scanning "A" first sets repeated,
     * then verifies "a" and updates. An empty list ends with the could-not-read message.
     */
    public void verifyBarCodeAndUpdate(String barcode) {
        if (multiBarcodeList == null) return;
        boolean matched = false, repeated = false;
        for (int i = 0; i < multiBarcodeList.size(); i++) {
            if (multiBarcodeList.get(i).getData().equalsIgnoreCase(barcode)) {
                if (multiBarcodeList.get(i).getIsVerified() == 1) {
                    repeated = true;
                } else {
                    multiBarcodeList.get(i).setFleetData(barcode);
                    multiBarcodeList.get(i).setIsVerified(1);
                    matched = true;
                    break;
                }
            }
        }
        if (matched) {
            updateCustomField();
        } else if (repeated) {
            Utils.snackBar(activity, activity.getString(R.string.already_verified), Codes.SnackBarType.ERROR);
        } else {
            Utils.snackBar(activity, activity.getString(R.string.could_not_read_barcode), Codes.SnackBarType.ERROR);
        }
    }

    private void updateCustomField() {
        // The whole list is sent, not just the changed entry, together with the field label, job
        // id and current location.
        final String parseData = new Gson().toJson(multiBarcodeList);
        MultipartParams multipartParams = new MultipartParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .add("custom_field_label", customField.getLabel())
                .add("data", parseData).add("job_id", task.getJob_id())
                .add("lat", LocationUtils.getLATITUDE(activity))
                .add("lng", LocationUtils.getLONGITUDE(activity)).build();
        RestClient.getApiInterface(activity).updateCustomFields(Dependencies.getStringLocale(activity), multipartParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(activity, true, true) {
            @Override
            public void success(final CommonResponse commonResponse) {
                // The list was already changed in place; a failure reads it back from the field.
                if (verifyBarcodeAdapter != null) verifyBarcodeAdapter.notifyDataSetChanged();
                // Finds the task's field by data type "BarcodeVerification" and a case-insensitive
                // label, and updates only the first match. If none matches, the task is saved
                // unchanged.
                for (int i = 0; i < task.getFields().getCustom_field().size(); i++) {
                    if (task.getFields().getCustom_field().get(i).getData_type().equalsIgnoreCase("BarcodeVerification") && task.getFields().getCustom_field().get(i).getLabel().equalsIgnoreCase(customField.getLabel())) {
                        task.getFields().getCustom_field().get(i).setFleet_data(parseData);
                        break;
                    }
                }
                // Persists the task with the new fleet data so it survives a reload.
                RealmOperations.updateTaskIfExist(activity, task);
                tvRequired.setVisibility(task.isShowRequired(customField, isEditTask) ? View.VISIBLE : View.GONE);
            }

            @Override
            public void failure(final APIError error) {
                Log.e("--->>>", error != null ? error.getMessage() : "");
                // The scan did not reach the server, so the list is rebuilt from the field's saved
                // data and the entry can be scanned again.
                renderMultipleBarCodeForVerify();
                // Refreshes the required marker, since the rebuilt list can change whether the
                // field counts as filled.
                tvRequired.setVisibility(task.isShowRequired(customField, isEditTask) ? View.VISIBLE : View.GONE);
            }
        });
    }


}
