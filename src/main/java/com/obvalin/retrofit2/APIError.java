package com.obvalin.retrofit2;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

/**
 * A failed call: a server reply whose status is not a success, or a network failure.
 */
public class APIError {

    private final int statusCode;
    private final String message;
    private final String appId;
    private final JsonElement data;

    APIError(int statusCode, String message, String appId, JsonElement data) {
        this.statusCode = statusCode;
        this.message = message;
        // Null becomes "", so getAppId never returns null.
        this.appId = appId == null ? "" : appId;
        this.data = data;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }

    public String getAppId() {
        return appId;
    }

    public <T> T toResponseModel(Class<T> cls) {
        // Only data is parsed, not the message. A failure without data gives null.
        return new Gson().fromJson(data, cls);
    }
}
