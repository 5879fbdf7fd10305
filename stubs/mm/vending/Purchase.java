/*
 * Each order is logged under the tag Purchase, which tests read back, and then the listener is
 * answered within the same call.
 */
package mm.vending;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the in-app billing library, which is not rebuilt here. It answers init at once and
 * answers every order not paid; only a test's own call to answerPaid makes it answer paid.
 */
public class Purchase {
    public static final int INIT_OK = 0;
    public static final int ORDER_PAID = 1;
    public static final int ORDER_NOT_PAID = 2;

    private static boolean paid;

    private final String appId;

    public Purchase(Context context, String appId, String appKey, boolean debug) {
        this.appId = appId;
    }

    /** For tests only. */
    public static void answerPaid(boolean answer) {
        paid = answer;
    }

    public void init(PurchaseListener listener) {
        listener.onInitFinished(INIT_OK);
    }

    public void checkAndOrder(String payCode, int count, PurchaseListener listener) {
        Log.i("Purchase", "order " + payCode + " x" + count + " for " + appId);
        listener.onOrderFinished(paid ? ORDER_PAID : ORDER_NOT_PAID);
    }
}
