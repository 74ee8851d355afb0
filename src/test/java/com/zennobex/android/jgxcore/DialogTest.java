/*
 * Tests JNIDialog's blocking dialogs. An engine call is queued on the GL thread and waits until
 * the user answers on the UI thread; this test thread drives the Robolectric main looper as that
 * UI thread. engine records the call's thread and result in a Call; shown waits until that thread
 * is WAITING and a dialog is up; answer performs the user's action and idles until the call is
 * done. The last three tests cover the progress dialog, which is driven directly, the line input
 * bar and the web dialog.
 */
package com.zennobex.android.jgxcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.telnolor.android.m5jp.GameHost;
import com.telnolor.android.m5jp.MainActivity;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The engine's dialogs, asked on the GL thread and answered on the UI thread. */
@RunWith(RobolectricTestRunner.class)
public class DialogTest {
    /** An engine call in progress on the GL thread. */
    static final class Call {
        /**
         * Written on the GL thread and polled from the test thread, so each field is volatile.
         */
        volatile Thread thread;
        volatile boolean done;
        volatile Object result;
    }

    /** A failed test must not leave the GL thread waiting. */
    @After
    public void release() {
        JNIDialog dialogs = JNIApp.sharedInstance().mDialog;
        if (dialogs != null) {
            // notifyAll needs the monitor held; it wakes a GL thread still blocked on mLocker.
            synchronized (dialogs.mLocker) {
                dialogs.mLocker.notifyAll();
            }
        }
    }

    static Call engine(JNIApp app, Supplier<Object> work) {
        Call call = new Call();
        // The thread is recorded first so shown can watch it reach WAITING while work blocks.
        app.mGLView.queueEvent(() -> {
            call.thread = Thread.currentThread();
            call.result = work.get();
            call.done = true;
        });
        return call;
    }

