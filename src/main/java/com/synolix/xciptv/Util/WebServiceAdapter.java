/*
 * Performs a plain GET with HttpURLConnection and reads the whole body into memory, so each caller
 * gets either the text or an empty string.
 */
package com.synolix.xciptv.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the panel's answers over HTTP.
 */
public class WebServiceAdapter {
    /**
     * Returns the body of an HTTP GET as text, or "" when the request fails, so that a caller's
     * parse fails instead of meeting null.
     */
    public String getJSONFromUrl(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // HttpURLConnection throws an IOException from getInputStream for an HTTP error
            // status, so such answers also come back as an empty string.
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] data = new byte[4096];
                int count;
                while ((count = input.read(data)) != -1) {
                    body.write(data, 0, count);
                }
                // Bytes are decoded only once the body is complete, so a multibyte character split
                // across two 4096-byte reads stays whole.
                return body.toString("UTF-8");
            } finally {
                // Runs whether or not reading succeeds, so the connection is always released.
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }
}
