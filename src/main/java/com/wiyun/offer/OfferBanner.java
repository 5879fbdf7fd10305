/*
 * Shows one offer at a time inside a frame layout, swapping it for another cached offer with an
 * animated transition. initOffers reads the saved offer list and drops offers for this package,
 * excluded ones, and low-status ones whose package is installed. It rewrites the file with the
 * survivors and hands that text to loadOffers on a worker thread. loadOffers picks an offer
 * different from the shown one, copies it into currentOffer, fills its icons from an
 * external-storage cache or over HTTP, then posts placeAd to the UI thread. placeAd wraps the
 * offer in an AdContainer and fades, flips, slides or crossfades it in, or swaps it silently when
 * the banner is hidden. The fetching and transitioning flags keep a new fetch from starting until
 * the previous one is placed and any transition has ended; a Timer started on attach repeats
 * initOffers.
 */
package com.wiyun.offer;

import android.content.Context;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.wiyun.offer.model.Offer;
import com.wiyun.offer.model.OfferFilter;
import com.wiyun.offer.codec.FileNames;
import com.wiyun.offer.strings.StringTable;
import com.wiyun.offer.util.OfferListener;
import com.wiyun.offer.util.OfferListeners;

import java.io.File;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Holds one settled AdContainer in currentAdView; during a transition a second child exists until
 * an animation end handler removes the old one. onClick is empty, so clicks on the banner itself
 * do nothing here.
 */
public class OfferBanner extends FrameLayout implements View.OnClickListener {

    /**
     * Transition codes come from the transition XML attribute or setTransitionType. Code 1 has no
     * constant; like 2 it falls to the flip branch in showWithTransition, passed to
     * Rotate3dAnimation with the axis flag set the other way.
     */
    private static final int TRANSITION_TYPE_RANDOM = 0;
    private static final int TRANSITION_TYPE_FLIP_VERTICAL = 2;
    private static final int TRANSITION_TYPE_SLIDE_FROM_LEFT = 3;
    private static final int TRANSITION_TYPE_SLIDE_FROM_RIGHT = 4;
    private static final int TRANSITION_TYPE_SLIDE_FROM_BOTTOM = 5;
    private static final int TRANSITION_TYPE_SLIDE_FROM_TOP = 6;
    private static final int TRANSITION_TYPE_CROSSFADE = 7;

    /* Custom XML attributes */
    private int backgroundColor = 0;
    /**
     * When set and no ad has been placed yet, getVisibility reports GONE whatever the real
     * visibility is.
     */
    private boolean goneIfFail;
    /**
     * Defaults to true when read from XML; this class only stores and exposes it.
     */
    private boolean hideDownIcon;
    private boolean hidePoints;
    /**
     * Seconds between automatic refreshes; 0 means no timer. setRefreshInterval turns negative
     * values into 0.
     */
    private int refreshInterval;
    /**
     * 0 means unset, in which case placeAd gives new containers white text.
     */
    private int textColor = 0;
    /**
     * 0 picks a transition at random on each swap; the XML default is 1.
     */
    private int transitionType;

    /**
     * Non-null only while automatic refresh runs; created and cancelled under synchronized(this)
     * in updateRefreshTimer.
     */
    private Timer refreshTimer;
    /**
     * Added to the shared listener registry by initAdView, the String-key constructor and each
     * attach, and removed on detach.
     */
    private OfferListener offerListener;
    /**
     * The AdContainer settled on screen; null until the first offer is placed, which is exactly
     * what hasAd tests.
     */
    private AdContainer currentAdView;
    /**
     * Set by initOffers before work starts; cleared when placeAd finishes or when a stage gives up
     * early. While it is set, initOffers returns without doing anything.
     */
    private boolean fetching;
    /**
     * Written by loadOffers on a worker thread and read by placeAd on the UI thread. It is reset
     * to null at the start of each fetch, so placeAd can tell a fresh offer from none.
     */
    public Offer currentOffer;
    /**
     * Filled only from XML attributes; the String-key constructor passes its keys straight to init
     * and leaves these fields null.
     */
    private String appKey;
    private String secretKey;

    /**
     * Indicates whether we are in the middle of transitioning between ads.
     */
    private boolean transitioning;

    /**
     * Filtered offer text from the last initOffers run, read by the worker thread that run starts.
     */
    String cachedOffersBody;

    public OfferBanner(Context context) {
        this(context, null);
    }

