/*
 * Launches the app under Robolectric with an accelerometer and a 480x800 surface. It then feeds
 * Android key, touch and sensor events and checks which native engine calls follow once the GL
 * thread has run. Key, pen and acceleration events are tested for mapping, multi-touch pointers
 * and dialogs. Only the latest acceleration reading reaches the engine during frames. Further
 * tests cover frame pacing by setUpdateSpeed, and orientation changes that hold updates until the
 * surface changes. They also show exitApp freeing the engine on the next frame without help from
 * the main looper.
 */
package com.zennobex.android.jgxcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;

import com.telnolor.android.m5jp.GameHost;
import com.telnolor.android.m5jp.MainActivity;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** The game loop and input, from the GL thread's frames and Android's events. */
@RunWith(RobolectricTestRunner.class)
public class GameLoopTest {
    private JNIApp app;
    private MainActivity activity;

    /** Launched on a device with an accelerometer (Robolectric's has none), the surface ready. */
    private void start() throws Exception {
        // The sensor is registered before launch so the app can find it.
        shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        activity = GameHost.launch().get();
        app = JNIApp.sharedInstance();
        GameHost.surfaceReady(app, 480, 800);
    }

    /** The engine's calls caused by the input, once the GL thread has run what it queued. */
    private List<String> calls(Runnable input) throws Exception {
        long mark = GameHost.logMark();
        input.run();
        // An empty GL task is queued after whatever the input queued, so the resulting calls are
        // logged before they are read.
        GameHost.onGL(app, () -> { });
        return GameHost.engineCalls(mark);
    }

    private boolean key(int action, int code) {
        return activity.dispatchKeyEvent(new KeyEvent(action, code));
    }

