package com.obvalin.model;

/**
 * The caption the agent gave one image of a custom field.
 */
public class Caption {

    /**
     * The field names are the JSON keys Gson maps, so renaming one breaks parsing.
     */
    private String image_url;
    private String caption_data;

    public String getImage_url() {
        return image_url;
    }

    public String getCaption_data() {
        return caption_data;
    }
}
