package com.obvalin.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvalin.R;
import com.obvalin.activities.EditTaskActivity;
import com.obvalin.appdata.Constants;
import com.obvalin.listener.CustomViewListener;
import com.obvalin.model.CustomField;
import com.obvalin.model.ImageListItem;
import com.obvalin.utility.Utils;

import java.io.File;
import java.util.ArrayList;

/**
 * Images of an image custom field: a thumbnail of a file on the device, or the file name of an
 * image on the server; a progress bar while it uploads; a delete button when the field is editable.
 */
public class CustomFieldImageAdapter extends RecyclerView.Adapter<CustomFieldImageAdapter.ViewHolder> {

    /**
     * Smallest width and height, in pixels, that a sampled thumbnail is kept at or above.
     */
    private static final int THUMBNAIL_SIZE = 200;
    private final CustomViewListener customViewListener;
    private final ArrayList<ImageListItem> imagesList;
    private final CustomField customField;
    private final boolean isEditable;

    public CustomFieldImageAdapter(CustomViewListener customViewListener, ArrayList<ImageListItem> imagesList, CustomField customField) {
        this.customViewListener = customViewListener;
        this.imagesList = imagesList;
        this.customField = customField;
        // Editability is read once here; a change to the task or the field needs a new adapter.
        this.isEditable = customViewListener.getCurrentTask().isEditable(customField, customViewListener instanceof EditTaskActivity);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_custom_field_image, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ImageListItem imageListItem = imagesList.get(position);
        // For a local image the image URL holds a device path. When no such file exists, the item
        // is taken to be on the server and only its file name is shown.
        File file = new File(imageListItem.getImageUrl());
        if (file.exists()) {
            holder.ivImage.setImageBitmap(decodeThumbnail(file.getPath()));
            holder.ivImage.setVisibility(View.VISIBLE);
            holder.tvFileName.setVisibility(View.GONE);
        } else {
            String url = Utils.assign(imageListItem.getServerUrl(), imageListItem.getImageUrl());
            holder.tvFileName.setText(Uri.parse(url).getLastPathSegment());
            holder.tvFileName.setVisibility(View.VISIBLE);
            holder.ivImage.setVisibility(View.GONE);
        }
        bindUploadState(imageListItem, isEditable, holder.pbUploading, holder.ivDelete);
        holder.ivDelete.setOnClickListener(v -> {
            // the screen sends the delete to the view of the field at the position set here
            customViewListener.setCustomFieldPosition(customViewListener.getCurrentTask().getFields().getCustom_field().indexOf(customField));
            // Read at tap time, so the index is current after other images are removed.
            customViewListener.deleteCustomFieldImage(holder.getAdapterPosition());
        });
    }

    /**
     * Shows the progress bar while the item uploads and the delete button when the field is
     * editable and nothing is in progress. An item read from the field is listed now, so it is no
     * longer loading.
     */
    static void bindUploadState(ImageListItem item, boolean isEditable, ProgressBar pbUploading, ImageView ivDelete) {
        if (item.getEvent() == Constants.ActionEvent.LOADING)
            item.setEvent(Constants.ActionEvent.NONE);
        // An item with no event counts as idle.
        boolean isProcessing = item.getEvent() != null && item.getEvent().isProcessing();
        pbUploading.setVisibility(isProcessing ? View.VISIBLE : View.GONE);
        // Delete is hidden while the item is processing, so it cannot be removed mid-upload.
        ivDelete.setVisibility(isEditable && !isProcessing ? View.VISIBLE : View.GONE);
    }

    /**
     * Decodes the image scaled down by a power of two to about the thumbnail size.
     */
    private static Bitmap decodeThumbnail(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions into outWidth and outHeight; no pixels are
        // decoded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // Doubles the sample size while both sides would stay at least 200 after halving. Example:
        // 4000x3000 stops at 8 and decodes 500x375, since 16 would give a height of 187. An
        // unreadable file leaves outWidth at -1, so the loop does not run and the second decode
        // returns null.
        while (options.outWidth / (options.inSampleSize * 2) >= THUMBNAIL_SIZE
                && options.outHeight / (options.inSampleSize * 2) >= THUMBNAIL_SIZE) {
            options.inSampleSize *= 2;
        }
        // The second pass decodes pixels at the chosen sample size.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    @Override
    public int getItemCount() {
        return imagesList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView ivImage, ivDelete;
        private final TextView tvFileName;
        private final ProgressBar pbUploading;

        ViewHolder(View itemView) {
            super(itemView);
            ivImage = itemView.findViewById(R.id.ivImage);
            ivDelete = itemView.findViewById(R.id.ivDelete);
            tvFileName = itemView.findViewById(R.id.tvFileName);
            pbUploading = itemView.findViewById(R.id.pbUploading);
        }
    }
}
