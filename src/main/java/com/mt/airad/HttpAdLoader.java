/*
 * Two blocking network helpers behind a lazy singleton. request posts a form body and parses the
 * reply as one JSON object. loadBitmaps downloads each named image and decodes it. Both catch
 * every exception, so callers see a failure only as a null reply or a missing map entry, and each
 * call blocks its thread for up to the timeouts.
 */
package com.mt.airad;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Talks to the ad server. Its address is the setting "airad.server" (a system property holding a
 * base URL); each request is posted there with its action's opaque code, unchanged, and its JSON
 * params.
 */
class HttpAdLoader {

    private static HttpAdLoader instance = null;

    protected static HttpAdLoader getInstance() {
        if (instance == null) {
            instance = new HttpAdLoader();
        }
        return instance;
    }

    /**
     * Returns the reply as JSON, or null when the server cannot be reached or the reply is not
     * JSON. Null params are sent empty.
     */
    protected JSONObject request(boolean skipAd, String action, int timeoutMs, String code, String params) {
        try {
            // The property is read on every call, so the value Harness sets before each test
            // applies to the next request.
            URLConnection connection = new URL(System.getProperty("airad.server", "http://127.0.0.1:8089/")).openConnection();
            connection.setConnectTimeout(timeoutMs);
            // The same limit applies to connecting and to each read, so a slow but steady reply
            // can take longer than timeoutMs in total.
            connection.setReadTimeout(timeoutMs);
            // Asking for output makes an HTTP URLConnection send a POST.
            connection.setDoOutput(true);
            // Form encoding turns a space into "+" and braces into %7B and %7D, so params of "{}"
            // are sent as "%7B%7D".
            String body = "code=" + URLEncoder.encode(code, "UTF-8") + "&params=" + URLEncoder.encode(params == null ? "" : params, "UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            // The body is closed before getInputStream, which is what sends the request and waits
            // for the status.
            out.close();
            // For HTTP error statuses getInputStream throws, and the catch below turns that into
            // null.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                reply.write(buffer, 0, n);
            }
            in.close();
            // A reply that is a JSON array or plain text makes the JSONObject constructor throw,
            // which also returns null.
            return new JSONObject(reply.toString("UTF-8"));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Fetches each name's URI and keeps the bitmaps that decoded; empty when none did.
     */
    protected HashMap<String, Bitmap> loadBitmaps(HashMap<String, String> resourceUris) {
        // A name whose image failed or did not decode is left out of the map rather than mapped to
        // null.
        HashMap<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();
        for (Map.Entry<String, String> entry : resourceUris.entrySet()) {
            try {
                URLConnection connection = new URL(entry.getValue()).openConnection();
                connection.setConnectTimeout(AdConfig.connectTimeoutMs);
                connection.setReadTimeout(AdConfig.connectTimeoutMs);
                InputStream in = connection.getInputStream();
                // decodeStream returns null when the bytes are not an image it can read.
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                in.close();
                if (bitmap != null) {
                    bitmaps.put(entry.getKey(), bitmap);
                }
            } catch (Exception e) {
            }
        }
        return bitmaps;
    }
}
