package com.telnolor.android.m5jp;

import android.view.View;
import android.view.ViewGroup;

import com.zennobex.android.jgxcore.JNIApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the game as Android would, with Robolectric as the host: the launcher activity, the GL
 * thread's first frames, the screen's view tree printed, then leaving. Run by the README's start
 * command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> controller = GameHost.launch();
        JNIApp app = JNIApp.sharedInstance();
        GameHost.surfaceReady(app, 720, 1280);
        GameHost.frames(app, 5);
        print(controller.get().getWindow().getDecorView(), "");
        controller.pause().stop().destroy();
    }

    private static void print(View view, String indent) {
        System.out.println(indent + view.getClass().getName()
                + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); ++i) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
