/*
 * Tests ObbDownloader against a local HTTP server. The server sends the first 1000 bytes of a
 * 3000-byte body, then waits on the `rest` latch before sending the other 2000. This lets a test
 * see "1000/3000" progress and cancel mid-transfer. The listener records progress, completion and
 * failure in `events`, which the tests poll with GameHost.idleUntil. The server is made on the
 * first download and stopped after each test.
 */
package com.zennobex.android.jgxcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.telnolor.android.m5jp.GameHost;
import com.telnolor.android.m5jp.MainActivity;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ObbDownloader fetches a URL into the files folder and reports on the main thread. */
@RunWith(RobolectricTestRunner.class)
public class ObbDownloaderTest {
    /**
     * Both tests serve this buffer; only the first test fills it with 7s.
     */
    private final byte[] body = new byte[3000];
    /**
     * Holds back the last 2000 bytes until counted down.
     */
    private final CountDownLatch rest = new CountDownLatch(1);
    private final List<String> events = new ArrayList<>();
    private HttpServer server;

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void urlIsFetchedIntoTheFilesFolder() throws Exception {
        Arrays.fill(body, (byte) 7);
        // Counting down before the download lets the whole body go out without a pause.
        rest.countDown();
        MainActivity activity = GameHost.launch().get();
        download(activity, "/game/main.obb");
        GameHost.idleUntil(() -> events.contains("done"));
        // The second-to-last event is the final progress, 3000/3000. The last is "done", recorded
        // only if the callback ran on the main looper.
        assertEquals("3000/3000", events.get(events.size() - 2));
        // The saved name is the URL path with slashes turned into underscores, so "/game/main.obb"
        // becomes "_game_main.obb".
        assertArrayEquals(body, Files.readAllBytes(new File(activity.getFilesDir(), "_game_main.obb").toPath()));
    }

    @Test
    public void missingFileAndCancelAreReportedAsFailed() throws Exception {
        MainActivity activity = GameHost.launch().get();
        download(activity, "/missing");
        GameHost.idleUntil(() -> events.contains("failed"));
        // A 404 produces only "failed", with no progress events first.
        assertEquals(List.of("failed"), events);

        events.clear();
        ObbDownloader downloader = download(activity, "/game/main.obb");
        GameHost.idleUntil(() -> events.contains("1000/3000"));
        // The cancel comes after the first 1000 bytes, and the server is released only afterwards.
        // The expected events show that cancelling reports "failed" and no later progress.
        downloader.cancel();
        rest.countDown();
        GameHost.idleUntil(() -> events.contains("failed"));
        assertEquals(List.of("1000/3000", "failed"), events);
    }

    private ObbDownloader download(MainActivity activity, String path) throws Exception {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                if (!exchange.getRequestURI().getPath().equals("/game/main.obb")) {
                    // Every path other than /game/main.obb gets 404 and no body.
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                // The fixed length of 3000 lets the downloader report a total before all the bytes
                // arrive.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body, 0, 1000);
                out.flush();
                try {
                    // The 20-second limit stops a handler from blocking forever if the latch is
                    // never counted down.
                    rest.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    return;
                }
                out.write(body, 1000, 2000);
                exchange.close();
            });
            server.start();
        }
        return new ObbDownloader(activity, "http://127.0.0.1:" + server.getAddress().getPort() + path,
                new ObbDownloader.ObbDownloaderListener() {
                    public void onDownloading(int current, int total) {
                        events.add(current + "/" + total);
                    }

                    public void onDownloadDone() {
                        events.add(Looper.myLooper() == Looper.getMainLooper() ? "done" : "done off main");
                    }

                    public void onDownloadFailed() {
                        events.add("failed");
                    }
                });
    }
}