    private void accelerate(float x, float y, float z) {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[] {x, y, z}).build());
    }

    /** A touch with pointers 0..n-1 at (10 + 10 * id, 20 + 10 * id). */
    private void touch(int action, int n) {
        PointerProperties[] props = new PointerProperties[n];
        PointerCoords[] coords = new PointerCoords[n];
        for (int i = 0; i < n; ++i) {
            props[i] = new PointerProperties();
            props[i].id = i;
            coords[i] = new PointerCoords();
            coords[i].x = 10 + 10 * i;
            coords[i].y = 20 + 10 * i;
        }
        // Precision is 1 and every other field is 0; only the action and the pointers matter.
        app.mGLView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private long millisFor3Frames() {
        long[] took = new long[1];
        GameHost.onGL(app, () -> {
            long t0 = System.currentTimeMillis();
            for (int i = 0; i < 3; ++i) {
                // Calling onDrawFrame directly inside one GL task means the timing covers only
                // these three frames.
                app.mGLView.onDrawFrame(null);
            }
            took[0] = System.currentTimeMillis() - t0;
        });
        return took[0];
    }

    @Test
    public void framesPollInputAndArePacedToTheUpdateSpeed() throws Exception {
        start();
        // Down and up are both consumed and reach the engine as key events 0 and 1 with the same
        // code.
        assertEquals(Arrays.asList("JNIApp.nativeKeyEvent(0, -3)", "JNIApp.nativeKeyEvent(1, -3)"), calls(() -> {
            assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
            assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
        }));
        assertEquals(Arrays.asList("JNIApp.nativePenEvent(0, 16, 10, 20, 0)", "JNIApp.nativePenEvent(0, 17, 10, 20, 0)"),
                calls(() -> {
                    touch(MotionEvent.ACTION_DOWN, 1);
                    touch(MotionEvent.ACTION_UP, 1);
                }));

        GameHost.onGL(app, app::startAcc);
        accelerate(1, 2, 9.8f);
        // The reading is scaled by 1/10 and z is negated, so (1, 2, 9.8) arrives as (0.1, 0.2,
        // -0.98).
        assertEquals(Arrays.asList("JNIApp.nativeAccEvent(0.1, 0.2, -0.98)"), calls(() -> GameHost.frames(app, 2)));

        // The frames are timed on the GL thread itself, so the delay measured is the one
        // onDrawFrame imposes at each speed.
        GameHost.onGL(app, () -> app.setUpdateSpeed(150));
        assertTrue(millisFor3Frames() >= 290);
        GameHost.onGL(app, () -> app.setUpdateSpeed(-1));
        assertTrue(millisFor3Frames() < 290);
    }

    @Test
    public void inputRulesPointersAndTheLatestReading() throws Exception {
        start();
        // Unmapped keys, readings before startAcc, input under a dialog and a fourth pointer: none.
        assertEquals(Arrays.asList(), calls(() -> {
            // An unmapped key is reported as not handled.
            assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
            accelerate(1, 1, 1);
            GameHost.frames(app, 1);
            // While the progress dialog is showing, DPAD_UP is refused and the touch is dropped.
            app.mDialog.showProgressDialog("wait", -1, null);
            assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
            touch(MotionEvent.ACTION_DOWN, 1);
            app.mDialog.dimissProgressDialog();
            // 0x305 puts pointer index 3 into ACTION_POINTER_DOWN (5), as a fourth pointer would.
            touch(0x305, 4);
        }));
        // Ids and positions are as touch builds them, for example id 2 at (30, 40). A move reports
        // every pointer, while a pointer down or up reports only the pointer its action names.
        assertEquals(Arrays.asList("JNIApp.nativePenEvent(1, 16, 20, 30, 0)", "JNIApp.nativePenEvent(2, 16, 30, 40, 0)",
                "JNIApp.nativePenEvent(0, 18, 10, 20, 0)", "JNIApp.nativePenEvent(1, 18, 20, 30, 0)",
                "JNIApp.nativePenEvent(2, 18, 30, 40, 0)", "JNIApp.nativePenEvent(2, 17, 30, 40, 0)",
                "JNIApp.nativePenEvent(1, 17, 20, 30, 0)"), calls(() -> {
                    touch(MotionEvent.ACTION_POINTER_2_DOWN, 2);
                    touch(MotionEvent.ACTION_POINTER_3_DOWN, 3);
                    touch(MotionEvent.ACTION_MOVE, 3);
                    touch(MotionEvent.ACTION_POINTER_3_UP, 3);
                    touch(MotionEvent.ACTION_POINTER_2_UP, 2);
                }));

        GameHost.onGL(app, app::startAcc);
        // Readings before startAcc were dropped. Of the two sent now, only the last one, (3, 0,
        // 5), arrives, as (0.3, 0, -0.5). After stopAcc nothing more is sent.
        assertEquals(Arrays.asList("JNIApp.nativeAccEvent(0.3, 0, -0.5)"), calls(() -> {
            accelerate(1, 1, 1);
            accelerate(3, 0, 5);
            GameHost.frames(app, 2);
            GameHost.onGL(app, app::stopAcc);
            accelerate(1, 1, 1);
            GameHost.frames(app, 1);
        }));
    }

    @Test
    public void setOrientationTurnsTheScreenAndHoldsUpdatesUntilTheSurfaceChanges() throws Exception {
        start();
        GameHost.onGL(app, app::startAcc);
        GameHost.onGL(app, () -> app.setOrientation(1));
        accelerate(1, 0, 0);
        // In portrait, (1, 0, 0) arrives as (0.1, 0, -0); z negated from 0 prints as -0.
        assertEquals(Arrays.asList("JNIApp.nativeAccEvent(0.1, 0, -0)"), calls(() -> GameHost.frames(app, 1)));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());

        GameHost.onGL(app, () -> app.setOrientation(2));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        accelerate(2, 0, 0);
        // While landscape is pending, the reading is held: two frames give no call.
        assertEquals(Arrays.asList(), calls(() -> GameHost.frames(app, 2)));
        // onSurfaceChanged with the swapped 800x480 size releases updates. nativeOnResume comes
        // first and the held reading follows in the next frame.
        assertEquals(Arrays.asList("JNIApp.nativeOnResume()", "JNIApp.nativeAccEvent(0.2, 0, -0)"), calls(() -> {
            GameHost.onGL(app, () -> app.mGLView.onSurfaceChanged(null, 800, 480));
            GameHost.frames(app, 1);
        }));
    }

    @Test
    public void exitAppFreesTheAppOnTheNextUpdate() throws Exception {
        start();
        long mark = GameHost.logMark();
        GameHost.onGL(app, app::exitApp);
        // exitApp leaves bInited set and clears AlarmReceiver.mAppRunning at once; freeing waits
        // for the next frame.
        assertTrue(app.bInited);
        assertFalse(AlarmReceiver.mAppRunning);
        // One frame, without serving the main looper: the exit message must not be handled.
        CountDownLatch frame = new CountDownLatch(1);
        // The frame is queued straight to the GL view, so the main looper is never served.
        app.mGLView.queueEvent(() -> {
            app.mGLView.onDrawFrame(null);
            frame.countDown();
        });
        assertTrue(frame.await(20, TimeUnit.SECONDS));
        Field exit = JNIApp.class.getDeclaredField("mExitHandler");
        exit.setAccessible(true);
        Handler handler = (Handler) exit.get(app);
        // The private mExitHandler still has its message pending, which shows the frame alone did
        // the freeing; the message is then removed so it is never handled.
        assertTrue(handler.hasMessages(0));
        handler.removeMessages(0);
        // Both flags are now clear, and nativeFree is the only engine call.
        assertFalse(app.bInited || app.bQuit);
        assertEquals(Arrays.asList("JNIApp.nativeFree()"), GameHost.engineCalls(mark));
    }
}
