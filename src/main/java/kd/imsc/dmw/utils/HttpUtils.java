/*
 * Sends one GET per call over HttpURLConnection. params become the query and headers become
 * request properties. The whole body is read as UTF-8: from the input stream on a 2xx status,
 * otherwise from the error stream, which then becomes the IOException's message.
 */
package kd.imsc.dmw.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.StringJoiner;

/**
 * Plain HTTP calls.
 */
public class HttpUtils {

    private static final int TIMEOUT_MILLIS = 30000;

    private HttpUtils() {
    }

    /**
     * GETs the url, with the params (when not null) added to its query and the headers sent as
     * they are, and returns the body as UTF-8 text; throws with the status and body when the
     * answer is not a success.
     */
    public static String get(String url, Map<String, ?> params, Map<String, Object> headers) throws IOException {
        String fullUrl = url;
        if (params != null && !params.isEmpty()) {
            StringJoiner query = new StringJoiner("&");
            // Names and values are URL-encoded in UTF-8: {a=1, b="x y"} gives "a=1&b=x+y", and a
            // null value becomes "null".
            params.forEach((key, value) -> query.add(URLEncoder.encode(key, StandardCharsets.UTF_8) + "="
                    + URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8)));
            fullUrl += (url.contains("?") ? "&" : "?") + query;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(fullUrl).openConnection();
        try {
            connection.setRequestMethod("GET");
            // Connecting and each read both give up after 30 seconds.
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (headers != null) {
                headers.forEach((key, value) -> connection.setRequestProperty(key, String.valueOf(value)));
            }
            int status = connection.getResponseCode();
            boolean success = status >= 200 && status < 300;
            try (InputStream in = success ? connection.getInputStream() : connection.getErrorStream()) {
                // The error stream can be null when there is no body; the error then carries "" as
                // its text.
                String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
                if (!success) {
                    throw new IOException("HTTP " + status + " " + fullUrl + ": " + body);
                }
                return body;
            }
        } finally {
            // Runs after both a return and a throw, so the connection is released either way.
            connection.disconnect();
        }
    }
}
