/*
 * Drives OfferBanner end to end under Robolectric. A local HTTP server serves a small PNG and
 * counts requests, and a cache of four offers is written. Each test shows a banner and waits for
 * its ad. The tests check which offer survives the filters, that the icon is downloaded once and
 * then cached, that every transition swaps the ad, how refreshes and detaching behave, and that no
 * ad is placed without cached offers.
 */
package com.wiyun.offer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.wiyun.offer.codec.FileNames;
import com.wiyun.offer.model.Offer;
import com.wiyun.offer.model.OfferFilter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfferBannerTest {
    /**
     * Counts requests for the icon, so tests can tell a download from a cache read.
     */
    private final AtomicInteger iconHits = new AtomicInteger();
    private HttpServer server;
    private String iconUrl;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4x4 black image is enough for BitmapFactory to decode into a real bitmap.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 lets the system choose a free port, which is read back into iconUrl below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/icon.png", exchange -> {
            iconHits.incrementAndGet();
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        iconUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/icon.png";

        activity = Robolectric.buildActivity(Activity.class).setup().get();
        final PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.installed";
        // Registering this package makes WiOffer.isInstalled report it as installed, so the banner
        // should drop its offer.
        shadowOf(activity.getPackageManager()).installPackage(installed);
        // Marks the id of one cached offer so the banner skips it.
        OfferFilter.exclude("excluded");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Builds one offer record with unquoted keys, which org.json accepts; every record shares the
     * local icon URL and a bonus of 50.
     */
    private String offer(String id, String pkg) {
        return "{uuid:\"" + id + "\", name:\"Offer " + id + "\", type:\"download\","
                + " complete_event:\"install\", url:\"http://example.com/" + id + "\", bonus:50,"
                + " package_name:\"" + pkg + "\", icon:\"" + iconUrl + "\"}";
    }

    /** The offers cache: own package, installed, excluded and one offer left to show. */
    private void writeCache() throws Exception {
        // init must run first, since it sets offersFile.
        WiOffer.init(activity, "app", "secret");
        OfferLoader.writeText(WiOffer.offersFile, "[" + offer("own", "cwa.stuido.mm") + ","
                + offer("installed", "com.example.installed") + ","
                + offer("excluded", "com.example.excluded") + ","
                + offer("other", "com.example.other") + "]");
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives the condition 10 seconds. Each round sleeps so background loads can progress, then
        // runs 100 ms of the paused main looper so posted work executes.
        final long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static List<TextView> texts(View view) {
        // Collects TextViews depth first, so in an AdContainer the name comes before the
        // description.
        final List<TextView> found = new ArrayList<TextView>();
        if (view instanceof TextView) {
            found.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }

    private OfferBanner showBanner() throws Exception {
        writeCache();
        final OfferBanner banner = new OfferBanner(activity, "app", "secret");
        banner.setTextColor(Color.YELLOW);
        banner.setBackgroundColor(Color.BLUE);
        activity.setContentView(banner);
        // waitFor returns once hasAd reports an ad placed by the background load.
        waitFor(banner::hasAd);
        return banner;
    }

    @Test
    public void showsTheOfferLeftWithItsDownloadedIcon() throws Exception {
        final OfferBanner banner = showBanner();

        final List<Offer> cached = OfferLoader.parseOffers(
                OfferLoader.bytesToString(OfferLoader.readFile(WiOffer.offersFile)));
        // The banner wrote back only the offer that passed its filters.
        assertEquals(1, cached.size());
        assertEquals("other", cached.get(0).getId());

        final AdContainer ad = (AdContainer) banner.getChildAt(0);
        final List<TextView> texts = texts(ad);
        assertEquals("Offer other", texts.get(0).getText().toString());
        // The description line shows the bonus of 50.
        assertEquals("50", texts.get(1).getText().toString());
        assertEquals(Color.YELLOW, texts.get(1).getCurrentTextColor());
        assertEquals(Color.BLUE, ((ColorDrawable) ad.getBackground()).getColor());
        assertNotNull(ad.getOffer().getIconBitmap());
        // A single request proves the icon was downloaded only once.
        assertEquals(1, iconHits.get());
        // The icon is stored under external storage, named by applying FileNames.hash to the URL
        // twice.
        assertTrue(new File(Environment.getExternalStorageDirectory(),
                ".wiyun/wioffer/" + FileNames.hash(FileNames.hash(iconUrl))).exists());

        // While an ad is shown, setGoneIfFail leaves the banner visible.
        banner.setGoneIfFail(true);
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.setVisibility(View.INVISIBLE);
        // The banner passes its visibility on to the ad it shows.
        assertEquals(View.INVISIBLE, ad.getVisibility());
    }

    @Test
    public void replacesTheAdByEachTransition() throws Exception {
        final OfferBanner banner = showBanner();
        // 1 and 2 flip, 3 slides, 7 crossfades, 0 picks one of them
        for (int transition : new int[] { 1, 2, 3, 7, 0 }) {
            final AdContainer old = (AdContainer) banner.getChildAt(0);
            banner.setTransitionType(transition);
            // initOffers reloads the cache and swaps in a fresh AdContainer using the chosen
            // transition.
            banner.initOffers();
            // Waiting for exactly one child that isn't old lets any outgoing animation finish
            // removing the previous ad.
            waitFor(() -> banner.getChildCount() == 1 && banner.getChildAt(0) != old);

            final AdContainer shown = (AdContainer) banner.getChildAt(0);
            // Each reload parses new Offer objects, so even the single offer left is a different
            // instance.
            assertNotSame(old.getOffer(), shown.getOffer());
            // The replaced offer's bitmap is released, while the new one carries its own.
            assertNull(old.getOffer().getIconBitmap());
            assertNotNull(shown.getOffer().getIconBitmap());
        }
        assertEquals("the icon comes from the cache after its download", 1, iconHits.get());

        final View last = banner.getChildAt(0);
        // A one-second refresh interval must swap the ad without any initOffers call; setting 0
        // then stops the timer.
        banner.setRefreshInterval(1);
        waitFor(() -> banner.getChildCount() == 1 && banner.getChildAt(0) != last);
        banner.setRefreshInterval(0);
    }

    @Test
    public void refreshesDuringALoadStartNoSecondLoad() throws Exception {
        final OfferBanner banner = showBanner();
        final View old = banner.getChildAt(0);
        // Three quick calls still end with a single new ad in place.
        banner.initOffers();
        banner.initOffers();
        banner.initOffers();
        waitFor(() -> banner.getChildCount() == 1 && banner.getChildAt(0) != old);
    }

    private static long timerThreads() {
        // java.util.Timer names its thread "Timer-" plus a number by default, so this counts the
        // running timers.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().startsWith("Timer-")).count();
    }

    @Test
    public void detachingStopsTheRefreshTimerUntilAttachedAgain() throws Exception {
        final OfferBanner banner = showBanner();
        final long timers = timerThreads();
        banner.setRefreshInterval(60);
        // A positive interval starts exactly one timer thread.
        assertEquals(timers + 1, timerThreads());

        banner.clearAnimation(); // its fade-in has ended, so removing it detaches it at once
        activity.setContentView(new FrameLayout(activity));
        // Detaching the banner must end its timer thread.
        waitFor(() -> timerThreads() == timers);
        activity.setContentView(banner);
        // Reattaching restarts the timer at once, without waiting for the looper.
        assertEquals(timers + 1, timerThreads());
        banner.setRefreshInterval(0);
    }

    @Test
    public void placesNoAdWithoutCachedOffers() throws Exception {
        final OfferBanner banner = new OfferBanner(activity, "app", "secret");
        activity.setContentView(banner);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertFalse(banner.hasAd());
        assertEquals(0, banner.getChildCount());
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.setGoneIfFail(true);
        // With no ad, setGoneIfFail hides the banner completely.
        assertEquals(View.GONE, banner.getVisibility());
    }
}
