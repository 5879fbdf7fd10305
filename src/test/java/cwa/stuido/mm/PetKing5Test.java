/*
 * Robolectric tests start the PetKing5 activity, then drive it through its static handlers and its
 * buy method. They check the results in three places: the toasts shown, the order lines that the
 * Purchase stub logs, and the state byte held by SMSSender. Each test begins from a fresh launch
 * with that byte at -1. Each test ends by resetting the stub's static paid answer, so no test
 * depends on the order the tests run in.
 */
package cwa.stuido.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;

import java.util.List;
import java.util.stream.Collectors;

import main.GameRun;
import main.SMSSender;
import mm.vending.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(HostRunner.class)
public class PetKing5Test {
    /**
     * This is kept as a field so that resumeDropsOnlyAPendingOrder can pause and resume the same
     * activity.
     */
    private ActivityController<? extends android.app.Activity> controller;
    private PetKing5 game;

    @Before
    public void start() throws Exception {
        // This is set before launch so the activity starts with no order state; -1 is also the
        // value that a dropped pending order goes back to.
        SMSSender.getInstance().setSendSms((byte) -1);
        controller = Launch.start();
        game = (PetKing5) controller.get();
    }

    @After
    public void unpaid() {
        // The stub's paid flag is static, so a true value set by one test would otherwise answer
        // paid in every later test.
        Purchase.answerPaid(false);
    }

    private static void idle() {
        // Handler messages wait on the paused main looper; only this call runs them, so each
        // assertion must come after it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> orders() {
        // Each checkAndOrder call in the Purchase stub logs one line under this tag, so this list
        // is the order history of the current test, oldest first.
        return ShadowLog.getLogsForTag("Purchase").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void startsFullWindowWithBillingReady() {
        final Window window = game.getWindow();
        assertTrue(window.hasFeature(Window.FEATURE_NO_TITLE));
        assertTrue((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // Exactly one IAPHandler log line at launch shows that billing init ran once.
        assertEquals(1, ShadowLog.getLogsForTag("IAPHandler").size());
    }

    @Test
    public void noticesShowTheCoins() {
        GameRun.increseMoney = 300;
        PetKing5.noticeHandler.sendEmptyMessage(0);
        idle();
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("300"));

        GameRun.increseMoney = 50;
        PetKing5.noticeHandler.sendEmptyMessage(1);
        idle();
        // Going from 2 to 3 shows that message 1 adds exactly one toast.
        assertEquals(3, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("50"));
    }

    @Test
    public void orderEndsInTheBillingAnswer() {
        // Message 3 places an order with pay code ending 002; the stub answers not paid, and the
        // state becomes 4.
        PetKing5.sendHandler.sendEmptyMessage(3);
        idle();
        assertEquals(List.of("order 30000262246002 x1 for YOUR_MM_APP_ID"), orders());
        assertEquals(4, SMSSender.getInstance().getSendSms());

        // Only answers to later orders change; with paid answers on, message 0 leaves the state at
        // 3.
        Purchase.answerPaid(true);
        PetKing5.sendHandler.sendEmptyMessage(0);
        idle();
        assertEquals(3, SMSSender.getInstance().getSendSms());
    }

    @Test
    public void buyOrdersTheItemAsked() {
        // Argument 5 orders pay code ending 004, a different code from the one message 3 orders.
        game.yidongmmBuy(5);
        idle();
        assertEquals(List.of("order 30000262246004 x1 for YOUR_MM_APP_ID"), orders());
        assertEquals(4, SMSSender.getInstance().getSendSms());
    }

    @Test
    public void resumeDropsOnlyAPendingOrder() {
        // State 2 counts as pending and resume resets it to -1; state 3 in the next step is kept.
        SMSSender.getInstance().setSendSms((byte) 2);
        controller.pause().resume();
        assertEquals(-1, SMSSender.getInstance().getSendSms());

        SMSSender.getInstance().setSendSms((byte) 3);
        controller.pause().resume();
        assertEquals(3, SMSSender.getInstance().getSendSms());
    }
}
