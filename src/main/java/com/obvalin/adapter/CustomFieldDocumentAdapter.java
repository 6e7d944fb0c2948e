package com.obvalin.adapter;

import android.app.Activity;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvalin.R;
import com.obvalin.activities.EditTaskActivity;
import com.obvalin.listener.CustomViewListener;
import com.obvalin.model.CustomField;
import com.obvalin.model.ImageListItem;
import com.obvalin.utility.Utils;

import java.util.ArrayList;

/**
 * Documents of a document custom field, listed by file name: a tap on an uploaded one opens its
 * link, a progress bar shows while one uploads, and a delete button shows when the field is editable.
 */
public class CustomFieldDocumentAdapter extends RecyclerView.Adapter<CustomFieldDocumentAdapter.ViewHolder> {

    private final CustomViewListener customViewListener;
    private final ArrayList<ImageListItem> documentsList;
    private final CustomField customField;
    private final boolean isEditable;

    public CustomFieldDocumentAdapter(CustomViewListener customViewListener, ArrayList<ImageListItem> documentsList, CustomField customField) {
        this.customViewListener = customViewListener;
        this.documentsList = documentsList;
        this.customField = customField;
        // Editability is read once here; a change to the task or the field needs a new adapter.
        this.isEditable = customViewListener.getCurrentTask().isEditable(customField, customViewListener instanceof EditTaskActivity);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_custom_field_document, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ImageListItem document = documentsList.get(position);
        final String url = Utils.assign(document.getServerUrl(), document.getImageUrl());
        // an uploaded document's caption is "<path>&&<file name>&&<mime type>" (CustomFieldDocumentView)
        String[] captionParts = document.getCaption() == null ? new String[0] : document.getCaption().split("&&");
        // Example: caption "docs/a.pdf&&a.pdf&&application/pdf" shows "a.pdf". With no caption, or
        // one without "&&", the last path segment of the link is shown.
        holder.tvFileName.setText(captionParts.length > 1 ? captionParts[1] : Uri.parse(url).getLastPathSegment());
        // Shared with CustomFieldImageAdapter, so both lists treat loading, upload and delete the
        // same way.
        CustomFieldImageAdapter.bindUploadState(document, isEditable, holder.pbUploading, holder.ivDelete);
        holder.ivDelete.setOnClickListener(v -> {
            // the screen sends the delete to the view of the field at the position set here
            customViewListener.setCustomFieldPosition(customViewListener.getCurrentTask().getFields().getCustom_field().indexOf(customField));
            // The position is read at tap time, not captured at bind, so it stays right after
            // earlier rows are removed. It is -1 while the item is not laid out.
            customViewListener.deleteCustomFieldDocument(holder.getAdapterPosition());
        });
        // only a document on the server has a link to open; one still on the device has none yet
        holder.itemView.setOnClickListener(v -> {
            if (URLUtil.isNetworkUrl(url))
                Utils.redirectUserToUrl((Activity) customViewListener, url);
        });
    }

    @Override
    public int getItemCount() {
        return documentsList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvFileName;
        private final ImageView ivDelete;
        private final ProgressBar pbUploading;

        ViewHolder(View itemView) {
            super(itemView);
            tvFileName = itemView.findViewById(R.id.tvFileName);
            ivDelete = itemView.findViewById(R.id.ivDelete);
            pbUploading = itemView.findViewById(R.id.pbUploading);
        }
    }
}
