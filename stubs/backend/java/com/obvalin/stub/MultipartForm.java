// Part of the stand-in for the fleet's API server, which cannot be had (see BackendServer).
package com.obvalin.stub;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.RecordedRequest;

/**
 * The fields and uploaded files of one request to the backend stand-in, read from a form-encoded
 * or a multipart body (okhttp 3.14 has no MultipartReader, so the parts are split here by the
 * Content-Type boundary).
 */
final class MultipartForm {

    /** An uploaded file part. */
    static final class Upload {
        final String fileName;
        final String contentType;
        final byte[] bytes;

        Upload(String fileName, String contentType, byte[] bytes) {
            this.fileName = fileName;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
    private static final Pattern FILE_NAME = Pattern.compile("\\bfilename=\"([^\"]*)\"");
    private static final Pattern CONTENT_TYPE = Pattern.compile("(?i)content-type:\\s*(\\S+)");

    final Map<String, String> fields = new LinkedHashMap<>();
    final Map<String, Upload> files = new HashMap<>();

    MultipartForm(RecordedRequest request) {
        String contentType = request.getHeader("Content-Type");
        if (contentType == null) {
            return;
        }
        Matcher boundary = BOUNDARY.matcher(contentType);
        if (contentType.startsWith("multipart/") && boundary.find()) {
            // ISO-8859-1 maps every byte to one char, so file bytes survive the split unchanged.
            String body = request.getBody().clone().readString(StandardCharsets.ISO_8859_1);
            for (String part : body.split(Pattern.quote("--" + boundary.group(1)))) {
                int headersEnd = part.indexOf("\r\n\r\n");
                if (!part.startsWith("\r\n") || headersEnd < 0) {
                    continue; // the preamble, or the "--" closing the body
                }
                String headers = part.substring(2, headersEnd);
                byte[] content = part.substring(headersEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                String name = find(NAME, headers);
                String fileName = find(FILE_NAME, headers);
                if (fileName != null) {
                    files.put(name, new Upload(fileName, find(CONTENT_TYPE, headers), content));
                } else {
                    fields.put(name, new String(content, StandardCharsets.UTF_8));
                }
            }
        } else if (contentType.startsWith("application/x-www-form-urlencoded")) {
            for (String pair : request.getBody().clone().readUtf8().split("&")) {
                if (!pair.isEmpty()) {
                    String[] keyValue = pair.split("=", 2);
                    fields.put(decode(keyValue[0]), keyValue.length > 1 ? decode(keyValue[1]) : "");
                }
            }
        }
    }

    String get(String key) {
        return fields.get(key);
    }

    /** The first uploaded file, whatever its part name. */
    Upload file() {
        return files.isEmpty() ? null : files.values().iterator().next();
    }

    private static String find(Pattern pattern, String text) {
        Matcher matcher = pattern.matcher(text);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
