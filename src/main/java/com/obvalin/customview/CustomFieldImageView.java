/*
 * Renders an image-type custom field of a task as a label, a required marker, an add button and a
 * horizontal strip of thumbnails, and keeps the field's stored value in step with that strip.
 * render parses the stored value into ImageListItem entries. compressAndSaveImageBitmap takes a
 * picked image, optionally sends it through a caption screen, and then uploadCustomFieldImage adds
 * it and either saves it locally or posts it to the server. deleteImage removes an entry in the
 * same two ways. After changes, updateCustomField writes imagesList back into the field as a JSON
 * array of urls, and getStatus reports whether an entry is still in progress. render must run
 * before the upload and delete paths, since they read the field and task references it and the
 * constructor set.
 */
package com.obvalin.customview;

import android.app.Activity;
import android.content.Context;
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
import com.obvalin.adapter.CustomFieldImageAdapter;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Codes;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Constants.ActionEvent;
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
import com.obvalin.utility.ImageUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

import java.io.File;
import java.util.ArrayList;

import retrofit2.Call;

/**
 * As a CustomField.Listener, the field can ask this object for its upload status through
 * getStatus, swap the field reference through reflect, and get this wrapper back through getView.
 */
public class CustomFieldImageView implements CustomField.Listener {
    private final String TAG = CustomFieldImageView.class.getSimpleName();
    private Activity activity;
    private View view;

    private TextView tvCustomFieldLabel, tvRequired;
    private RelativeLayout rlAddImages;
    private RecyclerView rvAddedImages;
    private LinearLayout llImages;

    private CustomFieldImageAdapter customFieldImageAdapter;


    private CustomViewListener customViewListener;

    private Task task;
    /**
     * True only when the listener is an EditTaskActivity. It is passed to task.isShowRequired and
     * task.isEditable, which decide whether the required marker and the add button are shown.
     */
    private boolean isEditTask = false;


    public ImageUtils imageUtils;
    private CustomField customField;
    /**
     * Backing list handed to the adapter, which reads this same list object. Its order is the
     * order of urls that updateCustomField writes into the field.
     */
    private ArrayList<ImageListItem> imagesList;

    public CustomFieldImageView(CustomViewListener customViewListener) {
        // The listener must itself be an Activity, or the cast throws ClassCastException. A null
        // listener casts to null, and the constructor then returns with every view and the task
        // left unset.
        activity = (Activity) customViewListener;
        if (activity == null)
            return;
        this.customViewListener = customViewListener;
        task = customViewListener.getCurrentTask();
        if (customViewListener instanceof EditTaskActivity) {
            isEditTask = true;
        }
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent; the caller attaches the View that render returns.
        view = inflater.inflate(R.layout.layout_custom_field_image, null);
        tvCustomFieldLabel = view.findViewById(R.id.tvCustomFieldLabel);
        tvRequired = view.findViewById(R.id.tvRequired);
        tvRequired.setText(Restring.getString(activity, R.string.required));

        rlAddImages = view.findViewById(R.id.rlAddImages);
        llImages = view.findViewById(R.id.llImages);
        rvAddedImages = view.findViewById(R.id.rvImages);
        // Horizontal and not reversed, so thumbnails run left to right in list order.
        rvAddedImages.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        imagesList = new ArrayList<>();
        imageUtils = new ImageUtils(activity);
    }


