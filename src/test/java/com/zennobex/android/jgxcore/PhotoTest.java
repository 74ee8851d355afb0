/*
 * Tests that a photo taken with the camera, or a picture picked from content, is turned into a
 * JPEG in the temp folder and reported to the engine through nativeOnFileOpened. start registers a
 * media provider, launches the activity and readies a 480 by 800 surface. started runs an engine
 * call and returns the intent it launched for a result. resultToEngine feeds back a result, runs
 * one frame and returns the engine calls logged since.
 */
package com.zennobex.android.jgxcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.telnolor.android.m5jp.GameHost;
import com.telnolor.android.m5jp.MainActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** A photo taken or a picture picked, scaled and handed to the engine as an opened file. */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
    private JNIApp app;
    private ShadowActivity activity;

    /**
     * Reads the shared instance again before calling, so the call goes to the app of the current
     * launch.
     */
    private Intent started(Runnable engineCall) {
        app = JNIApp.sharedInstance();
        GameHost.onGL(app, engineCall);
        return activity.getNextStartedActivityForResult().intent;
    }

    /**
     * Android's media provider, as far as starting the camera needs it: for an app that targets
     * SDK 23 the platform has it scan the output file and keeps the file's own Uri.
     */
    public static class MediaProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Returns the file Uri for the path given in `arg`, under EXTRA_STREAM.
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private void start() throws Exception {
        // The provider must be registered before launch so that starting the camera finds it.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        MainActivity main = GameHost.launch().get();
        activity = shadowOf(main);
        app = JNIApp.sharedInstance();
        GameHost.surfaceReady(app, 480, 800);
    }

    private static void picture(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        // Writes a blank RGB JPEG; only its size matters to the tests.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
    }

    /** The engine's calls after the result came back and the next frame ran. */
    private List<String> resultToEngine(Intent request, int resultCode, Intent data) throws Exception {
        long mark = GameHost.logMark();
        // The result reaches the activity on the main thread. The engine is told on the next
        // frame, which is why one frame runs before the calls are read.
        activity.receiveResult(request, resultCode, data);
        GameHost.frames(app, 1);
        return GameHost.engineCalls(mark);
    }

    @Test
    public void takenPhotoIsScaledAndHandedToTheEngine() throws Exception {
        start();
        Intent camera = started(app::takePhoto);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File shot = new File(camera.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getPath());
        assertEquals(app.mFileLoader.mTempDir, shot.getParentFile());
        // The test writes the photo to the output path the camera intent named, in place of the
        // camera.
        picture(shot, 1600, 1200);

        List<String> calls = resultToEngine(camera, Activity.RESULT_OK, null);
        // The scaled file is named from the hash of the shot's file name plus ".jpg". A 1600 by
        // 1200 shot is expected to come out at 800 by 600, keeping the aspect ratio, and the
        // original is deleted.
        File scaled = new File(app.mFileLoader.mTempDir, shot.getName().hashCode() + ".jpg");
        assertTrue(calls.contains("JNIApp.nativeOnFileOpened(" + scaled + ", " + scaled.length() + ")"));
        assertFalse(shot.exists());
        BufferedImage image = ImageIO.read(scaled);
        assertEquals(800, image.getWidth());
        assertEquals(600, image.getHeight());
    }

    @Test
    public void pickedPictureIsHandedOnAndCancelHandsNothing() throws Exception {
        start();
        Intent picker = started(app::openFile);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        // A cancelled picker sends no calls to the engine.
        assertTrue(resultToEngine(picker, Activity.RESULT_CANCELED, null).isEmpty());

        File source = new File(app.mFileLoader.mCacheDir, "album/cat.jpg");
        picture(source, 40, 30);
        Uri uri = Uri.fromFile(source);
        picker = started(app::openFile);
        List<String> calls = resultToEngine(picker, Activity.RESULT_OK, new Intent().setData(uri));
        // A picked picture is saved under the hash of its Uri string plus ".jpg". A 40-pixel-wide
        // source stays 40 wide, and nativeOnFileOpened is the only engine call.
        File copy = new File(app.mFileLoader.mTempDir, uri.toString().hashCode() + ".jpg");
        assertEquals(List.of("JNIApp.nativeOnFileOpened(" + copy + ", " + copy.length() + ")"), calls);
        assertEquals(40, ImageIO.read(copy).getWidth());

        // A cancelled camera also sends no calls to the engine.
        assertTrue(resultToEngine(started(app::takePhoto), Activity.RESULT_CANCELED, null).isEmpty());
    }
}
