/*
 * Runs the first start through GameHost.started, which launches MainActivity and sizes a 480x800
 * GL surface. It covers three cases: an expansion file already on storage, one fetched from the
 * OBB_URL metadata, and a fetch that fails. Each test checks the files in mFileLoader's cache dir
 * and the engine calls logged since a mark. A local HttpServer stands in for the download host and
 * is stopped after each test.
 */
package com.telnolor.android.m5jp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;
import com.zennobex.android.jgxcore.JNIApp;
import com.zennobex.android.jgxcore.JNIDomain;
import com.zennobex.android.jgxcore.TextKit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The first start, when the GL surface is ready and JNIApp.initApp runs. */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {
    private static final String PACKAGE = "com.telnolor.android.m5jp";
    /**
     * Null in the test that reads from storage, so stopServer only stops a server that was
     * started.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void obbOnStorageIsExtractedAndTheEngineStarts() throws Exception {
        // Mounted storage and both storage permissions are needed, or the app cannot read the
        // expansion file from storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The path follows Android's expansion-file naming, main.<versionCode>.<package>.obb, here
        // with version code 1.
        File obb = new File(Environment.getExternalStorageDirectory(),
                "Android/obb/" + PACKAGE + "/main.1." + PACKAGE + ".obb");
        obb.getParentFile().mkdirs();
        Files.write(obb.toPath(), obbBytes());

        long mark = GameHost.logMark();
        JNIApp app = GameHost.started();

        // The files inside cache.zip are unpacked here, so res/hello.txt holds the zip entry's
        // text.
        File cacheDir = app.mFileLoader.mCacheDir;
        assertEquals("hello", new String(Files.readAllBytes(new File(cacheDir, "res/hello.txt").toPath())));
        assertTrue(new File(cacheDir, "v1.dat").exists());
        // Cookies from config.xml are kept per host in the cookie dir. urlToPath leaves
        // game.example.com as it is, since it has only letters and dots.
        JNIDomain cookies = new JNIDomain(new File(app.mFileLoader.mCookieDir,
                TextKit.urlToPath("game.example.com")));
        assertEquals("abc", cookies.getCookie("session"));
        // Once the start is done, no background is left and no progress dialog is showing.
        assertNull(app.mBackGround);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        List<String> calls = GameHost.engineCalls(mark);
        assertTrue(calls.contains("JNIApp.nativeAddProperty(Identifier, " + PACKAGE + ")"));
        assertTrue(calls.contains("JNIApp.nativeAddProperty(AppVersion, 1.0)"));
        assertTrue(calls.contains("JNIApp.nativeInit(480, 800, 1)"));
        String udid = udidOf(calls);
        // OpenUDID makes 20 random bytes, which is 40 hex digits.
        assertEquals(40, udid.length());

        // A second start keeps the device id and does not extract again.
        assertTrue(new File(cacheDir, "res/hello.txt").delete());
        mark = GameHost.logMark();
        GameHost.started();
        calls = GameHost.engineCalls(mark);
        assertEquals(udid, udidOf(calls));
        assertTrue(calls.contains("JNIApp.nativeInit(480, 800, 1)"));
        // It stays gone, so the second start skipped the extraction.
        assertFalse(new File(cacheDir, "res/hello.txt").exists());
    }

    @Test
    public void obbFetchedFromTheObbUrlIsExtracted() throws Exception {
        byte[] obb = obbBytes();
        server = serve(200, obb);
        // The port is whatever the OS assigned to the server, read back from its address.
        setObbUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/files/main.obb");

        long mark = GameHost.logMark();
        JNIApp app = GameHost.started();
        // Downloading runs apart from the GL call, so the test waits for nativeInit in the log
        // instead of reading it at once.
        GameHost.awaitCall(mark, "JNIApp.nativeInit(480, 800, 1)");

        File cacheDir = app.mFileLoader.mCacheDir;
        // The downloaded file is kept whole in the cache dir, the same length as the bytes served.
        assertEquals(obb.length, new File(cacheDir, "_files_main.obb").length());
        assertEquals("hello", new String(Files.readAllBytes(new File(cacheDir, "res/hello.txt").toPath())));
        assertTrue(new File(cacheDir, "v1.dat").exists());
        assertNull(app.mBackGround);
    }

    @Test
    public void failedFetchShowsTheErrorAndLeaves() throws Exception {
        // Any path gets a 404 with no body.
        server = serve(404, new byte[0]);
        setObbUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/files/main.obb");

        JNIApp app = GameHost.started();
        GameHost.idleUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog instanceof AlertDialog && dialog.isShowing() && GameHost.showsText(
                    dialog.getWindow().getDecorView(), "Download failed. Please try again.");
        });
        // The app does not quit while the error is showing; only the click on the dialog's
        // positive button sets bQuit.
        assertFalse(app.bQuit);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        GameHost.idleUntil(() -> app.bQuit);
        // A failed fetch leaves no v1.dat in the cache dir.
        assertFalse(new File(app.mFileLoader.mCacheDir, "v1.dat").exists());
    }

    private static String udidOf(List<String> calls) {
        for (String call : calls) {
            if (call.startsWith("JNIApp.nativeAddProperty(OpenUDID, ")) {
                // The prefix is 35 characters long, and the closing parenthesis is cut off. For
                // example, "JNIApp.nativeAddProperty(OpenUDID, ab12)" gives "ab12".
                return call.substring(35, call.length() - 1);
            }
        }
        throw new AssertionError("no OpenUDID");
    }

    private static void setObbUrl(String url) throws Exception {
        // The app's metadata is changed through Robolectric's mutable package info, before launch,
        // so the app reads OBB_URL when it starts.
        ApplicationInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(PACKAGE).applicationInfo;
        // An app with no meta-data has a null bundle, so one is made first.
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        info.metaData.putString("OBB_URL", url);
    }

    private static HttpServer serve(int status, byte[] body) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // For HttpServer, -1 means no response body and a positive number a body of exactly
            // that length, so the 404 sends headers only.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** An expansion file: cache.zip with the game's files, and config.xml with a cookie. */
    private static byte[] obbBytes() throws Exception {
        ByteArrayOutputStream cache = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(cache)) {
            // The directory entry comes before the file inside it, as the extraction would meet it
            // in a real archive.
            zip.putNextEntry(new ZipEntry("res/"));
            zip.putNextEntry(new ZipEntry("res/hello.txt"));
            zip.write("hello".getBytes("UTF-8"));
        }
        ByteArrayOutputStream obb = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(obb)) {
            zip.putNextEntry(new ZipEntry("cache.zip"));
            zip.write(cache.toByteArray());
            zip.putNextEntry(new ZipEntry("config.xml"));
            // The tag names the host, and its attribute gives the session cookie the first test
            // reads back.
            zip.write("<config><cookies><game.example.com session=\"abc\"/></cookies></config>"
                    .getBytes("UTF-8"));
        }
        return obb.toByteArray();
    }
}
