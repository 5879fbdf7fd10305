/*
 * Adapts the billing library's callbacks to IAPHandler: each result code travels as arg1 of a
 * message whose what tells init from order, so handling happens on the handler's main thread
 * whichever thread calls back.
 */
package com.aspire.demo;

import android.content.Context;

import mm.vending.PurchaseListener;

/**
 * Hands each answer of the billing library to the handler as a message, its code in arg1.
 */
public class IAPListener implements PurchaseListener {
    private final IAPHandler handler;

    public IAPListener(Context context, IAPHandler handler) {
        this.handler = handler;
    }

    public void onInitFinished(int code) {
        handler.obtainMessage(IAPHandler.INIT_FINISH, code, 0).sendToTarget();
    }

    public void onOrderFinished(int code) {
        handler.obtainMessage(IAPHandler.ORDER_FINISH, code, 0).sendToTarget();
    }
}
