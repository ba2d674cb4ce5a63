/*
 * Builds a request body from name-value pairs and sends it over HttpURLConnection, returning the
 * answer's body as a string. post URL-encodes the pairs as a form and records the status in
 * AppConfig.responseCode, while postRaw joins the bare values and leaves that field alone. Both go
 * through send, which also sets lastStatus for whoever holds the same instance. A failed
 * connection or read gives null, but an error status still gives its body.
 */
package com.quavalio.powerapp.smare8.util;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Form requests to the shop's servers. Method 2 is POST, any other GET.
 */
public class HttpHelper {

    /**
     * Any other method value, such as 1, sends a GET with no body, so the pairs never reach the
     * server for it.
     */
    public static final int METHOD_POST = 2;
    /**
     * Used for both the connect and the read timeout, so a silent server fails the request after
     * about ten seconds in each phase.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    /** The status of this helper's last answer; 0 when none came. */
    int lastStatus;

    /**
     * Sends the pairs as a form. Returns the answer's body, also for an error status, and keeps
     * the status in AppConfig.responseCode; null when the server can't be reached.
     */
    public String post(String url, int method, List<? extends NameValuePair> pairs) {
        // Pairs (a b, x&y) and (n, 1) give "a+b=x%26y&n=1": each name and value is encoded on its
        // own, and '&' goes only between pairs.
        StringBuilder form = new StringBuilder();
        try {
            for (NameValuePair pair : pairs) {
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            }
        } catch (IOException e) {
            return null;
        }
        return send(url, method, form.toString(), true);
    }

    /** Sends the values alone as the body. Returns the trimmed answer, or null. */
    public String postRaw(String url, int method, List<? extends NameValuePair> pairs) {
        // Names are ignored and values are joined with no separator or encoding, so values "ab"
        // and "cd" send "abcd".
        StringBuilder body = new StringBuilder();
        for (NameValuePair pair : pairs) {
            body.append(pair.getValue());
        }
        String answer = send(url, method, body.toString(), false);
        return answer == null ? null : answer.trim();
    }

    private String send(String url, int method, String body, boolean keepStatus) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MILLIS);
            conn.setReadTimeout(TIMEOUT_MILLIS);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            if (method == METHOD_POST) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // getResponseCode performs the request, and lastStatus is set only after it returns,
            // so an exception before this point leaves the previous value (0 on a new helper).
            int status = conn.getResponseCode();
            lastStatus = status;
            if (keepStatus) {
                AppConfig.responseCode = status;
            }
            // From 400 up the body is in the error stream, which can be null when the server sent
            // none; that case gives an empty string, keeping null for failures only.
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (in == null) {
                return "";
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream stream = in) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = stream.read(buffer)) != -1) {
                    answer.write(buffer, 0, read);
                }
            }
            // Decoding happens once, after all chunks are collected, so a multi-byte character
            // split across two 4096-byte reads still decodes correctly.
            return answer.toString("UTF-8");
        } catch (IOException e) {
            // Timeouts, refused connections and stream errors all end here, and the caller sees
            // only null.
            WebUtils.log(WebUtils.LogLevel.ERROR, "request failed : " + url + " " + e);
            return null;
        } finally {
            if (conn != null) {
                // Runs on success and failure alike, after the body has been read in full.
                conn.disconnect();
            }
        }
    }
}