    public View render(CustomField customField) {
        this.customField = customField;
        this.customField.setListener(this);
        // Uses fleet_data unless it is null, empty or "[]" (any case), and falls back to data
        // otherwise. For example, with fleet_data "[]" and data "[\"a.jpg\"]", the data value is
        // parsed.
        String fleetData = (this.customField.getFleet_data() == null || this.customField.getFleet_data().isEmpty() ||
                this.customField.getFleet_data().equalsIgnoreCase("[]") ? this.customField.getData()
                : this.customField.getFleet_data());
        tvRequired.setVisibility(task.isShowRequired(this.customField, isEditTask) ? View.VISIBLE : View.GONE);
        tvCustomFieldLabel.setText(customField.getLabelName(activity));
        ArrayList<String> fleetDataUrl;
        try {
            // Gson returns null for a null or empty string, so no items are built in that case. A
            // JSON array of strings becomes one entry per url.
            fleetDataUrl = new Gson().fromJson(fleetData, new TypeToken<ArrayList<String>>() {
            }.getType());
        } catch (Exception e) {
            // Not a JSON array: treat the raw value as a single image url
            fleetDataUrl = new ArrayList<>();
            // For example, a plain value a.jpg fails to parse as an array and becomes the single
            // entry "a.jpg".
            fleetDataUrl.add(fleetData);
        }
        Log.e(TAG, "fleet_data: " + fleetData);
        // Rebuilt on each render, so images added before a re-render are replaced by what the
        // field now stores.
        imagesList = new ArrayList<>();
        if (fleetDataUrl != null) {
            for (String url : fleetDataUrl) {
                ImageListItem imageListItem = new ImageListItem(url);
                // Images that come from the stored value start as LOADING for the adapter, while
                // new picks start as UPLOADING.
                imageListItem.setEvent(ActionEvent.LOADING);
                if (this.customField.getCaption() != null) {
                    for (Caption caption : this.customField.getCaption()) {
                        // Captions are matched to images by exact url equality and the first match
                        // wins. An image with no matching caption keeps none.
                        if (caption.getImage_url().equals(url)) {
                            imageListItem.setCaption(caption.getCaption_data());
                            break;
                        }
                    }
                }
                imagesList.add(imageListItem);
            }
        }
        Utils.setOnClickListener(view -> {
            // Stores this field's index within the task's custom fields with the listener before
            // the picker opens. indexOf gives -1 if the field is not in that list.
            customViewListener.setCustomFieldPosition(task.getFields().getCustom_field().indexOf(CustomFieldImageView.this.customField));
            Utils.hideSoftKeyboard(activity, tvCustomFieldLabel);
            imageUtils.pickImage(Codes.Request.OPEN_CAMERA_CUSTOM_FIELD_IMAGE, Codes.Request.OPEN_GALLERY_CUSTOM_FIELD_IMAGE, CustomFieldImageView.this.customField.getAttribute());
        }, rlAddImages);
        rlAddImages.setVisibility(task.isEditable(this.customField, isEditTask) ? View.VISIBLE : View.GONE);
        // With no images, llImages keeps its layout visibility and no adapter is set.
        // uploadCustomFieldImage creates the adapter later if it is still null.
        if (imagesList.size() > 0) {
            llImages.setVisibility(View.VISIBLE);
            customFieldImageAdapter = new CustomFieldImageAdapter(customViewListener, imagesList, this.customField);
            rvAddedImages.setAdapter(customFieldImageAdapter);
        }
        return view;
    }


