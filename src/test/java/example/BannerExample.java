/*
 * Builds a bare activity and seeds the offer cache file with one offer. It then places an
 * OfferBanner in a layout and waits until the banner reports an ad, then prints the offer's name
 * and points text.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wiyun.offer.OfferBanner;
import com.wiyun.offer.OfferLoader;
import com.wiyun.offer.WiOffer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * An app's screen with an offer banner in it, as the README shows.
 * Run it with: mvn -B -q test -Dtest=BannerExample
 */
@RunWith(RobolectricTestRunner.class)
public class BannerExample {

    @Test
    public void run() throws Exception {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // the offers that an earlier visit cached
        WiOffer.init(activity, "APP_KEY", "SECRET_KEY");
        OfferLoader.writeText(WiOffer.offersFile, "[{uuid:\"f1\", name:\"Flower Farm\","
                + " type:\"download\", complete_event:\"install\", url:\"http://example.com/f1\","
                + " bonus:80, package_name:\"com.example.flowers\"}]");

        final LinearLayout screen = new LinearLayout(activity);
        final OfferBanner banner = new OfferBanner(activity, "APP_KEY", "SECRET_KEY");
        banner.setTextColor(Color.WHITE);
        banner.setBackgroundColor(Color.DKGRAY);
        screen.addView(banner);
        activity.setContentView(screen);

        // This tries at most 50 times, about 5 seconds in all. The real sleep gives work on other
        // threads time to finish. The looper is advanced 100 ms each time so that posted callbacks
        // run.
        for (int i = 0; i < 50 && !banner.hasAd(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // With no ad the example only prints and returns, so the test passes either way.
        if (!banner.hasAd()) {
            System.out.println("banner shows no offer");
            return;
        }
        // This path assumes the banner's first child is a LinearLayout whose second child holds
        // two TextViews, name first and then points; any other layout throws here.
        final LinearLayout texts = (LinearLayout) ((LinearLayout) banner.getChildAt(0)).getChildAt(1);
        System.out.println("banner shows: " + ((TextView) texts.getChildAt(0)).getText()
                + ", points " + ((TextView) texts.getChildAt(1)).getText());
    }
}
