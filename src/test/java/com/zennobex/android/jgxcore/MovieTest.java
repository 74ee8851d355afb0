package com.zennobex.android.jgxcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.telnolor.android.m5jp.GameHost;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

/** Movies played over the game frame. */
@RunWith(RobolectricTestRunner.class)
public class MovieTest {
    /**
     * Returns null when the topmost child is not a container whose first child is a VideoView.
     * Tests read null as "no movie overlay is shown".
     */
    private static VideoView video(JNIApp app) {
        View front = app.mGameFrame.getChildAt(app.mGameFrame.getChildCount() - 1);
        return front instanceof ViewGroup && ((ViewGroup) front).getChildAt(0) instanceof VideoView
                ? (VideoView) ((ViewGroup) front).getChildAt(0) : null;
    }

    private static String text(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void resMovieIsCopiedPlayedTouchedAndEnds() throws Exception {
        JNIApp app = GameHost.started();
        long mark = GameHost.logMark();
        // The arguments are x, y, width, height and a loop flag; 0 plays once, and the second test
        // passes 1 to loop.
        GameHost.onGL(app, () -> app.playMovie("res://intro.mp4?v=2", 10, 20, 300, 200, 0));
        VideoView video = video(app);
        FrameLayout box = (FrameLayout) video.getParent();
        FrameLayout.LayoutParams place = (FrameLayout.LayoutParams) box.getLayoutParams();
        assertEquals(10, place.leftMargin);
        assertEquals(20, place.topMargin);
        assertEquals(300, place.width);
        assertEquals(200, place.height);
        // The copy's name comes from the full URL, query included, through
        // TextKit.getURLCacheName.
        File copy = new File(app.mFileLoader.mTempDir, TextKit.getURLCacheName("res://intro.mp4?v=2", null));
        assertEquals(copy.getAbsolutePath(), shadowOf(video).getVideoPath());
        assertEquals("a movie stand-in\n", text(copy));
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

        // A tap on the container reports nativeOnMovieTouched. Completion reports
        // nativeOnMoviePlayDone and removes the overlay.
        box.performClick();
        GameHost.awaitCall(mark, "JNIApp.nativeOnMovieTouched()");
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        GameHost.awaitCall(mark, "JNIApp.nativeOnMoviePlayDone()");
        assertNull(video(app));
    }

    @Test
    public void cachedMovieLoopsUntilStoppedAndMissingOnesShowNothing() throws Exception {
        JNIApp app = GameHost.started();
        String url = "http://127.0.0.1/movies/loop.mp4";
        // Cache entries sit in a two-digit slot folder, such as slot 7 giving "07/<name>".
        File cached = new File(app.mFileLoader.mCacheDir, String.format("%02d/%s",
                TextKit.getCacheSlotNum(url), TextKit.getURLCacheName(url, null)));
        cached.getParentFile().mkdirs();
        // This writes a cache entry by hand: the URL, a type string, two longs, an int, and then
        // the content. The player gets a file holding only the content.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(cached))) {
            out.writeUTF(url);
            out.writeUTF("mp4");
            out.writeLong(0);
            out.writeLong(0);
            out.writeInt(-1);
            out.writeBytes("looping movie");
        }
        long mark = GameHost.logMark();
        GameHost.onGL(app, () -> app.playMovie(url, 0, 0, 480, 270, 1));
        VideoView video = video(app);
        assertEquals("looping movie", text(new File(shadowOf(video).getVideoPath())));
        MediaPlayer player = new MediaPlayer();
        // The loop flag takes effect when the player is prepared, so looping is checked on the
        // player handed to onPrepared.
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        assertTrue(player.isLooping());
        // When looping, completion keeps the same overlay in place and leaves it in the START
        // state.
        shadowOf(video).getOnCompletionListener().onCompletion(player);
        assertSame(video, video(app));
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

        // stopMovie removes the overlay and stops the video, but it does not report
        // nativeOnMoviePlayDone.
        GameHost.onGL(app, app::stopMovie);
        assertNull(video(app));
        assertEquals(ShadowVideoView.STOP, shadowOf(video).getCurrentVideoState());
        assertFalse(GameHost.engineCalls(mark).contains("JNIApp.nativeOnMoviePlayDone()"));

        GameHost.onGL(app, () -> app.playMovie("res://none.mp4", 0, 0, 480, 270, 0));
        GameHost.onGL(app, () -> app.playMovie("http://127.0.0.1/movies/none.mp4", 0, 0, 480, 270, 0));
        assertNull(video(app));
    }
}
