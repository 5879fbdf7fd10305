/*
 * Moves billing results onto the main thread. IAPListener posts each one here, and init results
 * are only logged. An order result closes the activity's progress dialog and sends
 * PetKing5.noticeHandler message 3 if the order was paid, 4 otherwise.
 */
package com.aspire.demo;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cwa.stuido.mm.PetKing5;
import mm.vending.Purchase;

/**
 * Takes the billing answers on the main thread and hands an order's result to the game.
 */
public class IAPHandler extends Handler {
    public static final int INIT_FINISH = 10000;
    public static final int ORDER_FINISH = 10001;

    private final Activity activity;

    public IAPHandler(Activity activity) {
        // The main looper makes handleMessage run on the UI thread, where the dialog may be
        // touched.
        super(activity.getMainLooper());
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case INIT_FINISH:
                Log.i("IAPHandler", "billing init finished: " + msg.arg1);
                break;
            case ORDER_FINISH:
                ((PetKing5) activity).getProgressDialog().dismiss();
                PetKing5.noticeHandler.sendEmptyMessage(msg.arg1 == Purchase.ORDER_PAID ? 3 : 4);
                break;
        }
    }
}
