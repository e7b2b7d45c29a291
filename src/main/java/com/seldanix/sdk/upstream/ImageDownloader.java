/*
 * Fetches an image over HTTP with 15-second connect and read timeouts and decodes it into a
 * Bitmap.
 */
package com.seldanix.sdk.upstream;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.seldanix.sdk.util.log.LogFields;
import com.seldanix.sdk.util.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class ImageDownloader {

    /**
     * Downloads and decodes the image; null when it can't be had.
     */
    public static Bitmap download(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            InputStream in = connection.getInputStream();
            try {
                // decodeStream itself returns null when the bytes are not a decodable image, so
                // callers see null for that case as well as for I/O failures.
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // Any IOException, including a malformed URL or an error status that makes
            // getInputStream throw, is logged with the URL and becomes null rather than
            // propagating.
            Logger.warn("Image download failed", new LogFields("url", url, "error", e.toString()));
            return null;
        } finally {
            // The connection is released on every path; it is still null only if building or
            // opening the URL failed.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
