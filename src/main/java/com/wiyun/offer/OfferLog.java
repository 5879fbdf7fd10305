/*
 * Sends debug and warning messages to Android's log under one shared tag.
 */
package com.wiyun.offer;

import android.util.Log;

public class OfferLog {
    private static final String TAG = "WiYun";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }
}
