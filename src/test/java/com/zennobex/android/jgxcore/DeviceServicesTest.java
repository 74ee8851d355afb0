/*
 * Calls JNIApp's device services the way the engine does and checks what Robolectric's shadows
 * record: locale, battery level from broadcasts, network type, DES decryption, opening a URL and
 * sending an SMS. The second test covers odd input: a scale of 0, broadcasts while paused, wifi
 * turned off, and a wrong or short key. The last test checks that the ad calls log no engine
 * calls. Encrypted data comes from encrypt, which uses the same KEY and IV that decryptFile is
 * given.
 */
package com.zennobex.android.jgxcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.SmsManager;

import com.telnolor.android.m5jp.GameHost;
import com.telnolor.android.m5jp.MainActivity;

import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSmsManager;

/** The device services the engine asks for, and the ad calls, which do nothing. */
@RunWith(RobolectricTestRunner.class)
public class DeviceServicesTest {
    /**
     * DES takes an 8-byte key and an 8-byte IV, so both strings are exactly 8 bytes.
     */
    private static final byte[] KEY = "k3y-8byt".getBytes();
    private static final byte[] IV = "iv-8byte".getBytes();

    @Test
    public void deviceServicesAnswerTheEngine() throws Exception {
        ActivityController<MainActivity> controller = GameHost.launch();
        MainActivity activity = controller.get();
        JNIApp app = JNIApp.sharedInstance();
        // Level 30 of scale 60 gives 30 / 60 = 0.5, checked below.
        sendBattery(activity, 30, 60);
        Locale locale = Locale.getDefault();
        // The default locale is changed for the call and restored in finally so it cannot leak
        // into later tests; the result is language_country.
        Locale.setDefault(Locale.JAPAN);
        try {
            assertEquals("ja_JP", GameHost.call(app, app::getLanguage));
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals(0.5f, GameHost.call(app, app::getBatteryLevel), 0);
        // 2 with the default connectivity, and 1 once wifi is disabled below.
        assertEquals(2, (int) GameHost.call(app, app::getNetworkType));
        byte[] data = encrypt("secret level data".getBytes());
        // The same DES/CBC/PKCS5 key and IV must give back the exact plaintext.
        assertArrayEquals("secret level data".getBytes(), GameHost.call(app, () -> app.decryptFile(data, KEY, IV)));

        GameHost.onGL(app, () -> {
            // A URL is opened with ACTION_VIEW; the SMS goes through the default SmsManager, whose
            // shadow records the last text.
            app.shellExec("https://example.com/news");
            app.sendSMS("5550100", "hello");
        });
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/news", view.getDataString());
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("5550100", sms.getDestinationAddress());
        assertEquals("hello", sms.getText());
    }

    @Test
    public void servicesKeepTheirRulesOnOddInput() throws Exception {
        ActivityController<MainActivity> controller = GameHost.launch();
        MainActivity activity = controller.get();
        JNIApp app = JNIApp.sharedInstance();
        GameHost.onGL(app, () -> app.shellExec("market://details?id=x"));
        // A market URL is started with FLAG_ACTIVITY_NEW_TASK as its only flag.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, shadowOf(activity).getNextStartedActivity().getFlags());

        sendBattery(activity, 45, 100);
        // A scale of 0 is ignored, so the level stays at 45 / 100 = 0.45.
        sendBattery(activity, 10, 0);
        assertEquals(0.45f, GameHost.call(app, app::getBatteryLevel), 0.0001);
        controller.pause();
        // While the activity is paused, a 90/100 broadcast leaves the value at 0.45.
        sendBattery(activity, 90, 100);
        assertEquals(0.45f, GameHost.call(app, app::getBatteryLevel), 0.0001);

        ((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        assertEquals(1, (int) GameHost.call(app, app::getNetworkType));

        byte[] data = encrypt("secret level data".getBytes());
        // A wrong 8-byte key and a 5-byte key both yield null instead of throwing.
        assertNull(GameHost.call(app, () -> app.decryptFile(data, "wrongkey".getBytes(), IV)));
        assertNull(GameHost.call(app, () -> app.decryptFile(data, "short".getBytes(), IV)));
    }

    @Test
    public void adCallsAreQueuedAndIgnored() throws Exception {
        GameHost.launch();
        JNIApp app = JNIApp.sharedInstance();
        long mark = GameHost.logMark();
        GameHost.onGL(app, () -> {
            app.initAd();
            app.setAdType(1);
            app.showAd(1);
            app.hideAd();
            app.freeAd();
        });
        // Runs any UI work the ad calls posted, so the empty list also covers work done later on
        // the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), GameHost.engineCalls(mark));
    }

    private static void sendBattery(MainActivity activity, int level, int scale) {
        activity.getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", level).putExtra("scale", scale));
        // The broadcast is delivered on the main looper, so it is idled before the level is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] encrypt(byte[] plain) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "DES"), new IvParameterSpec(IV));
        return cipher.doFinal(plain);
    }
}
