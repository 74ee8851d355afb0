package com.telnolor.android.m5jp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quickgame.android.sdk.QuickGameManager;
import com.zennobex.android.jgxcore.JNIApp;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays Android's part for the tests: launches MainActivity on a fresh JNIApp, runs work on the
 * GL thread as the GL view would, serves the main looper meanwhile, and reads the engine
 * stand-in's log (the file named by KZPLATFORM_LOG).
 */
public final class GameHost {
    public static final File ENGINE_LOG = new File(System.getenv("KZPLATFORM_LOG"));

    private GameHost() {
    }

    /** MainActivity created, started, resumed and focused, on a new JNIApp and SDK. */
    public static ActivityController<MainActivity> launch() throws Exception {
        Field instance = JNIApp.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, new JNIApp());
        QuickGameManager.reset();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // Android applies the manifest's screenOrientation; Robolectric leaves it unspecified.
        MainActivity activity = controller.get();
        activity.setRequestedOrientation(activity.getPackageManager()
                .getActivityInfo(activity.getComponentName(), 0).screenOrientation);
        return controller.create().start().resume().visible().windowFocusChanged(true);
    }

    /** MainActivity launched and its first start run at 480x800: the app as the engine meets it. */
    public static JNIApp started() throws Exception {
        launch();
        JNIApp app = JNIApp.sharedInstance();
        surfaceReady(app, 480, 800);
        return app;
    }

    /** The engine's call on the GL thread, and what it returns. */
    public static <T> T call(JNIApp app, Supplier<T> call) {
        List<T> result = new ArrayList<>();
        onGL(app, () -> result.add(call.get()));
        return result.get(0);
    }

    /** Runs the work on the GL thread through queueEvent and waits for it, serving the UI. */
    public static void onGL(JNIApp app, Runnable work) {
        AtomicReference<Throwable> failure = new AtomicReference<>();
        boolean[] done = {false};
        app.mGLView.queueEvent(() -> {
            try {
                work.run();
            } catch (Throwable t) {
                failure.set(t);
            } finally {
                synchronized (done) {
                    done[0] = true;
                }
            }
        });
        idleUntil(() -> {
            synchronized (done) {
                return done[0];
            }
        });
        if (failure.get() != null) {
            throw new AssertionError(failure.get());
        }
    }

    /** The GL surface made and sized: the first start (JNIApp.initApp) runs here. */
    public static void surfaceReady(JNIApp app, int width, int height) {
        onGL(app, () -> {
            app.mGLView.onSurfaceCreated(null, null);
            app.mGLView.onSurfaceChanged(null, width, height);
        });
    }

    public static void frames(JNIApp app, int count) {
        onGL(app, () -> {
            for (int i = 0; i < count; ++i) {
                app.mGLView.onDrawFrame(null);
            }
        });
    }

    /** Whether the view tree holds a TextView with this text. */
    public static boolean showsText(android.view.View view, String text) {
        if (view instanceof android.widget.TextView
                && text.equals(((android.widget.TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); ++i) {
                if (showsText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Idles the main looper until the condition holds; fails after 20 seconds. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Where the engine log ends now: lines after this mark are the calls still to come. */
    public static long logMark() {
        return ENGINE_LOG.length();
    }

    /** The engine stand-in's lines since the mark, without their "kzplatform: " prefix. */
    public static List<String> engineCalls(long mark) throws Exception {
        List<String> lines = new ArrayList<>();
        if (!ENGINE_LOG.exists()) {
            return lines;
        }
        try (RandomAccessFile file = new RandomAccessFile(ENGINE_LOG, "r")) {
            file.seek(mark);
            byte[] bytes = new byte[(int) (file.length() - mark)];
            file.readFully(bytes);
            for (String line : new String(bytes, "UTF-8").split("\n")) {
                if (line.startsWith("kzplatform: ")) {
                    lines.add(line.substring(12));
                }
            }
        }
        return lines;
    }

    /** Waits, serving the UI, until the engine has heard the call since the mark. */
    public static void awaitCall(long mark, String call) {
        idleUntil(() -> {
            try {
                return engineCalls(mark).contains(call);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }
}
