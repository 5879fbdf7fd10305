/*
 * Keeps the offer module's process-wide state in statics. init stores the application context, a
 * Config holding the keys, and the cache file's location. The getters and isInstalled read these
 * afterwards, so init must run first.
 */
package com.wiyun.offer;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;

/**
 * The offer module's state: the app's context, its configuration and the offers cache.
 */
public class WiOffer {
    /** The cached offers, in the app's private files folder; set by init. */
    public static File offersFile;

    private static Context context;
    private static Config config;

    public static void init(Context context, String appKey, String secretKey) {
        // The application context outlives the caller's activity, so holding it doesn't keep an
        // activity alive.
        WiOffer.context = context.getApplicationContext();
        WiOffer.config = new Config(appKey, secretKey);
        offersFile = new File(WiOffer.context.getFilesDir(), "wioffer_offers");
    }

    /** Null until init has run. */
    public static Config getConfig() {
        return config;
    }

    public static Context getContext() {
        return context;
    }

    public static boolean isInstalled(String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that isn't installed,
            // which becomes false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static class Config {
        private final String appKey;
        private final String secretKey;
        /** The name of the reward currency; nothing sets one yet. */
        private String currencyName;

        Config(String appKey, String secretKey) {
            this.appKey = appKey;
            this.secretKey = secretKey;
        }

        public String getCurrencyName() {
            return currencyName;
        }
    }
}
