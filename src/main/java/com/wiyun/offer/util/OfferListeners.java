/*
 * Keeps one shared, synchronized list of OfferListener objects; addListener skips a listener equal
 * to one already held, and removeListener drops it again.
 */
package com.wiyun.offer.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The shared registry of offer listeners; a listener is held once however often it is added.
 */
public class OfferListeners {
    private static final OfferListeners instance = new OfferListeners();

    private final List<OfferListener> listeners = new ArrayList<OfferListener>();

    public static OfferListeners getInstance() {
        return instance;
    }

    public synchronized void addListener(OfferListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(OfferListener listener) {
        // Nothing happens when the listener isn't registered.
        listeners.remove(listener);
    }
}
