/*
 * Gathers the stateless I/O helpers for offers. parseOffers turns a cached or fetched JSON array
 * into Offer objects, readFile and bytesToString read cache files back, and writeText and
 * writeFile store them. createHttpClient, buildUrl, readResponse and decodeBitmap cover an icon's
 * download and decoding. All text is UTF-8 both ways, so a file written by writeText reads back
 * unchanged.
 */
package com.wiyun.offer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.wiyun.offer.model.Offer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Reading and writing of offers and icons: the cache files, the offers' JSON and the icon
 * downloads.
 */
public class OfferLoader {
    /**
     * Used for both the connect timeout and the socket read timeout, 20 seconds each.
     */
    private static final int TIMEOUT_MILLIS = 20000;

    /**
     * Reads a JSON array of offers, as Offer.toJsonList writes it; the entries that Offer.fromJson
     * rejects are left out.
     */
    public static List<Offer> parseOffers(String body) throws JSONException {
        final JSONArray array = new JSONArray(body);
        final List<Offer> offers = new ArrayList<Offer>();
        // A malformed array or a non-object entry throws JSONException and loses the whole list;
        // an empty array gives an empty list.
        for (int i = 0; i < array.length(); i++) {
            final Offer offer = Offer.fromJson(array.getJSONObject(i));
            if (offer != null) {
                offers.add(offer);
            }
        }
        return offers;
    }

    /** Null when the file does not exist. */
    public static byte[] readFile(File file) throws IOException {
        return file.exists() ? Files.readAllBytes(file.toPath()) : null;
    }

    public static String bytesToString(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public static void writeText(File file, String text) throws IOException {
        writeFile(file, text.getBytes(StandardCharsets.UTF_8));
    }

    public static void writeFile(File file, byte[] bytes) throws IOException {
        // Creates any missing folders first, so a cache file can be written into a fresh
        // directory.
        file.getParentFile().mkdirs();
        // The stream replaces any earlier content and is closed even when write fails.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    public static Bitmap decodeBitmap(byte[] bytes, int offset, int length) {
        return BitmapFactory.decodeByteArray(bytes, offset, length);
    }

    public static DefaultHttpClient createHttpClient() {
        final DefaultHttpClient client = new DefaultHttpClient();
        final HttpParams params = client.getParams();
        HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_MILLIS);
        HttpConnectionParams.setSoTimeout(params, TIMEOUT_MILLIS);
        return client;
    }

    /** The address to request for an icon: icon URLs are absolute, so it is the URL itself. */
    public static String buildUrl(String iconUrl) {
        return iconUrl;
    }

    public static byte[] readResponse(HttpResponse response) throws IOException {
        // Reads the whole body into memory at once.
        return EntityUtils.toByteArray(response.getEntity());
    }
}
