/*
 * Launches MainActivity as Android would and checks what the launch builds. It verifies the
 * localized properties, the layout chain from the content view down to a HyperView, fullscreen and
 * sensor-portrait flags, and the engine's setJavaObject call. It then steps the controller through
 * pause, stop and destroy to see the battery receiver and AlarmReceiver's running flag follow the
 * lifecycle.
 */
package com.telnolor.android.m5jp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.zennobex.android.jgxcore.AlarmReceiver;
import com.zennobex.android.jgxcore.HyperView;
import com.zennobex.android.jgxcore.JNIApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The launch, as Android starts the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchShowsTheGameFrameAndHandsLifecycleToTheEngine() throws Exception {
        // The mark is taken before launch, so every engine call made during launch comes after it.
        long mark = GameHost.logMark();
        ActivityController<MainActivity> controller = GameHost.launch();
        MainActivity activity = controller.get();
        JNIApp app = JNIApp.sharedInstance();

        assertEquals("はい", app.getProperty("OK"));
        assertEquals("0.9", app.getProperty("FontSizeScale"));
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The content view holds mMainLayout, which holds mGameFrame, whose first child is the
        // HyperView.
        assertSame(app.mMainLayout, content.getChildAt(0));
        assertSame(app.mGameFrame, app.mMainLayout.getChildAt(0));
        assertTrue(app.mGameFrame.getChildAt(0) instanceof HyperView);
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // GameHost.launch applies the manifest's orientation, which Robolectric leaves unset, so
        // this checks the manifest's value.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        assertTrue(GameHost.engineCalls(mark).contains("KZPlatform.setJavaObject()"));
        assertTrue(AlarmReceiver.mAppRunning);
        // The battery receiver is registered by the time the activity is resumed.
        assertTrue(hasBatteryReceiver(activity));

        controller.pause();
        // Pausing alone removes the battery receiver.
        assertFalse(hasBatteryReceiver(activity));
        controller.stop().destroy();
        // The running flag clears only once the activity is destroyed.
        assertFalse(AlarmReceiver.mAppRunning);
    }

    private static boolean hasBatteryReceiver(MainActivity activity) {
        // The check asks which registered receivers would get a battery-changed broadcast; an
        // empty list means none is left.
        return !shadowOf(activity.getApplication())
                .getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)).isEmpty();
    }
}
