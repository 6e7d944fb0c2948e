package com.obvalin.model;

import com.obvalin.appdata.Constants;

/**
 * One image or document shown in a custom field: its local path or URL, the URL the server gave
 * it once uploaded, its caption and its upload state.
 */
public class ImageListItem {

    /**
     * Fixed at creation and never changed. The server URL, caption and event stay null until they
     * are set.
     */
    private final String imageUrl;
    private String serverUrl;
    private String caption;
    private Constants.ActionEvent event;

    public ImageListItem(String url) {
        this.imageUrl = url;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public Constants.ActionEvent getEvent() {
        return event;
    }

    public void setEvent(Constants.ActionEvent event) {
        this.event = event;
    }
}
