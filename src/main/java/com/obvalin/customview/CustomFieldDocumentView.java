/*
 * Shows a task custom field that holds a list of attached documents and keeps that list in step
 * with the server and a local Realm copy. The constructor inflates the layout and takes the task
 * from the host activity. render parses the field's stored JSON array of URLs into rows, attaches
 * captions, and wires the add button to the system document picker. The picked file comes back
 * through uploadCustomFieldDocument, and deleteDocument removes a row; each either writes locally
 * when caching is required or sends a multipart request. imagesList is the shared state: the
 * adapter shows it, updateCustomField serializes it back into the field, and getStatus reports on
 * it.
 */
package com.obvalin.customview;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obvalin.R;
import com.obvalin.activities.EditTaskActivity;
import com.obvalin.adapter.CustomFieldDocumentAdapter;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Codes;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.database.RealmOperations;
import com.obvalin.listener.CustomViewListener;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.Caption;
import com.obvalin.model.CustomField;
import com.obvalin.model.ImageListItem;
import com.obvalin.model.Task;
import com.obvalin.model.UniversalPojo;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.MultipartParams;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * render registers this object on its CustomField, so the field can ask it for getStatus and
 * getView and push a new field instance through reflect.
 */
public class CustomFieldDocumentView implements CustomField.Listener {
    private final String TAG = CustomFieldDocumentView.class.getSimpleName();
    private CustomFieldDocumentAdapter customFieldDocumentAdapter;
    private Task task;
    private LinearLayout llImages;
    private RecyclerView rvAddedImages;
    /**
     * True only when the host is EditTaskActivity; it is passed to the task's isShowRequired and
     * isEditable checks.
     */
    private boolean isEditTask = false;
    /**
     * Reset to 0 each time the picker is opened and raised by each failed upload. Attempts run
     * with counts 0 through 4, so a picked file is tried up to five times before the error is
     * shown.
     */
    private int retryUploadDoc;
    /**
     * Rows in the same order as the field's JSON array; the adapter is built over this exact list,
     * so it must be changed in place rather than replaced.
     */
    private ArrayList<ImageListItem> imagesList;
    private CustomField customField;
    private TextView tvRequired;
    private TextView tvCustomFieldLabel;
    private Activity activity;
    private View view;
    private RelativeLayout rlAddImages;
    private CustomViewListener customViewListener;

    public CustomFieldDocumentView(CustomViewListener customViewListener) {
        // The listener must itself be an Activity or this cast throws. With a null listener the
        // constructor stops here and inflates nothing.
        this.activity = (Activity) customViewListener;
        if (activity == null) {
            return;
        }
        this.customViewListener = customViewListener;
        if (customViewListener instanceof EditTaskActivity) {
            isEditTask = true;
        }

        this.task = customViewListener.getCurrentTask();
        // Inflated without a parent; render returns this view for the caller to attach.
        this.view = LayoutInflater.from(activity).inflate(R.layout.layout_custom_field_document, null);
        tvCustomFieldLabel = view.findViewById(R.id.tvCustomFieldLabel);
        tvRequired = view.findViewById(R.id.tvRequired);
        tvRequired.setText(Restring.getString(activity, R.string.required));
        rlAddImages = view.findViewById(R.id.rlAddImages);
        llImages = view.findViewById(R.id.llImages);
        rvAddedImages = view.findViewById(R.id.rvImages);
        // Attached documents are laid out as a horizontal strip.
        rvAddedImages.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        imagesList = new ArrayList<>();
    }