    public void uploadCustomFieldImage(String imagePath, String caption) {
        // When neither network nor cache is available, the method returns without adding anything,
        // and the image is dropped.
        if (!AppManager.getInstance().isNetworkOrCacheEnable(activity))
            return;
        ImageListItem customFieldImage = new ImageListItem(imagePath);
        customFieldImage.setEvent(ActionEvent.UPLOADING);
        customFieldImage.setCaption(caption);
        this.imagesList.add(customFieldImage);
        llImages.setVisibility(View.VISIBLE);
        if (customFieldImageAdapter != null) {
            customFieldImageAdapter.notifyDataSetChanged();
        } else {
            customFieldImageAdapter = new CustomFieldImageAdapter(customViewListener, imagesList, this.customField);
            rvAddedImages.setAdapter(customFieldImageAdapter);
        }
        // Writes the list, with the new local path, into the field before any answer arrives, so
        // the field already counts the image while it uploads.
        updateCustomField();
        final String imageUrl = Utils.assign(customFieldImage.getImageUrl(), customFieldImage.getServerUrl());
        // In caching mode the image is marked uploaded at once, the task is saved to Realm, and
        // the image is queued with insertImage under "custom_field_image_added". No server url is
        // set here.
        if (AppManager.getInstance().isCachingRequired(activity)) {
            customFieldImage.setEvent(ActionEvent.SUCCESSFULLY_UPLOADED);
            customFieldImageAdapter.notifyDataSetChanged();
            customField.setNeedsUpdate(false);
            RealmOperations.updateRealmDatabase(activity, task);
            RealmOperations.insertImage(activity, customField.getLabel(), "custom_field_image_added", task.getJob_id(), imageUrl, "", caption);
            updateCustomField();
            tvRequired.setVisibility(task.isShowRequired(customField, isEditTask) ? View.VISIBLE : View.GONE);
        } else {
            MultipartParams params = new MultipartParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(activity))
                    .add("custom_field_label", customField.getLabel())
                    .add("job_id", task.getJob_id())
                    .addFile("custom_image", new File(imageUrl))
                    .add("caption", caption)
                    .add("lat", LocationUtils.getLATITUDE(activity))
                    .add("lng", LocationUtils.getLONGITUDE(activity))
                    .build();

            Call<CommonResponse> call = RestClient.getApiInterface(activity).updateCustomFields(Dependencies.getStringLocale(activity), params.getMap());
            // The callbacks act on the captured customFieldImage object rather than on a position,
            // so they reach the right entry even if the list changed while the request was
            // running.
            ResponseResolver<CommonResponse> resolver = new ResponseResolver<CommonResponse>(activity, false, true) {
                @Override
                public void success(CommonResponse commonResponse) {
                    customFieldImage.setEvent(ActionEvent.SUCCESSFULLY_UPLOADED);
                    customFieldImageAdapter.notifyDataSetChanged();
                    customField.setNeedsUpdate(false);
                    customFieldImage.setServerUrl(commonResponse.getData());
                    // Re-sets this image in its own slot, wherever later adds or deletes have
                    // moved it; an image deleted while it uploaded is not put back.
                    int index = imagesList.indexOf(customFieldImage);
                    if (index >= 0)
                        imagesList.set(index, customFieldImage);
                    updateCustomField();
                    RealmOperations.updateTaskIfExist(activity, task);
                    tvRequired.setVisibility(task.isShowRequired(customField, isEditTask) ? View.VISIBLE : View.GONE);
                }

                @Override
                public void failure(APIError error) {
                    // If caching applies for this status code, the image is kept as uploaded with
                    // its local path as server url and queued in Realm. Otherwise it is removed
                    // from the strip. In both cases the field value is rewritten from the list
                    // afterwards.
                    if (AppManager.getInstance().isCachingRequired(activity, error.getStatusCode())) {
                        customFieldImage.setEvent(ActionEvent.SUCCESSFULLY_UPLOADED);
                        customFieldImage.setServerUrl(imageUrl);
                        customFieldImageAdapter.notifyDataSetChanged();
                        customField.setNeedsUpdate(false);
                        RealmOperations.updateRealmDatabase(activity, task);
                        RealmOperations.insertImage(activity, customField.getLabel(), "custom_field_image_added", task.getJob_id(), imageUrl, "", caption);

                    } else {
                        imagesList.remove(customFieldImage);
                        customFieldImageAdapter.notifyDataSetChanged();
                    }
                    updateCustomField();
                    // If the error body reports that the job was removed, the listener is told the
                    // task was deleted, with the error message.
                    UniversalPojo response = error.toResponseModel(UniversalPojo.class);
                    if (response != null && null != activity && response.isJobRemoved()) {
                        customViewListener.onTaskDeleted(error.getMessage());
                    }
                    tvRequired.setVisibility(task.isShowRequired(customField, isEditTask) ? View.VISIBLE : View.GONE);
                }
            };
            call.enqueue(resolver);
        }
    }

    public void compressAndSaveImageBitmap() {

        // compressImage gives null when the source could not be read. The user then sees an error
        // snackbar and nothing is added.
        final String imagePath = imageUtils.compressImage();
        Log.e(TAG, "Image Path: " + imagePath);
        if (imagePath == null) {
            Utils.snackBar(activity, Restring.getString(activity, R.string.could_not_read_from_source_text), rlAddImages, Codes.SnackBarType.ERROR);
            return;
        }
        if (task.hasImagesCaption()) {
            // The caption screen is expected to call back into uploadCustomFieldImage with the caption.
            customViewListener.openAddCaptionsActivity(imagePath, Codes.Request.OPEN_EDIT_IMAGE_ACTIVITY_CUSTOM_FIELD);
        } else {
            uploadCustomFieldImage(imagePath, "");
        }
    }


    @Override
    public Constants.ActionEvent getStatus() {
        // Empty or null lists give NONE. Otherwise the loop stops at the first entry whose event
        // reports isProcessing and returns that event. For example, with events
        // [SUCCESSFULLY_UPLOADED, X] where X is processing, X is returned. If no entry is
        // processing, SUCCESSFULLY_UPLOADED is returned.
        ActionEvent actionEvent = null;
        if (imagesList == null)
            return ActionEvent.NONE;
        if (imagesList.isEmpty())
            return ActionEvent.NONE;
        for (ImageListItem customFieldImage : imagesList) {
            actionEvent = customFieldImage.getEvent();
            if (actionEvent.isProcessing())
                break;
        }
        if (actionEvent != null && actionEvent.isProcessing()) {
            return actionEvent;
        }

        return ActionEvent.SUCCESSFULLY_UPLOADED;
    }

    @Override
    public void reflect(CustomField customField) {
        // Only the field reference is replaced; imagesList and the views stay as they are until
        // the next render.
        this.customField = customField;
    }

    public void deleteImage(final int position) {
        if (!AppManager.getInstance().isNetworkOrCacheEnable(activity))
            return;
        // The url is read before the entry is removed, because removal shifts later positions. The
        // same value goes to the server as "data" and to Realm.
        final String serverUrl = Utils.assign(imagesList.get(position).getServerUrl(), imagesList.get(position).getImageUrl());
        Log.e(TAG, "server url :: " + serverUrl);
        // The entry leaves the strip before any server answer arrives, and nothing here puts it
        // back if the request fails.
        imagesList.remove(position);
        customFieldImageAdapter.notifyDataSetChanged();
        if (imagesList.size() <= 0) {
            llImages.setVisibility(View.GONE);
            tvRequired.setVisibility(task.isShowRequired(customField, isEditTask) ? View.VISIBLE : View.GONE);
        }

        if (AppManager.getInstance().isCachingRequired(activity)) {
            if (imagesList.size() > 0) {
                updateCustomField();
            } else {
                // An emptied list stores "" rather than "[]". render treats an empty fleet_data as
                // absent either way and falls back to data, which is also "".
                customField.setData("");
                customField.setFleet_data("");
            }
            RealmOperations.updateRealmDatabase(activity, task);
            RealmOperations.deleteImage(activity, serverUrl, Utils.assign(customField.getLabel()),
                    "delete", Utils.assign(task.getJob_id()), serverUrl);
            tvRequired.setVisibility(task.isShowRequired(customField, isEditTask) ? View.VISIBLE : View.GONE);
        } else {
            MultipartParams params = new MultipartParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(activity))
                    .add("custom_field_label", customField.getLabel())
                    .add("data", serverUrl)
                    .add("job_id", task.getJob_id())
                    .add("status", "delete")
                    .add("lat", LocationUtils.getLATITUDE(activity))
                    .add("lng", LocationUtils.getLONGITUDE(activity))
                    .build();
            Call<CommonResponse> call = RestClient.getApiInterface(activity).updateCustomFields(Dependencies.getStringLocale(activity), params.getMap());
            ResponseResolver<CommonResponse> resolver = new ResponseResolver<CommonResponse>(activity, false, true) {
                @Override
                public void success(CommonResponse commonResponse) {
                    // The field value is recomputed from the list as it stands when the answer
                    // arrives, so it includes any changes made while the request was running.
                    if (imagesList.size() > 0) {
                        updateCustomField();
                    } else {
                        customField.setFleet_data("");
                        customField.setData("");
                    }
                    RealmOperations.deleteImage(activity, serverUrl, Utils.assign(customField.getLabel()),
                            "delete", Utils.assign(task.getJob_id()), serverUrl);
                    RealmOperations.updateTaskIfExist(activity, task);
                    tvRequired.setVisibility(task.isShowRequired(customField, isEditTask) ? View.VISIBLE : View.GONE);
                }

                @Override
                public void failure(APIError error) {
                    // Only a failure that qualifies for caching updates the field value and
                    // records the delete in Realm.
                    if (AppManager.getInstance().isCachingRequired(activity, error.getStatusCode())) {
                        if (imagesList.size() > 0) {
                            updateCustomField();
                        } else {
                            customField.setFleet_data("");
                            customField.setData("");
                        }
                        RealmOperations.deleteImage(activity, serverUrl, Utils.assign(customField.getLabel()),
                                "delete", Utils.assign(task.getJob_id()), serverUrl);
                        RealmOperations.updateRealmDatabase(activity, task);
                    }
                    UniversalPojo response = error.toResponseModel(UniversalPojo.class);
                    if (response != null && null != activity && response.isJobRemoved()) {
                        customViewListener.onTaskDeleted(error.getMessage());
                    }
                    tvRequired.setVisibility(task.isShowRequired(customField, isEditTask) ? View.VISIBLE : View.GONE);
                }
            };
            call.enqueue(resolver);
        }
    }


    /**
     * Builds one url per entry, chosen by Utils.assign from the server url and the local image
     * url. For example, two entries give "[\"u1\",\"u2\"]". The same string is written to both
     * fleet_data and data, so render reads the result back whichever of the two it chooses.
     */
    private void updateCustomField() {
        ArrayList<String> imageUrlList = new ArrayList<>();
        for (ImageListItem imageListItem : imagesList) {
            imageUrlList.add(Utils.assign(imageListItem.getServerUrl(), imageListItem.getImageUrl()));
        }
        String json = new Gson().toJson(imageUrlList, new TypeToken<ArrayList<String>>() {
        }.getType());
        customField.setFleet_data(json);
        customField.setData(json);
    }

    @Override
    public Object getView() {
        return this;
    }
}
