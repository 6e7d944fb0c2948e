package com.obvalin.plugin;

import android.app.Activity;
import android.media.MediaRecorder;

import com.obvalin.R;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Restring;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

import java.io.File;
import java.io.IOException;

/**
 * Records the microphone as AAC audio into the audio folder, one file per unique id
 * (the same path CustomFieldAudioView plays and uploads).
 */
public class AudioRecorder {

    private static final String TAG = AudioRecorder.class.getSimpleName();
    private final Activity activity;
    private MediaRecorder mediaRecorder;

    public AudioRecorder(Activity activity) {
        this.activity = activity;
    }

    /**
     * Starts recording into the file of this id; tells the user when the microphone cannot start.
     */
    public void startRecording(String uniqueId) {
        // A recording still running is dropped, not finished.
        releaseMediaRecorder();
        mediaRecorder = new MediaRecorder();
        try {
            // MediaRecorder requires this order: source, format, encoder, file, then prepare
            // before start. Any other order throws IllegalStateException.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setOutputFile(getFilePath(uniqueId));
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "startRecording: " + e);
            // The recorder is released so that no half-configured recorder stays behind.
            releaseMediaRecorder();
            Utils.snackBar(activity, Restring.getString(activity, R.string.could_not_start_recording));
        }
    }

    /**
     * Stops the recording and keeps its file; a recording too short to hold any audio leaves no file.
     */
    public void stopRecording(String uniqueId) {
        if (mediaRecorder == null)
            return;
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            // stop() fails when no audio was captured; the file is then unusable
            Log.e(TAG, "stopRecording: " + e);
            Utils.deleteFile(new File(getFilePath(uniqueId)));
        }
        // The recorder is released whether or not stop succeeded, so the next start builds a new
        // one.
        releaseMediaRecorder();
    }

    /**
     * Drops the recorder without finishing the recording.
     */
    public void releaseMediaRecorder() {
        if (mediaRecorder == null)
            return;
        // reset returns the recorder to its idle state before it is released.
        mediaRecorder.reset();
        mediaRecorder.release();
        mediaRecorder = null;
    }

    private String getFilePath(String uniqueId) {
        // The same id always yields the same path, which the clean-up in stopRecording relies on.
        return Utils.getDirectory(Constants.FileType.AUDIO_FILE) + File.separator + uniqueId + ".mp3";
    }
}
