package com.obvalin.plugin;

import android.app.Activity;
import android.media.MediaPlayer;

import com.obvalin.R;
import com.obvalin.appdata.Restring;
import com.obvalin.listener.OnAudioListener;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

import java.io.File;
import java.io.IOException;

/**
 * Plays a custom field's audio: the recorded local file when it exists, else the server URL.
 * Stopping keeps the position reached, so a later start from it resumes a paused recording.
 */
public class AudioPlayer {

    private static final String TAG = AudioPlayer.class.getSimpleName();
    private final Activity activity;
    private MediaPlayer mediaPlayer;
    private int stoppedPosition;
    // the player may be asked for positions only once it is prepared
    private boolean isPrepared;

    public AudioPlayer(Activity activity) {
        this.activity = activity;
    }

    /**
     * Releases any player and forgets the position.
     */
    public void reset() {
        stopPlay();
        // Only reset clears the position. stopPlay keeps it so playback can resume.
        stoppedPosition = 0;
    }

    /**
     * Loads the audio and plays it from position (ms).
     *
     * @param fleetData the server URL of the audio
     * @param localPath the recorded file, played instead when it exists
     */
    public void startPlayAudio(final int position, String fleetData, String localPath,
                               MediaPlayer.OnCompletionListener onCompletionListener,
                               final OnAudioListener onAudioListener) {
        // Any earlier player is released first, and its position is saved to stoppedPosition.
        // Playback still starts from the position passed in.
        stopPlay();
        onAudioListener.onStartListener();
        mediaPlayer = new MediaPlayer();
        // Until the player is prepared, position and duration queries return stoppedPosition and
        // 0.
        isPrepared = false;
        mediaPlayer.setOnCompletionListener(onCompletionListener);
        // The seek waits until the player is prepared, because MediaPlayer rejects seekTo in
        // earlier states.
        mediaPlayer.setOnPreparedListener(mp -> {
            isPrepared = true;
            mp.seekTo(position);
            mp.start();
            onAudioListener.onMediaPlayerStarted();
        });
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            onPlayFailed("error " + what + "/" + extra, onAudioListener);
            // Returning true marks the error as handled, so the completion listener is not also
            // called.
            return true;
        });
        try {
            // If the local file is missing, the server URL is played instead.
            mediaPlayer.setDataSource(new File(localPath).exists() ? localPath : fleetData);
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            onPlayFailed(e.toString(), onAudioListener);
        }
    }

    /**
     * Stops and releases the player, remembering the position reached.
     */
    public void stopPlay() {
        if (mediaPlayer == null)
            return;
        // The position is read before release. A player still preparing leaves stoppedPosition
        // unchanged.
        stoppedPosition = getCurrentPosition();
        mediaPlayer.release();
        mediaPlayer = null;
    }

    /**
     * @return the playing position in ms, or the one reached when playback last stopped
     */
    public int getCurrentPosition() {
        return mediaPlayer != null && isPrepared ? mediaPlayer.getCurrentPosition() : stoppedPosition;
    }

    /**
     * @return the loaded audio's length in ms, 0 when none is loaded
     */
    public int getDuration() {
        return mediaPlayer != null && isPrepared ? mediaPlayer.getDuration() : 0;
    }

    public void setCurrentPosition(int position) {
        if (mediaPlayer != null && isPrepared)
            mediaPlayer.seekTo(position);
    }

    private void onPlayFailed(String reason, OnAudioListener onAudioListener) {
        Log.e(TAG, "startPlayAudio: " + reason);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // After a failure, getCurrentPosition reports 0 instead of a stale position.
        stoppedPosition = 0;
        Utils.snackBar(activity, Restring.getString(activity, R.string.could_not_play_audio));
        onAudioListener.onStatusListener(false);
    }
}
