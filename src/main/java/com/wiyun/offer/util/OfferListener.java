package com.wiyun.offer.util;

/**
 * A party interested in the offer module, registered with OfferListeners.
 */
public interface OfferListener {
}
