/*
 * Drives the in-app purchase flow end to end under Robolectric, with a local PurchaseServer
 * answering the engine's purchase URLs. Each test launches the activity through start, begins a
 * purchase on the GL thread through pay, then acts as the server and the user: the page's
 * JavaScript bridge, dialog buttons and the back key. It then checks three things: the server's
 * request log, the engine calls GameHost records after a logMark, and the order count at the head
 * of kzpurchasehistory.dat. Every UI step is followed by idling until the expected dialog or
 * WebView appears or goes. The server and other fields are stopped after each test, and controller
 * holds whichever activity start last launched.
 */
package com.telnolor.android.m5jp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;
import com.zennobex.android.jgxcore.JNIApp;
import com.zennobex.android.jgxcore.JSONHttpRequest;
import com.zennobex.android.jgxcore.JSONHttpRequestListener;
import com.zennobex.android.jgxcore.JSONHttpRequestStub;
import com.zennobex.android.purchaseserver.PurchaseServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** In-app purchase through the payment server (its stand-in here), as the engine drives it. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * Prefix of the logged engine callback that ends a purchase; tests append three numbers and
     * ORDER to match the whole call exactly, e.g. "1, 1, 1" after a paid order.
     */
    private static final String DONE = "KZPurchase.nativeOnPurchaseDone(";
    /**
     * The order fields pay() submits, as the engine logs them; the amount passed as "6" must
     * appear as "6.00" for a match.
     */
    private static final String ORDER = ", g1, a1, s1, acc1, r1, 6.00, memo, cb, ch1, ud)";
    /**
     * Text of the progress dialog shown while the order id is requested; tests wait for it both to
     * appear and to vanish.
     */
    private static final String CONNECTING = "正在连接，请稍候...";
    private PurchaseServer server;
    private PurchaseServer other;
    private ActivityController<MainActivity> controller;

    /**
     * Stops both servers even when a test fails; only the restart test sets other, so nulls are
     * skipped.
     */
    @After
    public void stopServers() {
        for (PurchaseServer s : new PurchaseServer[] {server, other}) {
            if (s != null) {
                s.stop();
            }
        }
    }

    @Test
    public void paidOrderIsHandedToTheEngineAndConfirmed() throws Exception {
        // Port 0 lets the system pick a free port; start hands the resulting URLs to the engine
        // through properties().
        server = new PurchaseServer(0);
        JNIApp app = start(server, null);
        pay(app, 20, 5);
        // Order id request number 1 has reached the server and the connecting dialog is gone, so
        // the pay page is up.
        GameHost.idleUntil(() -> server.requests().contains("/pay/getPayid 1") && !showing(CONNECTING));
        // getShownDialogs also keeps dismissed dialogs, so this proves the progress dialog was
        // shown earlier.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog
                && GameHost.showsText(d.getWindow().getDecorView(), CONNECTING)));
        assertNotNull(webView(app));

        // Only engine calls logged after this mark count, so calls from earlier steps cannot
        // satisfy the wait.
        long mark = GameHost.logMark();
        // The server must know the order is paid before the page reports success.
        server.markPaid("1");
        page(app, "onSuccess");
        assertNull(webView(app));
        // The callback is only observed while engine frames run, so awaitFrames steps frames
        // rather than just idling.
        awaitFrames(app, mark, DONE + "1, 1, 1" + ORDER);

        // Confirming order 1 must send a payComplete request for it.
        GameHost.onGL(app, () -> app.KZFinishPurchase("1"));
        GameHost.idleUntil(() -> server.requests().contains("/pay/payComplete 1"));
        idleFor(500); // its answer drops the order
        // The file is read only after the purchase is stopped and the activity destroyed; 0 means
        // the confirmed order is no longer stored.
        GameHost.onGL(app, () -> app.KZStopPurchase());
        controller.pause().stop().destroy();
        assertEquals(0, storedOrders(app));
    }

    @Test
    public void networkErrorAsksToRetryAndBackClosesThePage() throws Exception {
        server = new PurchaseServer(0);
        JNIApp app = start(server, null);
        // With the server failing, the first order id request errors and raises the retry alert.
        server.setFailing(true);
        pay(app, 20, 5);
        // The server is made to work inside button's hook, after the alert shows and before retry
        // is clicked, so the retry succeeds.
        button("网络错误，请重试", AlertDialog.BUTTON_POSITIVE, () -> server.setFailing(false));
        GameHost.idleUntil(() -> server.requests().contains("/pay/getPayid 1") && !showing(CONNECTING));

        // Back on the page leaves it (the activity also asks about leaving: declined here).
        long mark = GameHost.logMark();
        // A full back press, down then up, sent to the activity rather than to the page.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            controller.get().dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
        }
        // The page is checked only after the activity's own prompt has been answered.
        button("本当にログアウトしますか？", AlertDialog.BUTTON_POSITIVE, null);
        assertNull(webView(app));
        // Leaving by back reports the order with "-1, -1, 1".
        awaitFrames(app, mark, DONE + "-1, -1, 1" + ORDER);

        // Cancel on a network error: no order is kept.
        server.setFailing(true);
        // Second purchase, again against a failing server, this time cancelled from the error
        // alert.
        pay(app, 20, 5);
        button("网络错误，请重试", AlertDialog.BUTTON_NEGATIVE, null);
        assertNull(webView(app));
        controller.pause().stop().destroy();
        // The count stays at 1 because the cancelled second order added nothing to the file.
        assertEquals(1, storedOrders(app));
    }

    @Test
    public void backWhileConnectingAsksBeforeCancelling() throws Exception {
        server = new PurchaseServer(0);
        // A bound socket that never accepts, so the order request hangs and the connecting dialog
        // stays up.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            // Only the order URL goes to the silent socket; the other URLs still point at the
            // server.
            JNIApp app = start(server, "http://127.0.0.1:" + silent.getLocalPort() + "/pay/getPayid");
            pay(app, 20, 5);
            GameHost.idleUntil(() -> showing(CONNECTING));
            // Back on the progress dialog first asks for confirmation: the negative button keeps
            // waiting, the positive button cancels.
            back(dialog(CONNECTING));
            button("您确定要取消购买吗？", AlertDialog.BUTTON_NEGATIVE, null);
            assertTrue(showing(CONNECTING));
            back(dialog(CONNECTING));
            button("您确定要取消购买吗？", AlertDialog.BUTTON_POSITIVE, null);
            assertNull(webView(app));
            assertFalse(showing(CONNECTING));
        }
        // The order request went to the silent socket and cancelling sent nothing else, so the
        // server saw no request.
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void storedOrderIsPolledWithItsTryCountAndAfterARestart() throws Exception {
        server = new PurchaseServer(0);
        JNIApp app = start(server, null);
        // Interval 1 and 2 tries: the checks below expect two polls more than a second apart and
        // no third.
        pay(app, 1, 2);
        GameHost.idleUntil(() -> server.requests().contains("/pay/getPayid 1") && !showing(CONNECTING));
        server.setFailing(true);
        // The server fails before the page closes, so every status query fails and the order stays
        // stored.
        page(app, "closePage");
        // the status is asked once on closing; after its (failed) answer, at each of the two tries
        GameHost.idleUntil(() -> server.requests().size() == 2);
        // Lets the failed answer to the closing query arrive before the timing starts.
        idleFor(500);
        long start = System.currentTimeMillis();
        // Polls happen only as frames run, so frames are stepped; requests 3 and 4 are the two
        // tries.
        framesUntil(app, () -> server.requests().size() == 4);
        assertTrue(System.currentTimeMillis() - start > 1000);
        // Runs frames until 2.7 s have passed; a third try would make a fifth request.
        framesUntil(app, () -> System.currentTimeMillis() - start > 2700);
        assertEquals(4, server.requests().size());
        assertEquals("/pay/queryOrdersStatus 1", server.requests().get(3));
        controller.pause().stop().destroy();

        // After a restart the stored order is polled again; a server that never issued it finishes it
        // without a word to the engine.
        other = new PurchaseServer(0);
        long mark = GameHost.logMark();
        // The fresh server has never issued order 1, and it gets the same properties.
        JNIApp again = start(other, null);
        // Starting without paying makes the order stored in the file get polled first, at index 0,
        // and then finished with payComplete.
        GameHost.onGL(again, () -> again.KZStartPurchase(1, 2));
        framesUntil(again, () -> other.requests().contains("/pay/payComplete 1"));
        assertEquals("/pay/queryOrdersStatus 1", other.requests().get(0));
        assertFalse(GameHost.engineCalls(mark).stream().anyMatch(c -> c.startsWith(DONE)));
    }

    @Test
    public void jsonRequestsOnSeveralThreadsRunAtOnce() throws Exception {
        // Each handler counts down, then waits up to 5 s for the other, so neither answers before
        // both requests have arrived or the wait runs out.
        CountDownLatch both = new CountDownLatch(2);
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One thread per exchange lets both handlers block at once; the default executor runs
        // every exchange on the server's own thread.
        web.setExecutor(r -> new Thread(r).start());
        web.createContext("/", ex -> {
            both.countDown();
            try {
                both.await(5, TimeUnit.SECONDS); // answers when both requests are in
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // Length 2 matches the "{}" body exactly.
            ex.sendResponseHeaders(200, 2);
            ex.getResponseBody().write("{}".getBytes());
            ex.close();
        });
        web.start();
        // Listener callbacks may come from request threads, so a copy-on-write list keeps the adds
        // and reads consistent.
        List<String> heard = new CopyOnWriteArrayList<>();
        JSONHttpRequestListener listener = new JSONHttpRequestListener() {
            public void OnJSONRequestDone(JSONHttpRequestStub request) {
                heard.add("done");
            }

            public void OnJSONRequestError(JSONHttpRequestStub request, int error) {
                heard.add("error " + error);
            }

            public void OnJSONRequestCancel(JSONHttpRequestStub request) {
            }
        };
        JSONHttpRequest json = new JSONHttpRequest(RuntimeEnvironment.getApplication(), 2);
        for (int i = 0; i < 2; ++i) {
            json.request("http://127.0.0.1:" + web.getAddress().getPort() + "/", null, listener, null);
        }
        // Waits for both outcomes; an error would be recorded as "error N" and fail the final
        // check.
        GameHost.idleUntil(() -> heard.size() == 2);
        json.close();
        web.stop(0);
        assertEquals(Arrays.asList("done", "done"), heard);
    }

    /** Launches the game on the server's URLs (order URL optionally elsewhere) and waits for the engine. */
    private JNIApp start(PurchaseServer s, String orderUrl) throws Exception {
        // Each call replaces controller, so after a restart it points at the new activity.
        controller = GameHost.launch();
        JNIApp app = JNIApp.sharedInstance();
        // Properties are set before the surface is reported ready, ahead of the engine init call
        // awaited below.
        s.properties().forEach(app::setProperty);
        if (orderUrl != null) {
            app.setProperty("KZPURCHASE_REQUESTORDER_URL", orderUrl);
        }
        long mark = GameHost.logMark();
        GameHost.surfaceReady(app, 480, 800);
        // Engine init must report the 480 by 800 surface before the test may queue purchase calls.
        GameHost.awaitCall(mark, "JNIApp.nativeInit(480, 800, 1)");
        return app;
    }

    /**
     * One GL task runs both calls, so the purchase is started before the payment; the arguments
     * match ORDER, except "pt1", which the logged call does not show.
     */
    private static void pay(JNIApp app, int interval, int tries) {
        GameHost.onGL(app, () -> {
            app.KZStartPurchase(interval, tries);
            app.KZPayPurchase("g1", "a1", "s1", "acc1", "r1", "6", "memo", "cb", "ch1", "ud", "pt1");
        });
    }

    private static void awaitFrames(JNIApp app, long mark, String call) {
        // engineCalls can throw a checked exception, which BooleanSupplier cannot, so it is
        // rethrown as an AssertionError.
        framesUntil(app, () -> {
            try {
                return GameHost.engineCalls(mark).contains(call);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Frames, as the engine's loop runs them, until the condition holds. */
    private static void framesUntil(JNIApp app, BooleanSupplier condition) {
        // Each poll runs one frame, then tests the condition.
        GameHost.idleUntil(() -> {
            GameHost.frames(app, 1);
            return condition.getAsBoolean();
        });
    }

    /** The pay page's JavaScript calling purchase.method(), as WebView allows: marked methods only. */
    private static void page(JNIApp app, String method) throws Exception {
        // The bridge object registered on the WebView under "purchase"; reflection calls what page
        // script could call.
        Object bridge = shadowOf(webView(app)).getJavascriptInterface("purchase");
        Method m = bridge.getClass().getMethod(method);
        // WebView exposes only methods annotated @JavascriptInterface to script, so an unannotated
        // method fails here.
        assertNotNull(m.getAnnotation(JavascriptInterface.class));
        m.setAccessible(true);
        m.invoke(bridge);
        // Each method called through this helper is expected to close the page.
        GameHost.idleUntil(() -> webView(app) == null);
    }

    /**
     * Waits through idleUntil, not a sleep, so work processed there keeps running during the
     * delay.
     */
    private static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        GameHost.idleUntil(() -> System.currentTimeMillis() > end);
    }

    private static WebView webView(JNIApp app) {
        // Only direct children of mMainLayout are searched; null means the pay page is closed.
        for (int i = 0; i < app.mMainLayout.getChildCount(); ++i) {
            if (app.mMainLayout.getChildAt(i) instanceof WebView) {
                return (WebView) app.mMainLayout.getChildAt(i);
            }
        }
        return null;
    }

    private static Dialog dialog(String text) {
        // Dismissed dialogs stay in getShownDialogs, so isShowing filters to those on screen; the
        // first match wins.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && GameHost.showsText(d.getWindow().getDecorView(), text)) {
                return d;
            }
        }
        return null;
    }

    private static boolean showing(String text) {
        return dialog(text) != null;
    }

    /** Waits for the alert with this message and clicks one of its buttons, after the work if any. */
    private static void button(String text, int which, Runnable before) {
        // The hook runs only once the alert is up, just before the click.
        GameHost.idleUntil(() -> showing(text));
        if (before != null) {
            before.run();
        }
        ((AlertDialog) dialog(text)).getButton(which).performClick();
        GameHost.idleUntil(() -> !showing(text));
    }

    private static void back(Dialog dialog) {
        // Down then up to the dialog itself, then waits for it to hide, e.g. to give way to the
        // cancel confirmation.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            dialog.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
        }
        GameHost.idleUntil(() -> !dialog.isShowing());
    }

    private static int storedOrders(JNIApp app) throws Exception {
        // The first big-endian int of the history file is taken as the number of stored orders; a
        // missing file fails the test with an IOException.
        File file = new File(app.mMainActivity.getFilesDir(), "kzpurchasehistory.dat");
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            return in.readInt();
        }
    }
}
