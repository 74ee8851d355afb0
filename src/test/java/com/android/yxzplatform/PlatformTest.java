/*
 * Drives KZPlatform from a launched MainActivity, making each engine call on the GL thread. It
 * checks the result by watching the engine log from a mark taken before the action. The tests
 * cover sign-in, refused sign-in, payment results, push messages and the back-key dialog. SDK
 * switches such as refused sign-in or paid orders are set after launch, which resets the SDK.
 */
package com.android.yxzplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.KeyEvent;

import com.google.firebase.messaging.RemoteMessage;
import com.quickgame.android.sdk.QuickGameManager;
import com.telnolor.android.m5jp.GameHost;
import com.telnolor.android.m5jp.MainActivity;
import com.zennobex.android.jgxcore.JNIApp;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The platform bridge the engine signs in, pays and hears pushes through. */
@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
    /**
     * The log line the engine gets after a successful sign-in.
     */
    private static final String LOGIN_OK = "KZPlatform.nativeOnLoginFinish(1)";

    private MainActivity activity;

    /**
     * The cast works because the launched MainActivity is a KZActivity, which holds the platform
     * object.
     */
    private KZPlatform launch() throws Exception {
        activity = GameHost.launch().get();
        return ((KZActivity) activity).mYXZPlatform;
    }

    /**
     * Pays through the GL thread, as the engine would, with one fixed order of eight arguments.
     */
    private static void pay(KZPlatform platform) {
        GameHost.onGL(JNIApp.sharedInstance(), () -> platform.payPurchase(
                "gem1", "Gems", "100 gems", "1", "1.5", "Gems", "o1", "x"));
    }

    @Test
    public void engineSignsInPaysAndHearsPushes() throws Exception {
        KZPlatform platform = launch();
        assertFalse(platform.isLogin());
        // The mark is taken before login, so awaitCall only matches calls made after it.
        long mark = GameHost.logMark();
        GameHost.onGL(JNIApp.sharedInstance(), () -> platform.login("info"));
        GameHost.awaitCall(mark, LOGIN_OK);
        assertTrue(platform.isLogin());
        JSONObject token = new JSONObject(platform.getToken());
        // The token is a JSON object whose token and UID fields are both non-empty.
        assertFalse(token.getString("token").isEmpty());
        assertFalse(token.getString("UID").isEmpty());
        assertEquals("quickSDK", platform.getChannelCode());

        mark = GameHost.logMark();
        pay(platform);
        // With no switch set, a payment reports 0.
        GameHost.awaitCall(mark, "KZPlatform.nativeOnPayFinish(0)");

        // The empty message goes first, and the count below stays 1, so only the message with text
        // posts a notification.
        QuickGameManager.getInstance().deliverMessage(new RemoteMessage());
        QuickGameManager.getInstance().deliverMessage(new RemoteMessage("News", "Hello"));
        assertTrue(ShadowLog.getLogsForTag("MainActivity").stream()
                .anyMatch(log -> log.msg.equals("body:Hello")));
        List<Notification> posted = shadowOf((NotificationManager)
                activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Hello", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification must reopen the game, so its saved intent has to resolve to
        // MainActivity.
        Intent reopen = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        ResolveInfo target = activity.getPackageManager().resolveActivity(reopen, 0);
        assertEquals(MainActivity.class.getName(), target.activityInfo.name);
    }

    @Test
    public void refusedSignInClosesTheActivity() throws Exception {
        KZPlatform platform = launch();
        QuickGameManager.getInstance().setRefuseLogin(true);
        long mark = GameHost.logMark();
        GameHost.onGL(JNIApp.sharedInstance(), () -> platform.login("info"));
        // A refused sign-in finishes the activity instead of calling the engine.
        GameHost.idleUntil(activity::isFinishing);
        assertFalse(platform.isLogin());
        assertEquals("", platform.getToken());
        // One frame is drawn so that any engine callback queued for the GL thread has run before
        // the log is checked.
        GameHost.frames(JNIApp.sharedInstance(), 1);
        assertFalse(GameHost.engineCalls(mark).contains(LOGIN_OK));
    }

    @Test
    public void paidOrderReportsOne() throws Exception {
        KZPlatform platform = launch();
        QuickGameManager.getInstance().setPayPaid(true);
        long mark = GameHost.logMark();
        pay(platform);
        GameHost.awaitCall(mark, "KZPlatform.nativeOnPayFinish(1)");
        // A paid order reports 1 and never the default 0.
        assertFalse(GameHost.engineCalls(mark).contains("KZPlatform.nativeOnPayFinish(0)"));
    }

    @Test
    public void backAsksBeforeLeavingAndNoKeepsPlaying() throws Exception {
        launch();
        // Both the down and the up events are sent, as a real key press would send them.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The affirmative choice ends the process, so it is only looked at, never clicked.
        assertEquals("はい", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The buttons are swapped: the positive button carries the keep-playing label, which is
        // why it is the one clicked.
        assertEquals("いいえ", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GameHost.idleUntil(() -> !dialog.isShowing());
        // Closing the dialog through that button leaves the game running.
        assertFalse(activity.isFinishing());
    }
}
