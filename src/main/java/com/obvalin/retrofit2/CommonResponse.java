package com.obvalin.retrofit2;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

/**
 * The envelope of every server reply: status, message, the data payload and the echoed app_id.
 */
public class CommonResponse {

    /**
     * Field names match the reply's JSON keys for Gson, so app_id keeps its underscore. A missing
     * status stays 0.
     */
    private int status;
    private String message;
    private JsonElement data;
    private String app_id;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The data as text: a JSON string's value, any other JSON as written, null when absent.
     */
    public String getData() {
        return dataAsString(data);
    }

    public String getAppId() {
        return app_id == null ? "" : app_id;
    }

    public <T> T toResponseModel(Class<T> cls) {
        // A missing data payload gives null.
        return new Gson().fromJson(data, cls);
    }

    JsonElement getDataElement() {
        return data;
    }

    static String dataAsString(JsonElement data) {
        if (data == null || data.isJsonNull()) {
            return null;
        }
        // A string "abc" gives abc without quotes; {"a":1} and 5 give {"a":1} and 5.
        return data.isJsonPrimitive() && data.getAsJsonPrimitive().isString() ? data.getAsString() : data.toString();
    }
}
