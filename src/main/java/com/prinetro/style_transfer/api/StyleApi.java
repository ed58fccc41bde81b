/*
 * Makes three blocking HTTP exchanges with the style server, meant to run in order. uploadImage
 * POSTs JPEG bytes and yields an image reference. requestStyle asks for that reference in a style
 * id and yields the raw answer plus a full result URL. downloadBitmap decodes the bytes at that
 * URL. Each call opens and disconnects its own connection, and turns an IO or JSON failure into
 * null after printing the stack trace.
 */
package com.prinetro.style_transfer.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import photo.edit.style.transfer.R;

/**
 * Talks to the style server at the base URL in R.string.style_server_url. Every call blocks, so it
 * runs off the main thread, and gives null where the server can't be reached.
 */
public class StyleApi {

    /**
     * Paths are appended straight onto this string, so the resource must end with a slash for
     * "upload" or "style" to become a path segment.
     */
    private static String baseUrl(Context context) {
        return context.getString(R.string.style_server_url);
    }

    private static String readText(HttpURLConnection connection) throws IOException {
        // A status of 400 or above is read from the error stream, so the server's JSON error body
        // still reaches the caller. getErrorStream may give null, which the loop treats as an
        // empty body.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; in != null && (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        // All bytes are gathered before decoding, so a UTF-8 character split across two reads
        // stays whole.
        return out.toString("UTF-8");
    }

    /**
     * Uploads a JPEG and returns the server's reference to it, or null if the upload failed.
     */
    public static String uploadImage(Context context, byte[] jpeg) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(baseUrl(context) + "upload").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "image/jpeg");
            OutputStream out = connection.getOutputStream();
            try {
                out.write(jpeg);
            } finally {
                out.close();
            }
            JSONObject json = new JSONObject(readText(connection));
            // Any code but 200 gives null. A missing code or image field throws JSONException,
            // which also ends in null.
            return json.getInt("code") == 200 ? json.getString("image") : null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Asks for the uploaded image in the given style. Returns the server's JSON answer (code and
     * message) and the result's URL, which is null unless the code is 200; null if the server
     * can't be reached.
     */
    public static String[] requestStyle(Context context, String imageRef, int styleId) {
        HttpURLConnection connection = null;
        try {
            // appendQueryParameter percent-encodes each value, so a reference holding & or spaces
            // cannot split the query. The timestamp is in whole seconds: 12,345 ms becomes 12.
            String url = Uri.parse(baseUrl(context) + "style").buildUpon()
                    .appendQueryParameter("image", imageRef)
                    .appendQueryParameter("style", String.valueOf(styleId))
                    .appendQueryParameter("timestamp", String.valueOf(System.currentTimeMillis() / 1000))
                    .build().toString();
            connection = (HttpURLConnection) new URL(url).openConnection();
            String response = readText(connection);
            // optString with a null fallback gives null when the answer has no url field. A url
            // that is present is relative and is joined onto the base URL.
            String result = new JSONObject(response).optString("url", null);
            return new String[]{response, result != null ? baseUrl(context) + result : null};
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public static Bitmap downloadBitmap(Context context, String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            InputStream in = connection.getInputStream();
            try {
                // decodeStream gives null for bytes that are not an image. An error status makes
                // getInputStream throw, which lands in the IOException branch.
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
