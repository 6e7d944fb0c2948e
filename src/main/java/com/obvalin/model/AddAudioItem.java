package com.obvalin.model;

import com.obvalin.appdata.Constants;

/**
 * The recording of an audio custom field: its path or URL and its upload state.
 */
public class AddAudioItem {

    private String audio;
    /**
     * Null until set; isProcessing tells whether an upload is still running.
     */
    private Constants.ActionEvent event;

    public String getAudio() {
        return audio;
    }

    public void setAudio(String audio) {
        this.audio = audio;
    }

    public Constants.ActionEvent getEvent() {
        return event;
    }

    public void setEvent(Constants.ActionEvent event) {
        this.event = event;
    }
}
