/*
 * Holds the context and user id of the current session in static fields; start replaces them, stop
 * clears both, and both lock the class.
 */
package com.wiyun.offer;

import android.content.Context;

/**
 * The running offer session: started when a banner is attached to a window, stopped when it is
 * detached.
 */
public class OfferSession {
    private static Context context;
    private static String userId;

    public static synchronized void start(Context context, String userId) {
        OfferSession.context = context;
        OfferSession.userId = userId;
    }

    public static synchronized void stop() {
        context = null;
        userId = null;
    }
}