    /** The dialog the blocked engine call waits on. */
    static AlertDialog shown(Call call) {
        // Both conditions are needed: a shown dialog alone may come before the GL thread blocks,
        // and WAITING alone may come before the dialog is up.
        GameHost.idleUntil(() -> call.thread != null && call.thread.getState() == Thread.State.WAITING
                && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static Object answer(Call call, Runnable user) {
        user.run();
        // The user's action runs here, then the looper is idled until the GL thread has taken the
        // answer and returned.
        GameHost.idleUntil(() -> call.done);
        return call.result;
    }

    static Object click(Call call, int button) {
        AlertDialog dialog = shown(call);
        return answer(call, () -> dialog.getButton(button).performClick());
    }

    /**
     * Returns the index-th EditText in depth-first order, or null.
     */
    static EditText field(Dialog dialog, int index) {
        return (EditText) find(dialog.getWindow().getDecorView(), EditText.class, new int[] {index});
    }

    static View find(View view, Class<?> type, int[] index) {
        // index[0] is one counter shared by the whole recursion and decremented at each match;
        // e.g. with {1}, the first EditText takes it to 0 and the second is returned.
        if (type.isInstance(view) && index[0]-- == 0) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
                View found = find(((ViewGroup) view).getChildAt(i), type, index);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void promptShowsTheMessageAndAnswersOk() throws Exception {
        GameHost.launch();
        JNIApp app = JNIApp.sharedInstance();
        Call call = engine(app, () -> app.showPromptDialog("Save?"));
        AlertDialog dialog = shown(call);
        assertTrue(GameHost.showsText(dialog.getWindow().getDecorView(), "Save?"));
        assertEquals("はい", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("いいえ", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // OK on a prompt returns 1.
        assertEquals(1, answer(call, () -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()));
        assertFalse(dialog.isShowing());
        // showAlertDialog returns nothing, so the lambda returns "closed" to show the call came
        // back.
        call = engine(app, () -> {
            app.showAlertDialog("Saved");
            return "closed";
        });
        assertEquals("closed", click(call, AlertDialog.BUTTON_POSITIVE));

        // OK, and the next prompt asked before the first one's dismiss has run.
        AtomicInteger first = new AtomicInteger(-1);
        // Two prompts in one GL task, so the second is asked as soon as the first returns.
        Call both = engine(app, () -> {
            first.set(app.showPromptDialog("One?"));
            return app.showPromptDialog("Two?");
        });
        shown(both).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs only the click's task, so the first dialog's dismiss may still be pending when the
        // second prompt is asked.
        shadowOf(Looper.getMainLooper()).runOneTask();
        // Spins up to 2000 × 5 ms = 10 s until the first prompt has returned 1 and the GL thread
        // is blocked in the second.
        for (int i = 0; i < 2000 && (first.get() != 1 || both.thread.getState() != Thread.State.WAITING); ++i) {
            Thread.sleep(5);
        }
        // Lets queued UI work run, including the first dialog's pending dismiss, before the second
        // prompt is answered.
        GameHost.idleUntil(() -> true);
        Thread.sleep(100);
        assertEquals(1, click(both, AlertDialog.BUTTON_POSITIVE));
    }

    @Test
    public void textPasswordAndLoginHandBackTheirFields() throws Exception {
        GameHost.launch();
        JNIApp app = JNIApp.sharedInstance();
        // OK returns the edited text; cancel returns the initial text even after the field has
        // changed.
        Call call = engine(app, () -> app.showGetTextDialog("Name", 0, 10, "Bob"));
        AlertDialog dialog = shown(call);
        assertEquals("Bob", field(dialog, 0).getText().toString());
        field(dialog, 0).setText("Alice");
        assertEquals("Alice", click(call, AlertDialog.BUTTON_POSITIVE));
        call = engine(app, () -> app.showGetTextDialog("Name", 0, 10, "Bob"));
        field(shown(call), 0).setText("Carol");
        assertEquals("Bob", click(call, AlertDialog.BUTTON_NEGATIVE));

        call = engine(app, () -> app.showGetPasswordDialog("Password", 8));
        dialog = shown(call);
        // The password field starts empty; cancelling it returns null, as checked in the next
        // test.
        assertEquals("", field(dialog, 0).getText().toString());
        field(dialog, 0).setText("secret");
        assertEquals("secret", click(call, AlertDialog.BUTTON_POSITIVE));

        // login writes both fields back into this array on OK and returns 1; on cancel it returns
        // 0 and leaves the array unchanged.
        Object[] uidpwd = {"bob", "old"};
        call = engine(app, () -> app.login("Sign in", "User", "Password", uidpwd));
        dialog = shown(call);
        assertEquals("bob", field(dialog, 0).getText().toString());
        field(dialog, 0).setText("alice");
        field(dialog, 1).setText("new");
        assertEquals(1, click(call, AlertDialog.BUTTON_POSITIVE));
        assertEquals("alice", uidpwd[0]);
        assertEquals("new", uidpwd[1]);
        field(shown(call = engine(app, () -> app.login("Sign in", "User", "Password", uidpwd))), 1).setText("x");
        assertEquals(0, click(call, AlertDialog.BUTTON_NEGATIVE));
        assertEquals("new", uidpwd[1]);
    }

    @Test
    public void cancelDismissAndPauseAnswerNo() throws Exception {
        ActivityController<MainActivity> controller = GameHost.launch();
        JNIApp app = JNIApp.sharedInstance();
        Call call = engine(app, () -> app.showPromptDialog("Again?"));
        assertEquals(1, click(call, AlertDialog.BUTTON_POSITIVE));
        call = engine(app, () -> app.showPromptDialog("Again?"));
        assertEquals(0, click(call, AlertDialog.BUTTON_NEGATIVE));
        call = engine(app, () -> app.showGetPasswordDialog("Password", 8));
        assertNull(click(call, AlertDialog.BUTTON_NEGATIVE));

        // Back key closes without a button, after an earlier OK.
        assertEquals(1, click(call = engine(app, () -> app.showPromptDialog("Again?")), AlertDialog.BUTTON_POSITIVE));
        call = engine(app, () -> app.showPromptDialog("Again?"));
        AlertDialog dialog = shown(call);
        // Back closes the prompt without a button and answers 0.
        assertEquals(0, answer(call, dialog::onBackPressed));
        call = engine(app, () -> {
            app.showAlertDialog("Hello");
            return "closed";
        });
        assertEquals("closed", answer(call, shown(call)::onBackPressed));

        // The activity paused while the engine waits.
        call = engine(app, () -> app.showPromptDialog("Pause?"));
        dialog = shown(call);
        // Pausing the activity dismisses the dialog and answers 0; resume puts the activity back.
        assertEquals(0, answer(call, controller::pause));
        assertFalse(dialog.isShowing());
        controller.resume();
    }

    @Test
    public void progressDialogShowsStepsAndCloses() throws Exception {
        GameHost.launch();
        JNIDialog dialogs = JNIApp.sharedInstance().mDialog;
        // Called from the test thread directly, with a maximum of 10 steps.
        dialogs.showProgressDialog("Extracting", 10, null);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals(10, progress.getMax());
        dialogs.setProgressValue(4);
        assertEquals(4, progress.getProgress());
        dialogs.dimissProgressDialog();
        assertFalse(progress.isShowing());
        // A value set after dismissal must not throw.
        dialogs.setProgressValue(5);
    }

    @Test
    public void lineInputBarHandsEachButtonToTheEngine() throws Exception {
        GameHost.launch();
        JNIApp app = JNIApp.sharedInstance();
        long mark = GameHost.logMark();
        // The bar's children are the EditText, the first button and the second button, in that
        // order.
        GameHost.onGL(app, () -> app.startLineInput(1, "hi", "Send", "Close"));
        GameHost.idleUntil(() -> GameHost.showsText(app.mGameFrame, "Send"));
        ViewGroup bar = (ViewGroup) find(app.mGameFrame, EditText.class, new int[] {0}).getParent();
        assertEquals(View.VISIBLE, bar.getVisibility());
        ((EditText) bar.getChildAt(0)).setText("hello");
        bar.getChildAt(1).performClick();
        // The first button reports 1 with the typed text and hides the bar.
        GameHost.awaitCall(mark, "JNIApp.nativeOnLineInput(1, hello)");
        assertEquals(View.INVISIBLE, bar.getVisibility());

        GameHost.onGL(app, () -> app.startLineInput(2, "again", "Send", "Close"));
        GameHost.idleUntil(() -> bar.getVisibility() == View.VISIBLE);
        assertEquals("Close", ((Button) bar.getChildAt(2)).getText().toString());
        bar.getChildAt(2).performClick();
        // The second button reports 0 with the bar's text.
        GameHost.awaitCall(mark, "JNIApp.nativeOnLineInput(0, again)");

        GameHost.onGL(app, () -> app.startLineInput(1, "", "Send", "Close"));
        // stopLineInput hides the bar without reporting anything.
        GameHost.onGL(app, app::stopLineInput);
        GameHost.idleUntil(() -> bar.getVisibility() == View.INVISIBLE);
    }

    @Test
    public void webDialogShowsThePageWhileLoading() throws Exception {
        GameHost.launch();
        JNIApp app = JNIApp.sharedInstance();
        GameHost.onGL(app, () -> app.openWebDialog("http://127.0.0.1/news.html"));
        GameHost.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof WebDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View page = dialog.getWindow().getDecorView();
        assertTrue(dialog.isShowing());
        // "Loading..." is still shown while the page loads.
        assertTrue(GameHost.showsText(page, "Loading..."));
        WebView web = (WebView) find(page, WebView.class, new int[] {0});
        assertEquals("http://127.0.0.1/news.html", shadowOf(web).getLastLoadedUrl());
    }
}
