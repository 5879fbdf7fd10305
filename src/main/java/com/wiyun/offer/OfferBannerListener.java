/*
 * Ties an OfferBanner to the OfferListener interface so the banner can be held in the shared
 * OfferListeners registry.
 */
package com.wiyun.offer;

import com.wiyun.offer.util.OfferListener;

/**
 * The listener that a banner registers with OfferListeners.
 */
class OfferBannerListener implements OfferListener {
    private final OfferBanner banner;

    OfferBannerListener(OfferBanner banner) {
        this.banner = banner;
    }
}
