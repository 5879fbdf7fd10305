/*
 * Keeps a process-wide set of excluded offer ids; an id added twice is held once, nothing removes
 * one, and both calls lock the class.
 */
package com.wiyun.offer.model;

import java.util.HashSet;
import java.util.Set;

/**
 * The ids of offers that are not to be shown.
 */
public class OfferFilter {
    private static final Set<String> excluded = new HashSet<String>();

    public static synchronized void exclude(String id) {
        excluded.add(id);
    }

    public static synchronized boolean isExcluded(String id) {
        return excluded.contains(id);
    }
}