    public OfferBanner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Without attrs nothing is fetched here; the fetch starts from the String-key constructor,
     * onAttachedToWindow or the timer instead.
     */
    public OfferBanner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.cachedOffersBody = null;
        this.offerListener = new OfferBannerListener(this);
        this.currentOffer = null;

        setFocusable(true);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        setClickable(true);

        // Tries to clean up old downloaded wioffer images
        final File dir = new File(Environment.getExternalStorageDirectory(), ".wiyun/wioffer/");
        // listFiles returns null when the directory is missing or unreadable, hence the check
        // below.
        final File[] images = dir.listFiles();

        if (images != null) {
            final long cur = System.currentTimeMillis();

            for (File image : images) {
                // 86400000 ms is 24 hours, so cached images not modified within the last day are
                // deleted each time a banner is constructed.
                if (cur - image.lastModified() > 86400000L) {
                    image.delete();
                }
            }
        }

        /* Custom XML attributes */
        if (attrs != null) {
            // Custom attributes are looked up in the app's own resource namespace, built from its
            // package name.
            final String ourNamespace = "http://schemas.android.com/apk/res/" + context.getPackageName();
            // A value of 0 doubles as unset, so fully transparent black cannot be chosen through
            // XML.
            final int xmlTextColor = attrs.getAttributeUnsignedIntValue(ourNamespace, "textColor", 0);
            final int xmlBackgroundColor = attrs.getAttributeUnsignedIntValue(ourNamespace, "backgroundColor", 0);

            if (xmlTextColor != 0) {
                setTextColor(xmlTextColor);
            }
            if (xmlBackgroundColor != 0) {
                setBackgroundColor(xmlBackgroundColor);
            }
            // Goes through the setter so negative values become 0 and the refresh timer is started
            // or stopped.
            setRefreshInterval(attrs.getAttributeIntValue(ourNamespace, "refreshInterval", 0));
            // The default is the field's current value, false on a new banner.
            setGoneIfFail(attrs.getAttributeBooleanValue(ourNamespace, "goneIfFail", isGoneIfFail()));
            transitionType = attrs.getAttributeIntValue(ourNamespace, "transition", 1);// horizontal flip

            this.appKey = attrs.getAttributeValue(ourNamespace, "appKey");
            this.secretKey = attrs.getAttributeValue(ourNamespace, "secretKey");
            this.hidePoints = attrs.getAttributeBooleanValue(ourNamespace, "hidePoints", false);
            this.hideDownIcon = attrs.getAttributeBooleanValue(ourNamespace, "hideDownIcon", true);

            // With attrs present, the listener is registered and the first fetch is started at
            // once, before the view is attached.
            initAdView(context, appKey, secretKey);
        }
    }

    /**
     * Registers the listener and initialises with the given keys, then starts the first fetch.
     */
    public OfferBanner(Context context, String appKey, String secretKey) {
        this(context);
        OfferListeners.getInstance().addListener(offerListener);
        WiOffer.init(context, appKey, secretKey);
        initOffers();
    }

    /**
     * Runs on the UI thread, posted by loadOffers. With a fresh currentOffer it builds a new
     * AdContainer and animates it in, or swaps it in directly when the banner is not visible. With
     * no fresh offer it re-adds the old container if it was detached. It ends by clearing
     * fetching, which lets the next initOffers run.
     */
    private void placeAd() {
        if (currentAdView != null) {
            currentAdView.setVisibility(View.VISIBLE);
        }

        // If we've fetched a new currentOffer, then let's roll with it.
        if (currentOffer != null) {
            // Same monitor as initOffers, updateRefreshTimer and setVisibility, so child changes
            // do not overlap with a refresh starting.
            synchronized(this) {

                // If there's not currently an adView that means this is the first ad we're placing.
                boolean firstTime = currentAdView == null;

                // Create an AdContainer and get ready to place it on the screen.
                AdContainer newAd = new AdContainer(this.getContext(), currentOffer);
                newAd.setBanner(this);

                int assignedBGColor = getBackgroundColor();
                // 0 counts as unset. For example, with no color attributes the container gets
                // opaque black behind white text.
                if (assignedBGColor == 0) assignedBGColor = Color.BLACK;
                int assignedTextColor = getTextColor();
                if (assignedTextColor == 0) assignedTextColor = Color.WHITE;

                // Set the AdContainer colors before we put it on the screen.
                newAd.setBackgroundColor(assignedBGColor);
                newAd.setTextColor(assignedTextColor);

                // Set the new AdContainer's visibility to that of this OfferBanner.
                int curVisibility = super.getVisibility();
                newAd.setVisibility(curVisibility);

                try {
                    // Plop the AdContainer view into the OfferBanner's subviews.
                    addView(newAd);

                    if (curVisibility == View.VISIBLE) {
                        // The first ad fades in the whole banner. Later ads use a transition that
                        // removes the old container when it ends.
                        if (firstTime) {
                            fadeIn(newAd);
                        } else {
                            showWithTransition(newAd);
                        }
                    } else {
                        // A hidden banner skips animation: the old container is removed and its
                        // icon recycled right away.
                        if (currentAdView != null) {
                            removeView(currentAdView);
                        }
                        if (currentAdView != null && currentAdView.getOffer() != null) {
                            currentAdView.getOffer().recycleIcon();
                        }

                        currentAdView = newAd;
                    }
                } catch (Exception e) {
                    Log.e("WiYun", "Unhandled exception placing AdContainer into OfferBanner.", e);
                }
            }
        } else if (currentAdView != null && currentAdView.getParent() == null) {
            // There is no fresh currentOffer so place the old adView back into
            // the activity hierarchy.
            addView(currentAdView);
        }
        // Reached on every path that returns normally, including when neither branch placed
        // anything.
        fetching = false;
    }

    /**
     * Makes newAd current at once and fades the whole banner from transparent to opaque over 350
     * ms. transitioning is not set, so nothing waits on this animation.
     */
    private void fadeIn(AdContainer newAd) {
        currentAdView = newAd;

        AlphaAnimation aa = new AlphaAnimation(0.0f, 1.0f);
        aa.setDuration(350);
        aa.startNow();
        aa.setFillAfter(true);
        aa.setInterpolator(new AccelerateInterpolator());
        startAnimation(aa);
    }

    /**
     * Moves the old container out and newAd in over 700 ms, each by one full width or height of
     * itself. showWithTransition calls this only with the four slide codes, which are the only
     * ones that set both animations. The end handler on the in-animation retires the old
     * container; both animations last 700 ms, so it goes as its own slide finishes.
     */
    private void slideIn(final AdContainer newAd, int transition) {
        TranslateAnimation outAnimation = null;
        TranslateAnimation inAnimation = null;

        switch (transition) {
            // From left: the old view moves from 0 to +1 of its width, sliding off to the right,
            // while the new one starts one width to the left and ends at 0.
            case TRANSITION_TYPE_SLIDE_FROM_LEFT:
                outAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                                                      Animation.RELATIVE_TO_SELF, 1.0f,
                                                      Animation.RELATIVE_TO_SELF, 0.0f,
                                                      Animation.RELATIVE_TO_SELF, 0.0f);
                inAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f,
                                                     Animation.RELATIVE_TO_SELF, 0.0f,
                                                     Animation.RELATIVE_TO_SELF, 0.0f,
                                                     Animation.RELATIVE_TO_SELF, 0.0f);
                break;
            // Mirror of the left case: the old view exits to the left and the new one enters from
            // the right.
            case TRANSITION_TYPE_SLIDE_FROM_RIGHT:
                outAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                                                      Animation.RELATIVE_TO_SELF, -1.0f,
                                                      Animation.RELATIVE_TO_SELF, 0.0f,
                                                      Animation.RELATIVE_TO_SELF, 0.0f);
                inAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f,
                                                     Animation.RELATIVE_TO_SELF, 0.0f,
                                                     Animation.RELATIVE_TO_SELF, 0.0f,
                                                     Animation.RELATIVE_TO_SELF, 0.0f);
                break;
            // The old view moves down by its own height while the new one comes down from one
            // height above.
            case TRANSITION_TYPE_SLIDE_FROM_TOP:
                outAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                                                      Animation.RELATIVE_TO_SELF, 0.0f,
                                                      Animation.RELATIVE_TO_SELF, 0.0f,
                                                      Animation.RELATIVE_TO_SELF, 1.0f);
                inAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                                                     Animation.RELATIVE_TO_SELF, 0.0f,
                                                     Animation.RELATIVE_TO_SELF, -1.0f,
                                                     Animation.RELATIVE_TO_SELF, 0.0f);
                break;
            // The old view moves up by its own height while the new one rises from one height
            // below.
            case TRANSITION_TYPE_SLIDE_FROM_BOTTOM:
                outAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                                                      Animation.RELATIVE_TO_SELF, 0.0f,
                                                      Animation.RELATIVE_TO_SELF, 0.0f,
                                                      Animation.RELATIVE_TO_SELF, -1.0f);
                inAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                                                     Animation.RELATIVE_TO_SELF, 0.0f,
                                                     Animation.RELATIVE_TO_SELF, 1.0f,
                                                     Animation.RELATIVE_TO_SELF, 0.0f);
                break;
        }

        outAnimation.setDuration(700);
        // Fill-after keeps the old view at its off-screen position until the end handler clears
        // its animation and removes it.
        outAnimation.setFillAfter(true);
        outAnimation.setInterpolator(new DecelerateInterpolator());

        inAnimation.setDuration(700);
        inAnimation.setFillAfter(true);
        inAnimation.setInterpolator(new DecelerateInterpolator());
        // Clears the animation before removeView and recycles the old icon. It then makes newAd
        // current and clears transitioning, which lets initOffers run again.
        inAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                currentAdView.clearAnimation();
                removeView(currentAdView);
                if (currentAdView.getOffer() != null) {
                    currentAdView.getOffer().recycleIcon();
                }
                currentAdView = newAd;
                transitioning = false;
            }
            public void onAnimationRepeat(Animation animation) { }
            public void onAnimationStart(Animation animation) { }
        });

        currentAdView.startAnimation(outAnimation);
        newAd.startAnimation(inAnimation);
    }

    /**
     * Runs on the worker thread started by initOffers. It picks one offer, builds a new
     * currentOffer from it and loads both icons. It then waits for the view's handler and posts
     * placeAd. Each early exit clears fetching so later refreshes are not blocked.
     */
    private void loadOffers(final String offersBody) {
        try {
            /* Load from data we cached. */
            final List<Offer> offers = OfferLoader.parseOffers(offersBody);
            // The currency name becomes the description suffix; it is empty when there is no
            // config or the name is blank.
            final String offerRewardDescription = (WiOffer.getConfig() != null && !TextUtils
                    .isEmpty(WiOffer.getConfig().getCurrencyName())) ? WiOffer.getConfig().getCurrencyName() : "";

            // An empty list leaves the current ad in place and ends the fetch without posting
            // placeAd.
            if (offers.size() <= 0) {
                fetching = false;
                return;
            }

            // Math.random is in [0, 1), so the index is always below size. For example, with 3
            // offers, 0.7 gives 2.1, which truncates to index 2.
            Offer newOffer = offers.get((int) (Math.random() * offers.size()));
            // Re-draws until the id differs from the one on screen. With a single offer the loop
            // is skipped, so the same offer may be shown again.
            while (offers.size() > 1
                    && currentAdView != null
                    && newOffer.getId().equals(
                            currentAdView.getOffer().getId())) {
                newOffer = offers.get((int) (Math.random() * offers.size()));
            }

            // A fresh object holding only the fields copied below, with the icon cleared and the
            // URL empty; the parsed list is not reused.
            currentOffer = new Offer();

            currentOffer.setType(2);

            currentOffer.setName(newOffer.getName());
            currentOffer.setIcon(null);
            currentOffer.setIconUrl(newOffer.getIconUrl());
            currentOffer.setDownIconUrl(newOffer.getDownIconUrl());
            currentOffer.setProvider(newOffer.getProvider());
            currentOffer.setTitle(newOffer.getTitle());

            // The description joins two string-table entries, then the bonus, then the currency
            // name with no separator.
            currentOffer.setDescription(StringTable.get(16) + StringTable.get(15)
                    + newOffer.getBonus() + offerRewardDescription);

            currentOffer.setUrl("");
            currentOffer.setId(newOffer.getId());
            currentOffer.setPrice(newOffer.getPrice());
            currentOffer.setStatus(newOffer.getStatus());
            currentOffer.setBonus(newOffer.getBonus());
            currentOffer.setPackageName(newOffer.getPackageName());

            // One client variable serves both downloads; each finally block shuts down whichever
            // client it holds.
            DefaultHttpClient client = null;

            /* Offers without an icon URL skip straight to the down icon. */
            if (!TextUtils.isEmpty(currentOffer.getIconUrl())) {
                // The cache file name is the URL hashed twice; the write below uses the same
                // expression, so later reads find the file.
                final File offerImage = new File(Environment.getExternalStorageDirectory(),
                        ".wiyun/wioffer/" + FileNames.hash(FileNames.hash(currentOffer.getIconUrl())));

                final byte[] cachedBytes = OfferLoader.readFile(offerImage);

                if (cachedBytes != null) {
                    currentOffer.setIcon(OfferLoader.decodeBitmap(cachedBytes, 0, cachedBytes
                            .length));
                }

                /* If we still don't have the icon, then try to pull it down off the Internet. */
                try {
                    // Downloads only on a cache miss or when the cached bytes did not decode to a
                    // bitmap.
                    if (currentOffer.getIconBitmap() == null) {
                        client = OfferLoader.createHttpClient();
                        final HttpResponse response = client.execute(new HttpGet(OfferLoader
                                .buildUrl(currentOffer.getIconUrl())));

                        // Any status below 300 counts as success; a 404, for example, leaves the
                        // icon null and writes nothing to the cache.
                        if (response.getStatusLine().getStatusCode() < 300) {
                            final byte[] imageBytes = OfferLoader.readResponse(response);

                            currentOffer.setIcon(OfferLoader.decodeBitmap(imageBytes, 0, imageBytes
                                    .length));

                            // Only bytes that decoded to a bitmap are cached, so a bad download is
                            // not reused on the next refresh.
                            if (currentOffer.getIconBitmap() != null) {
                                // Updates the cache
                                OfferLoader.writeFile(new File(Environment.getExternalStorageDirectory(),
                                        ".wiyun/wioffer/"
                                                + FileNames.hash(FileNames
                                                        .hash(currentOffer.getIconUrl()))),
                                        imageBytes);
                            }
                        }
                    }
                } catch (SocketTimeoutException e) {
                    // Download failures are logged and loading continues, so the offer is shown
                    // without this icon.
                    Log.e("WiYun", "Exception getting a new icon from server.", e);
                } catch (Exception e) {
                    Log.e("WiYun", "Exception getting a new icon from server.", e);
                } finally {
                    if (client != null) {
                        client.getConnectionManager().shutdown();
                    }
                }
            }

            /* ... same for down icon */
            try {
                // Same cache-then-download steps as the main icon, keyed by the down-icon URL.
                if (!TextUtils.isEmpty(currentOffer.getDownIconUrl())) {
                    final File downIconFile = new File(Environment.getExternalStorageDirectory(),
                            ".wiyun/wioffer/"
                                    + FileNames.hash(FileNames.hash(currentOffer
                                            .getDownIconUrl())));

                    final byte[] cachedBytes = OfferLoader.readFile(downIconFile);

                    if (cachedBytes != null) {
                        currentOffer.setDownIcon(OfferLoader.decodeBitmap(cachedBytes, 0, cachedBytes.length));
                    }

                    try {
                        if (currentOffer.getDownIcon() == null) {
                            client = OfferLoader.createHttpClient();
                            final HttpResponse response = client.execute(new HttpGet(OfferLoader
                                    .buildUrl(currentOffer.getDownIconUrl())));

                            if (response.getStatusLine().getStatusCode() < 300) {
                                final byte[] imageBytes = OfferLoader.readResponse(response);

                                currentOffer.setDownIcon(OfferLoader.decodeBitmap(imageBytes, 0, imageBytes
                                        .length));

                                if (currentOffer.getDownIcon() != null) {
                                    OfferLoader.writeFile(new File(Environment.getExternalStorageDirectory(),
                                            ".wiyun/wioffer/"
                                                    + FileNames.hash(FileNames
                                                            .hash(currentOffer.getDownIconUrl()))),
                                            imageBytes);
                                }
                            }
                        }
                    } catch (SocketTimeoutException e) {
                        Log.e("WiYun", "Exception getting a new down icon from server.", e);
                    } catch (Exception e) {
                        Log.e("WiYun", "Exception getting a new down icon from server.", e);
                    } finally {
                        if (client != null) {
                            client.getConnectionManager().shutdown();
                        }
                    }
                }
            } catch (Exception e) {
                // This outer catch ends the fetch without placing an ad.
                Log.e("WiYun", "Unhandled exception getting a offer.", e);
                fetching = false;
                return;
            }

            // getHandler returns null while the view is not attached. This thread polls every 100
            // ms until a handler exists, then posts placeAd to the UI thread.
            new Thread() {
                public void run() {
                    try {
                        Handler handler = getHandler();
                        while (handler == null) {
                            Thread.sleep(100);
                            handler = getHandler();
                        }
                        handler.post(new Runnable() {
                            public void run() {
                                placeAd();
                            }
                        });
                    } catch (Exception e) {
                        Log.e("WiYun", "Unhandled exception requesting a fresh ad.", e);
                    }
                }
            }.start();
        } catch (Exception e) {
            // Covers parse failures and anything else thrown before the icon stages; the fetch
            // ends with no ad placed.
            Log.e("WiYun", "Unhandled exception getting a offer.", e);
            fetching = false;
        }
    }

    /**
     * Does nothing while a transition is running. Otherwise it sets transitioning, which the
     * chosen animation's end handler clears.
     */
    private void showWithTransition(final AdContainer newAd) {
        if (!transitioning) {
            transitioning = true;

            int localTransitionType = transitionType;
            if (localTransitionType == TRANSITION_TYPE_RANDOM) {
                // Whole seconds of uptime mod 7, plus 1, gives a code from 1 to 7. For example,
                // 12,345,678 ms gives 12345 s; 12345 % 7 is 4, so code 5, slide from bottom.
                localTransitionType = Math.abs((int)(SystemClock.uptimeMillis() / 1000)) % 7 + 1;
            }

            switch (localTransitionType) {
                case TRANSITION_TYPE_SLIDE_FROM_LEFT:
                case TRANSITION_TYPE_SLIDE_FROM_RIGHT:
                case TRANSITION_TYPE_SLIDE_FROM_BOTTOM:
                case TRANSITION_TYPE_SLIDE_FROM_TOP:
                    slideIn(newAd, localTransitionType);
                    break;
                case TRANSITION_TYPE_CROSSFADE:
                    crossfade(newAd);
                    break;
                // Codes 1 and 2, and any code without a case, flip.
                default:
                    flipOut(newAd, localTransitionType);
            }
        }
    }

    /**
     * First half of a flip. It rotates the whole banner from 0 to -90 degrees about its centre
     * over 700 ms, then posts AdSwapRunnable for the second half. The depth offset is 40% of the
     * height for a vertical flip and of the width otherwise; a 320-pixel-wide banner gets -128.
     */
    private void flipOut(AdContainer adView, int transition) {
        // newAd is hidden so only the old container shows while the banner turns away.
        adView.setVisibility(GONE);

        final float centerX = getWidth() / 2.0f;
        final float centerY = getHeight() / 2.0f;
        final float zOffset =
                -0.4f * (transition == TRANSITION_TYPE_FLIP_VERTICAL ? getHeight() : getWidth());

        Rotate3dAnimation rotation =
                new Rotate3dAnimation(0.0f, -90.0f, centerX, centerY, zOffset,
                                      true, transition != TRANSITION_TYPE_FLIP_VERTICAL);
        rotation.setDuration(700);
        rotation.setFillAfter(true);
        rotation.setInterpolator(new AccelerateInterpolator());

        rotation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                // Posted rather than run inline, so the second half starts after this animation
                // callback has returned.
                post(new AdSwapRunnable(adView, transition));
            }
            public void onAnimationRepeat(Animation animation) {
                // Do nothing.
            }
            public void onAnimationStart(Animation animation) {
                // Do nothing.
            }
        });

        startAnimation(rotation);
    }

    /**
     * Fades the old container from opaque to transparent while newAd fades in, both over 700 ms.
     * The end handler on the in-animation swaps them exactly as slideIn does.
     */
    private void crossfade(final AdContainer newAd) {
        AlphaAnimation outAnimation = new AlphaAnimation(1.0f, 0.0f);
        outAnimation.setDuration(700);
        outAnimation.setFillAfter(true);
        outAnimation.setInterpolator(new AccelerateInterpolator());

        AlphaAnimation inAnimation = new AlphaAnimation(0.0f, 1.0f);
        inAnimation.setDuration(700);
        inAnimation.setFillAfter(true);
        inAnimation.setInterpolator(new AccelerateInterpolator());
        inAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                currentAdView.clearAnimation();
                removeView(currentAdView);
                if (currentAdView.getOffer() != null) {
                    currentAdView.getOffer().recycleIcon();
                }
                currentAdView = newAd;
                transitioning = false;
            }
            public void onAnimationRepeat(Animation animation) { }
            public void onAnimationStart(Animation animation) { }
        });

        currentAdView.startAnimation(outAnimation);
        newAd.startAnimation(inAnimation);
    }

    /**
     * Turning on creates a timer only when the interval is positive and none exists yet; any other
     * call cancels it. A running timer keeps its old period when the interval changes. The timer
     * thread posts initOffers to the UI thread. For example, an interval of 60 gives a first
     * refresh after 60,000 ms and another every 60,000 ms.
     */
    protected void updateRefreshTimer(boolean on) {
        synchronized (this) {
            if (on && refreshInterval > 0) {
                if (refreshTimer == null) {
                    refreshTimer = new Timer();
                    refreshTimer.schedule(new TimerTask() {
                        public void run() {
                            post(new Runnable() {
                                public void run() {
                                    initOffers();
                                }
                            });
                        }
                    }, /* initial delay */refreshInterval * 1000, /* period */
                    refreshInterval * 1000);
                }
            } else {
                if (refreshTimer != null) {
                    refreshTimer.cancel();
                    refreshTimer = null;
                }
            }
        }
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getRefreshInterval() {
        return refreshInterval;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getTransitionType() {
        return transitionType;
    }

    @Override
    public int getVisibility() {
        // Reports GONE while no ad has been placed if goneIfFail is set; otherwise it reports the
        // real visibility.
        return !hasAd() ? goneIfFail ? GONE : super.getVisibility() : super.getVisibility();
    }

    public boolean hasAd() {
        return currentAdView != null;
    }

    public void initAdView(Context context, String appKey, String secretKey) {
        OfferListeners.getInstance().addListener(offerListener);
        WiOffer.init(context, appKey, secretKey);

        initOffers();
    }

    /**
     * Starts each refresh and is called from the constructors, attach and the timer. It returns at
     * once without a config, and does nothing while a fetch or transition is in progress. On
     * success it leaves fetching set and hands off to loadOffers. Every other path clears it
     * before returning.
     */
    public synchronized void initOffers() {
        if (WiOffer.getConfig() == null) {
            return;
        }

        if (!fetching && !transitioning) {
            // Cleared first so that placeAd, posted at the end of this fetch, can only see the
            // offer this fetch builds.
            currentOffer = null;
            fetching = true;

            try {
                /* Load all offers we got before. */
                if (WiOffer.offersFile.exists()) {
                    final byte[] offersBytes = OfferLoader.readFile(WiOffer.offersFile);

                    if (offersBytes != null) {
                        final String offersBody = OfferLoader.bytesToString(offersBytes);

                        if (!TextUtils.isEmpty(offersBody)) {
                            final List<Offer> offers = OfferLoader.parseOffers(offersBody);
                            final int len = offers.size();
                            final String pkgName = WiOffer.getContext().getPackageName();

                            /*
                             * Filters out offers for this package, excluded
                             * offers and low-status offers whose package
                             * WiOffer already knows
                             */
                            for (int i = len - 1; i >= 0; --i) {
                                final Offer offer = offers.get(i);

                                if (pkgName.equals(offer.getPackageName())) {
                                    offers.remove(i);
                                } else if (OfferFilter.isExcluded(offer.getId())) {
                                    offers.remove(i);
                                } else if (offer.getStatus() <= 2
                                        && WiOffer.isInstalled(offer.getPackageName())) {
                                    offers.remove(i);
                                }
                            }

                            final String removedExpiredOffers = Offer.toJsonList(offers);

                            // Only a non-empty result is written back; otherwise the file keeps
                            // its previous contents.
                            if (removedExpiredOffers != null
                                    && !"".equals(removedExpiredOffers)) {
                                // Updates the cached offers
                                OfferLoader.writeText(WiOffer.offersFile, removedExpiredOffers);
                            }

                            this.cachedOffersBody = removedExpiredOffers;

                            // Parsing and icon downloads move to a worker thread; the early return
                            // skips the line below that clears fetching.
                            new Thread() {
                                public void run() {
                                    loadOffers(cachedOffersBody);
                                }
                            }.start();

                            // Returns with fetching still set; the worker thread or placeAd clears
                            // it.
                            return;
                        }
                    }
                } else {
                    OfferLog.debug("offers");
                }
            } catch (Exception e) {
                Log.e("WiYun", StringTable.get(9), e);
            }
            // Reached when the file is missing, unreadable or empty, or after an exception.
            fetching = false;
        }
    }

    public boolean isGoneIfFail() {
        return goneIfFail;
    }

    public boolean isHideDownIcon() {
        return hideDownIcon;
    }

    public boolean isHidePoints() {
        return hidePoints;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers the listener on every attach and starts the session and the refresh timer;
        // detaching undoes all three.
        OfferListeners.getInstance().addListener(offerListener);
        OfferSession.start(getContext(), null);
        updateRefreshTimer(true);
        initOffers();
    }

    /**
     * Empty: clicks on the banner itself trigger nothing here.
     */
    public void onClick(View v) {
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling the timer first stops further initOffers calls from being posted to a
        // detached view.
        updateRefreshTimer(false);
        OfferSession.stop();
        OfferListeners.getInstance().removeListener(offerListener);
        super.onDetachedFromWindow();
    }

    /** Ignores window focus changes. */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
    }

    @Override
    public void setBackgroundColor(int color) {
        // The color is recorded so placeAd gives later containers the same background; it is also
        // applied to the current container.
        super.setBackgroundColor(color);
        backgroundColor = color;
        if (currentAdView != null) {
            currentAdView.setBackgroundColor(color);
        }
        invalidate();
    }

    public void setGoneIfFail(boolean b) {
        this.goneIfFail = b;
    }

    public void setHideDownIcon(boolean b) {
        this.hideDownIcon = b;
    }

    public void setHidePoints(boolean b) {
        this.hidePoints = b;
    }

    /**
     * Negative values become 0, which stops refreshing. Values from 1 to 59 are kept but log a
     * warning; 30, for example, still refreshes every 30 seconds.
     */
    public void setRefreshInterval(int interval) {
        if (interval <= 0) {
            interval = 0;
        } else if (interval < 60) {
            OfferLog.warn("OfferBanner.setRefreshInterval(" + interval +
                    ") seconds must be >= 60");
        }
        this.refreshInterval = interval;

        if (interval == 0) {
            updateRefreshTimer(false);
        } else {
            updateRefreshTimer(true);
        }
    }

    /**
     * Stored so placeAd uses it for later containers; 0 makes them fall back to white.
     */
    public void setTextColor(int color) {
        textColor = color;
        if (currentAdView != null) {
            currentAdView.setTextColor(color);
        }
        invalidate();
    }

    public void setTransitionType(int transitionType) {
        this.transitionType = transitionType;
    }

    @Override
    public void setVisibility(int visibility) {
        // Compares with the real visibility rather than the override, which may report GONE while
        // no ad exists.
        int originalVisiblity = super.getVisibility();

        if (originalVisiblity != visibility) {
            synchronized (this) {
                int childCount = getChildCount();
                // Every child gets the new value, including an outgoing container mid-transition,
                // so hidden containers cannot stay visible inside.
                for (int childIx = 0; childIx < childCount; childIx++) {
                    View child = getChildAt(childIx);
                    child.setVisibility(visibility);
                }

                super.setVisibility(visibility);
            }
        }
    }

    /**
     * Second half of a flip, posted by flipOut's end handler. It hides the old container and shows
     * adView. It then rotates the banner from 90 back to 0 degrees about its centre over 700 ms.
     * When that ends it removes the old container, recycles its icon, makes adView current and
     * clears transitioning.
     */
    private final class AdSwapRunnable implements Runnable {
        private AdContainer adView;
        private int transitionType;

        public AdSwapRunnable(AdContainer adView, int transitionType) {
            this.adView = adView;
            this.transitionType = transitionType;
        }

        public void run() {
            currentAdView.setVisibility(GONE);
            adView.setVisibility(VISIBLE);

            final float centerX = getWidth() / 2.0f;
            final float centerY = getHeight() / 2.0f;
            // The same depth offset as flipOut, so both halves turn about the same point.
            final float zOffset = -0.4f *
                    (transitionType == TRANSITION_TYPE_FLIP_VERTICAL ? getHeight() : getWidth());

            Rotate3dAnimation rotation =
                    new Rotate3dAnimation(90.0f, 0.0f, centerX, centerY, zOffset,
                                          false, transitionType != TRANSITION_TYPE_FLIP_VERTICAL);
            rotation.setDuration(700);
            rotation.setFillAfter(true);
            rotation.setInterpolator(new DecelerateInterpolator());

            rotation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationEnd(Animation animation) {
                    currentAdView.clearAnimation();
                    removeView(currentAdView);
                    if (currentAdView.getOffer() != null) {
                        currentAdView.getOffer().recycleIcon();
                    }
                    currentAdView = adView;
                    transitioning = false;
                }
                public void onAnimationRepeat(Animation animation) {
                    // Do nothing.
                }
                public void onAnimationStart(Animation animation) {
                    // Do nothing.
                }
            });

            startAnimation(rotation);
        }
    }
}