    public View render(CustomField customField) {
        this.customField = customField;
        this.customField.setListener(this);

        String fleetData;
        // fleet_data wins unless it is null, empty or the literal "[]". For example, fleet_data
        // "[]" with data "[\"/x/a.pdf\"]" makes data the source.
        if (customField.getFleet_data() != null && !customField.getFleet_data().isEmpty() && !customField.getFleet_data().equalsIgnoreCase("[]")) {
            fleetData = customField.getFleet_data();
        } else {
            fleetData = customField.getData();
        }

        tvRequired.setVisibility(task.isShowRequired(customField, isEditTask) ? View.VISIBLE : View.GONE);
        tvCustomFieldLabel.setText(this.customField.getLabelName(activity));

        ArrayList<String> arrayList;
        try {
            // Gson returns null for a null or empty string, hence the null check below. A value
            // that is not a JSON array, such as a single bare URL, makes Gson throw, and the catch
            // keeps it as a one-entry list.
            arrayList = new Gson().fromJson(fleetData, new TypeToken<ArrayList<String>>() {
            }.getType());
        } catch (Exception e) {
            arrayList = new ArrayList<>();
            arrayList.add(fleetData);
        }

        Log.e(TAG, "fleet_data: " + fleetData);

        // Rebuilt from the field on every render, so rows added since the last save are not
        // carried over.
        imagesList = new ArrayList<>();
        if (arrayList != null) {
            for (String url : arrayList) {
                ImageListItem imageListItem = new ImageListItem(url);
                imageListItem.setEvent(Constants.ActionEvent.LOADING);
                if (this.customField.getCaption() != null) {
                    for (Caption caption : this.customField.getCaption()) {
                        // Captions match on exact URL equality and the first match wins; a row
                        // with no matching caption keeps none.
                        if (caption.getImage_url().equals(url)) {
                            imageListItem.setCaption(caption.getCaption_data());
                            break;
                        }
                    }
                }
                imagesList.add(imageListItem);
            }
        }

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When permission is not yet granted the tap does nothing beyond the request, and
                // the user must tap again.
                if (checkPermission()) {
                    retryUploadDoc = 0;
                    // Records which field opened the picker by its index in the task's custom
                    // field list. indexOf depends on CustomField equality and gives -1 if the
                    // field is not in that list.
                    customViewListener.setCustomFieldPosition(task.getFields().getCustom_field().indexOf(CustomFieldDocumentView.this.customField));
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    // Any MIME type is accepted, one file per pick.
                    intent.setType("*/*");
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                    activity.startActivityForResult(intent, Codes.Request.OPEN_DOCUMENT_PICKER);
                }
            }
        };

        rlAddImages.setVisibility(task.isEditable(customField, isEditTask) ? View.VISIBLE : View.GONE);
        Utils.setOnClickListener(onClickListener, rlAddImages);

        // With no stored rows no adapter is set here; uploadCustomFieldDocument creates one on the
        // first upload.
        if (imagesList.size() > 0) {
            llImages.setVisibility(View.VISIBLE);
            customFieldDocumentAdapter = new CustomFieldDocumentAdapter(customViewListener, imagesList, customField);
            rvAddedImages.setAdapter(customFieldDocumentAdapter);
        }

        return view;
    }

    /**
     * documentUrl is used as a local file path. A row is shown as UPLOADING at once and stays in
     * the list across success, caching and retry.
     */
    public void uploadCustomFieldDocument(String documentUrl, String captionData) {

        // Without network or cache the picked file is dropped and no row is added.
        if (!AppManager.getInstance().isNetworkOrCacheEnable(activity)) {
            return;
        }

        final ImageListItem imageListItem = new ImageListItem(documentUrl);
        imageListItem.setEvent(Constants.ActionEvent.UPLOADING);
        imageListItem.setCaption(captionData);
        imagesList.add(imageListItem);

        llImages.setVisibility(View.VISIBLE);
        if (customFieldDocumentAdapter != null)
            customFieldDocumentAdapter.notifyDataSetChanged();
        else {
            customFieldDocumentAdapter = new CustomFieldDocumentAdapter(customViewListener, imagesList, customField);
            rvAddedImages.setAdapter(customFieldDocumentAdapter);
        }

        // The field is written before any request, holding the local path for this row because it
        // has no server URL yet.
        updateCustomField();

        String documentPath = imageListItem.getImageUrl();
        File file = new File(documentPath);
        // A missing path is created as an empty file so the multipart part has a file to point at;
        // an IOException is only printed.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The caption sent and stored is the path, file name and MIME type joined by "&&". For
        // example, "/x/report.pdf" gives "/x/report.pdf&&report.pdf&&" followed by whatever
        // Utils.getMimeType returns; captionData is not part of it.
        final String modifiedCaption = documentUrl + "&&" + file.getName() + "&&" + Utils.getMimeType(documentPath);

        // In caching mode no request is made. The row is marked uploaded, the task is saved to
        // Realm, and an image record with the local path and composed caption is inserted.
        if (AppManager.getInstance().isCachingRequired(activity)) {
            imageListItem.setEvent(Constants.ActionEvent.SUCCESSFULLY_UPLOADED);
            customFieldDocumentAdapter.notifyDataSetChanged();
            customField.setNeedsUpdate(false);
            RealmOperations.updateRealmDatabase(activity, task);
            imageListItem.setCaption(modifiedCaption);

            RealmOperations.insertImage(activity, customField.getLabel(), "custom_field_image_added",
                    task.getJob_id(), documentPath, "", modifiedCaption);
            updateCustomField();

            tvRequired.setVisibility(task.isShowRequired(customField, isEditTask) ? View.VISIBLE : View.GONE);
            return;
        }

        MultipartParams multipartParams = new MultipartParams.Builder().add("access_token", Dependencies.getAccessToken(activity))
                .add("custom_field_label", customField.getLabel())
                .add("job_id", task.getJob_id())
                .addFile("custom_document", file) // image or document file
                .add("caption", modifiedCaption)
                .add("lat", LocationUtils.getLATITUDE(activity)).add("lng", LocationUtils.getLONGITUDE(activity)).build();

        RestClient.getApiInterface(activity).updateCustomFields(Dependencies.getStringLocale(activity), multipartParams.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(activity, false, false) {
            @Override
            public void success(CommonResponse commonResponse) {
                imageListItem.setEvent(Constants.ActionEvent.SUCCESSFULLY_UPLOADED);
                customFieldDocumentAdapter.notifyDataSetChanged();
                customField.setNeedsUpdate(false);
                // The server URL from the response now takes precedence over the local path when
                // updateCustomField serializes the list.
                imageListItem.setServerUrl(commonResponse.getData());
                imageListItem.setCaption(modifiedCaption);
                // Re-sets this item in its own slot, wherever later picks or deletes have moved
                // it; an item deleted while it uploaded is not put back.
                int index = imagesList.indexOf(imageListItem);
                if (index >= 0)
                    imagesList.set(index, imageListItem);
                updateCustomField();
                RealmOperations.updateTaskIfExist(activity, task);

                tvRequired.setVisibility(task.isShowRequired(customField, isEditTask) ? View.VISIBLE : View.GONE);
            }

            @Override
            public void failure(APIError error) {

                // A status code classed as cacheable is handled like offline mode. The local path
                // stands in as the server URL, so the serialized entry stays the file path.
                if (AppManager.getInstance().isCachingRequired(activity, error.getStatusCode())) {
                    imageListItem.setEvent(Constants.ActionEvent.SUCCESSFULLY_UPLOADED);
                    imageListItem.setServerUrl(documentPath);
                    imageListItem.setCaption(modifiedCaption);
                    customFieldDocumentAdapter.notifyDataSetChanged();
                    customField.setNeedsUpdate(false);

                    RealmOperations.updateRealmDatabase(activity, task);

                    RealmOperations.insertImage(activity, customField.getLabel(), "custom_field_image_added",
                            task.getJob_id(), documentPath, "", modifiedCaption);
                } else {
                    // Any other failure drops this row first. A retry adds a fresh row through the
                    // recursive call, so each attempt shows one row.
                    imagesList.remove(imageListItem);
                    if (retryUploadDoc > 3) {
                        customFieldDocumentAdapter.notifyDataSetChanged();
                        imageListItem.setEvent(Constants.ActionEvent.FAILED);
                        updateCustomField();
                        Utils.snackBar(activity, error.getMessage());
                    } else {
                        retryUploadDoc++;
                        // The recursive call checks the network again and builds a new item and
                        // request from the same arguments.
                        uploadCustomFieldDocument(documentUrl, captionData);
                    }
                }

                tvRequired.setVisibility(task.isShowRequired(customField, isEditTask) ? View.VISIBLE : View.GONE);


                // Whatever the outcome above, an error body reporting the job as removed tells the
                // listener the task was deleted.
                UniversalPojo errorResponse = error.toResponseModel(UniversalPojo.class);

                if (errorResponse!=null && activity != null && errorResponse.isJobRemoved()) {
                    customViewListener.onTaskDeleted(error.getMessage());
                }

            }
        });
    }

    @Override
    public Constants.ActionEvent getStatus() {
        if (imagesList == null)
            return Constants.ActionEvent.NONE;
        if (imagesList.isEmpty())
            return Constants.ActionEvent.NONE;

        Constants.ActionEvent actionEvent = null;

        for (ImageListItem imageListItem : imagesList) {
            actionEvent = imageListItem.getEvent();
            if (actionEvent.isProcessing()) {
                break;
            }
        }
        if (actionEvent.isProcessing()) {
            return actionEvent;
        } else {
            return Constants.ActionEvent.SUCCESSFULLY_UPLOADED;
        }
    }

    @Override
    public Object getView() {
        return this;
    }

    @Override
    public void reflect(CustomField customField) {
        this.customField = customField;
    }

    /**
     * position is an index into imagesList, the same list the adapter shows.
     */
    public void deleteDocument(int position) {

        if (!AppManager.getInstance().isNetworkOrCacheEnable(activity)) {
            return;
        }

        // The server URL is preferred and the local path is used when no server URL is set,
        // matching what updateCustomField wrote for this row.
        final String serverUrl = Utils.assign(imagesList.get(position).getServerUrl(), imagesList.get(position).getImageUrl());
        Log.e(TAG, "server url :: " + serverUrl);

        // The row leaves the screen before any server reply.
        imagesList.remove(position);
        customFieldDocumentAdapter.notifyDataSetChanged();
        if (imagesList.size() <= 0) {
            llImages.setVisibility(View.GONE);
            tvRequired.setVisibility(task.isShowRequired(customField, isEditTask) ? View.VISIBLE : View.GONE);
        }

        // In caching mode the deletion is applied locally. An emptied field stores empty strings
        // rather than "[]", which render turns into no rows.
        if (AppManager.getInstance().isCachingRequired(activity)) {

            if (imagesList.size() > 0) {
                updateCustomField();
            } else {
                customField.setData("");
                customField.setFleet_data("");
            }

            RealmOperations.updateRealmDatabase(activity, task);

            // The serialized URL is passed both to look up the stored image and as the delete
            // record's data.
            RealmOperations.deleteImage(activity, serverUrl, Utils.assign(customField.getLabel()), "delete", Utils.assign(task.getJob_id()),serverUrl);

            tvRequired.setVisibility(task.isShowRequired(customField, isEditTask) ? View.VISIBLE : View.GONE);

            return;
        }

        MultipartParams multipartParams = new MultipartParams.Builder().add("access_token", Dependencies.getAccessToken(activity))
                .add("custom_field_label", customField.getLabel())
                .add("data", serverUrl)
                .add("job_id", task.getJob_id())
                .add("status", "delete")
                .add("lat", LocationUtils.getLATITUDE(activity)).add("lng", LocationUtils.getLONGITUDE(activity)).build();

        RestClient.getApiInterface(activity).updateCustomFields(Dependencies.getStringLocale(activity), multipartParams.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(activity, false, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                // Only a successful reply rewrites the field from the shortened list and records
                // the deletion in Realm.
                if (imagesList.size() > 0) {
                    updateCustomField();
                } else {
                    customField.setFleet_data("");
                    customField.setData("");
                }
                RealmOperations.deleteImage(activity, serverUrl, Utils.assign(customField.getLabel()), "delete", Utils.assign(task.getJob_id()),serverUrl);
                RealmOperations.updateTaskIfExist(activity, task);
                tvRequired.setVisibility(task.isShowRequired(customField, isEditTask) ? View.VISIBLE : View.GONE);
            }

            @Override
            public void failure(APIError error) {
                if (AppManager.getInstance().isCachingRequired(activity, error.getStatusCode())) {

                    if (imagesList.size() > 0) {
                        updateCustomField();
                    } else {
                        customField.setFleet_data("");
                        customField.setData("");
                    }
                    RealmOperations.deleteImage(activity, serverUrl, Utils.assign(customField.getLabel()), "delete", Utils.assign(task.getJob_id()),serverUrl);
                    RealmOperations.updateRealmDatabase(activity, task);
                }

                UniversalPojo errorResponse = error.toResponseModel(UniversalPojo.class);

                if (errorResponse!=null && activity != null && errorResponse.isJobRemoved()) {
                    customViewListener.onTaskDeleted(error.getMessage());
                }

                tvRequired.setVisibility(task.isShowRequired(customField, isEditTask) ? View.VISIBLE : View.GONE);
            }
        });
    }

    private void updateCustomField() {
        // Each row contributes its server URL, or its local path when that is unset, to a JSON
        // array written to both data and fleet_data. For example, rows with server URL "srv/a.pdf"
        // and local-only "/x/b.pdf" give ["srv/a.pdf","/x/b.pdf"].
        ArrayList<String> arrayList = new ArrayList<>();
        for (ImageListItem imageListItem : imagesList) {
            arrayList.add(Utils.assign(imageListItem.getServerUrl(), imageListItem.getImageUrl()));
        }
        final String json = new Gson().toJson(arrayList, new TypeToken<ArrayList<String>>() {
        }.getType());
        customField.setFleet_data(json);
        customField.setData(json);
    }

    private boolean checkPermission() {
        // Both external storage read and write are requested under one request code.
        String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // The picker opens only once permission is already granted.
        return AppManager.getInstance().askUserToGrantPermission(activity, permissions, null, Codes.Permission.READ_WRITE_STORAGE);
    }
}
