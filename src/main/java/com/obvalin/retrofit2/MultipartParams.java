package com.obvalin.retrofit2;

import com.obvalin.utility.Utils;

import java.io.File;
import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * The parts of a multipart request, text fields and files, built with {@link Builder}.
 */
public class MultipartParams {

    private final HashMap<String, RequestBody> map;

    private MultipartParams(HashMap<String, RequestBody> map) {
        this.map = map;
    }

    public HashMap<String, RequestBody> getMap() {
        return map;
    }

    /**
     * Adds text parts (a null value is left out) and file parts sent with their file name.
     */
    public static class Builder {

        private final HashMap<String, RequestBody> map = new HashMap<>();

        public Builder add(String key, Object value) {
            if (value != null) {
                // Each value becomes a text/plain part, e.g. 7 as "7". A repeated key replaces the
                // earlier part.
                map.put(key, RequestBody.create(MediaType.parse("text/plain"), String.valueOf(value)));
            }
            return this;
        }

        /**
         * Retrofit writes the map key into the part's Content-Disposition, so the key carries the
         * file name after the part name.
         */
        public Builder addFile(String key, File file) {
            String mimeType = Utils.getMimeType(file.getName());
            // An extension with no known type is sent as a generic byte stream.
            MediaType mediaType = MediaType.parse(mimeType == null ? "application/octet-stream" : mimeType);
            // For key "image" and file "a.jpg" the map key is image"; filename="a.jpg. Retrofit
            // quotes it into form-data; name="image"; filename="a.jpg".
            map.put(key + "\"; filename=\"" + file.getName(), RequestBody.create(mediaType, file));
            return this;
        }

        public MultipartParams build() {
            // The map is handed over, not copied.
            return new MultipartParams(map);
        }
    }
}
