package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.lang.reflect.Array;

/**
 * Reads a model that writes itself to a parcel as one Gson JSON string.
 */
public class JsonCreator<T> implements Parcelable.Creator<T> {

    private final Class<T> type;

    public JsonCreator(Class<T> type) {
        this.type = type;
    }

    @Override
    public T createFromParcel(Parcel in) {
        // Reads back the single string that writeToParcel wrote. A model that writes anything else
        // to the parcel would be misread.
        return new Gson().fromJson(in.readString(), type);
    }

    @Override
    @SuppressWarnings("unchecked")
    public T[] newArray(int size) {
        // Java cannot create a generic array directly. The cast holds because the array's
        // component type is type.
        return (T[]) Array.newInstance(type, size);
    }
}
