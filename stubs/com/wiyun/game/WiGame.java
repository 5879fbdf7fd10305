/*
 * Each init call overwrites all six static fields with its arguments.
 */
package com.wiyun.game;

import android.content.Context;

/**
 * Stand-in for the game-services library, which is not rebuilt here: init keeps what it is given
 * and does nothing else.
 */
public class WiGame {
    private static Context context;
    private static String appKey;
    private static String secretKey;
    private static String version;
    private static boolean landscape;
    private static boolean debug;

    public static void init(Context context, String appKey, String secretKey, String version,
            boolean landscape, boolean debug) {
        WiGame.context = context;
        WiGame.appKey = appKey;
        WiGame.secretKey = secretKey;
        WiGame.version = version;
        WiGame.landscape = landscape;
        WiGame.debug = debug;
    }
}
