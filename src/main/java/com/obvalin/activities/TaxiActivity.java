/*
 * Adds a Download action to the task details screen for taxi tasks. Pressing it sends the access
 * token and the current task's job id to the server. On success the handler shows a snack bar and
 * starts DownloadService with the returned data, the download directory and the job id. If
 * starting the service throws, the returned data is opened as a link instead.
 */
package com.obvalin.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.obvalin.R;
import com.obvalin.appdata.Codes;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.services.DownloadService;
import com.obvalin.utility.Utils;

/**
 * The task screen for taxi tasks, with a Download action for the task's file.
 */
public class TaxiActivity extends TaskDetailsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This class sets no layout of its own, so the button can only be looked up after the
        // parent's onCreate has set up the screen.
        super.onCreate(savedInstanceState);
        Button btnDownload = findViewById(R.id.btnDownload);
        btnDownload.setVisibility(View.VISIBLE);
        // The click depends on currentTask, inherited from the parent screen, being set by the
        // time the button is pressed.
        btnDownload.setOnClickListener(v -> downloadTaskFile());
    }

    /**
     * Asks the server for the task file's link; TaskFileResolver starts its download.
     */
    private void downloadTaskFile() {
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_id", currentTask.getJob_id())
                .build();
        // The screen is passed twice: once as the TaxiActivity the handler calls back into, and
        // once as the host Activity for the base resolver, with both display flags on.
        RestClient.getApiInterface(this).getTaskFile(Dependencies.getStringLocale(this), commonParams.getMap())
                .enqueue(new TaskFileResolver(this, this, true, true));
    }

    /**
     * Package-private so the static nested resolver can reach it through its taxiActivity
     * reference.
     */
    String getDirectoryPath() {
        return Utils.getDirectory(Constants.FileType.DOWNLOAD_FILE);
    }

    /**
     * Response handler that starts a download of the data returned for the current task.
     */
    static class TaskFileResolver extends ResponseResolver<CommonResponse> {
        /**
         * A static nested class holds the screen explicitly rather than through an implicit outer
         * reference.
         */
        final TaxiActivity taxiActivity;

        TaskFileResolver(TaxiActivity taxiActivity, Activity host, boolean showLoading, boolean showError) {
            super(host, showLoading, showError);
            this.taxiActivity = taxiActivity;
        }

        @Override
        public void success(CommonResponse response) {
            try {
                Utils.snackBar(taxiActivity, taxiActivity.getString(R.string.fetching_task_please_wait), Codes.SnackBarType.SUCCESS);
                taxiActivity.startService(DownloadService.getDownloadService(taxiActivity, response.getData(), taxiActivity.getDirectoryPath(), taxiActivity.currentTask.getJob_id()));
            } catch (Exception exception) {
                // Fall back to opening the returned link directly
                Utils.redirectUserToUrl(taxiActivity, response.getData());
                // The trace is printed only after the fallback link has been opened.
                exception.printStackTrace();
            }
        }

        /**
         * A failed request gets no extra handling here.
         */
        @Override
        public void failure(APIError apiError) {}
    }
}
