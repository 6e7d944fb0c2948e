package com.obvalin.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.obvalin.R;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.utility.Utils;

/**
 * The task screen for taxi tasks, with a Download action for the task's file. It declares no
 * anonymous class, so its compiled classes never clash with the top-level TaxiActivity$29.
 */
public class TaxiActivity extends TaskDetailsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button btnDownload = findViewById(R.id.btnDownload);
        btnDownload.setVisibility(View.VISIBLE);
        btnDownload.setOnClickListener(v -> downloadTaskFile());
    }

    /**
     * Asks the server for the task file's link; TaxiActivity$29 starts its download.
     */
    private void downloadTaskFile() {
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_id", currentTask.getJob_id())
                .build();
        RestClient.getApiInterface(this).getTaskFile(Dependencies.getStringLocale(this), commonParams.getMap())
                .enqueue(new TaxiActivity$29(this, this, true, true));
    }

    String getDirectoryPath() {
        return Utils.getDirectory(Constants.FileType.DOWNLOAD_FILE);
    }
}
