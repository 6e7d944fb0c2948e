/*
 * A started, unbound service: the caller passes the intent from getDownloadService to
 * startService, and each start runs one download on its own thread. Failures are only logged, so
 * the caller learns nothing of the outcome.
 */
package com.obvalin.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a task's file on a background thread into the given folder as
 * "<jobId>_<file name>", then stops.
 */
public class DownloadService extends Service {

    private static final String TAG = DownloadService.class.getSimpleName();

    public static Intent getDownloadService(Context context, String url, String dirPath, String jobId) {
        return new Intent(context, DownloadService.class)
                .putExtra("url", url)
                .putExtra("dir_path", dirPath)
                .putExtra("job_id", jobId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String url = intent.getStringExtra("url");
        final File file = new File(intent.getStringExtra("dir_path"),
                intent.getStringExtra("job_id") + "_" + Uri.parse(url).getLastPathSegment());
        new Thread(() -> {
            download(url, file);
            // stopSelf with this start's id stops the service only when no later start is pending,
            // so one finished download does not end the others.
            stopSelf(startId);
        }).start();
        // The service is not restarted after being killed, so an interrupted download is not
        // retried.
        return START_NOT_STICKY;
    }

    private void download(String url, File file) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // The input stream is opened first, and HttpURLConnection throws on an HTTP error
            // status, so no file is created in that case.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                Utils.copy(in, out);
            }
        } catch (Exception e) {
            Log.e(TAG, "download failed: " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
