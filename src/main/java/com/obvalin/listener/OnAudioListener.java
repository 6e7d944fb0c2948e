package com.obvalin.listener;

/**
 * Callbacks of an AudioPlayer while it loads and plays a recording.
 */
public interface OnAudioListener {

    /**
     * The player started loading the audio.
     */
    void onStartListener();

    /**
     * The audio is loaded and playing.
     */
    void onMediaPlayerStarted();

    /**
     * The player stopped on its own.
     *
     * @param playAfterComplete false when playback will not go on (the audio could not be played)
     */
    void onStatusListener(boolean playAfterComplete);
}
