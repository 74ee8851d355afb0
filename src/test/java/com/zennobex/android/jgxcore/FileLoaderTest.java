/*
 * Drives the engine's file loading on the GL thread against a local Loopback HTTP server and
 * checks what reaches the engine's callbacks. Each test registers canned replies with web.on and
 * issues loads through JNIApp. It then waits for the native calls logged after a mark and compares
 * them with the server's recorded requests, bodies and per-path hit counts. The load helper gives
 * each request a new object id so that its callback can be picked out of the log. A new server is
 * made in start for every test and stopped in stop.
 */
package com.zennobex.android.jgxcore;

import static java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telnolor.android.m5jp.GameHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The engine's file loads (loadFile and the URL cache, batches, packages). */
@RunWith(RobolectricTestRunner.class)
public class FileLoaderTest {
    /**
     * Local server for the test; its requests, bodies and hits lists are what the assertions read,
     * and its app field is the JNIApp under test.
     */
    private Loopback web;
    private JNIApp app;
    /**
     * Last object id handed to the engine. load pre-increments it, so the first load in a test
     * uses 1 and each later load gets its own id.
     */
    private long id;

    @Before
    public void start() throws Exception {
        web = new Loopback();
        app = web.app;
    }

    @After
    public void stop() {
        // Runs after every test, pass or fail, so the server never outlives its test.
        web.server.stop(0);
    }

    /** The engine loads the URL; returns "byte[N], type" as handed on, or "error". */
    private String load(String url, int flags, byte... post) {
        // Log position taken before the call, so callbacks from earlier loads can't match.
        long mark = GameHost.logMark();
        long obj = ++id;
        // An empty post array selects plain loadFile; any bytes select loadFileWithPost.
        GameHost.onGL(app, () -> {
            if (post.length == 0) {
                app.loadFile(url, flags, 0, 1, 200, obj);
            } else {
                app.loadFileWithPost(url, flags, 0, 1, 200, obj, post);
            }
        });
        // The \b after the id stops id 1 from matching a callback for 11.
        String call = Loopback.until(app, mark, c -> c.matches("JNIFileLoader.nativeOnFile\\w+\\(" + obj + "\\b.*"));
        // A callback whose arguments end right after the id counts as "error". Otherwise the text
        // after the first ", " up to the closing parenthesis is returned, so nativeOnFileDone(3,
        // byte[5], text/plain) gives "byte[5], text/plain".
        return call.endsWith("(" + obj + ")") ? "error" : call.substring(call.indexOf(", ") + 2, call.length() - 1);
    }

    @Test
    public void engineLoadsResFileDktAndHttp() throws Exception {
        File file = new File(app.mFileLoader.mTempDir, "f.bin");
        Files.write(file.toPath(), new byte[3]);
        web.on("/f.txt", 200, "hello", "Content-Type", "text/plain");
        web.on("/d/b.txt", 200, "dk");
        assertEquals("byte[8], null", load("res://a.txt?v=1#top", 0));
        assertEquals("byte[3], null", load("file://" + file + "?q", 0));
        assertEquals("byte[8], null", load("dkt://a.txt", 0));
        // An HTTP reply hands on its Content-Type, while the local sources above hand on null.
        assertEquals("byte[5], text/plain", load(web.url("/f.txt"), 0));
        assertEquals("error", load("res://none.txt", 0));
        assertEquals("error", load("file:///none.txt", 0));
        assertEquals("error", load(web.url("/none.txt"), 0));
        app.mFileLoader.mDKTPath = web.url("/d/"); // as readConfig sets config.xml's dktpath
        assertEquals("byte[2], null", load("dkt://b.txt", 0));

        assertEquals("byte[2], null", load(web.url("/d/b.txt?p"), 0, "k=v".getBytes()));
        assertEquals("POST /d/b.txt", web.requests.get(web.requests.size() - 1));
        assertEquals("k=v", new String(web.bodies.get(web.bodies.size() - 1)));

        // A cancelled load is never handed on.
        long mark = GameHost.logMark();
        // One-element array lets the GL-thread lambda hand back the request object that cancelFile
        // needs.
        Object[] stub = {null};
        GameHost.onGL(app, () -> stub[0] = app.loadFile(web.url("/f.txt?c"), 0, 0, 1, 200, 91));
        // A frame passes between starting the load and cancelling it.
        GameHost.frames(app, 1);
        GameHost.onGL(app, () -> app.cancelFile(stub[0]));
        // A later load that is handed on shows the loader has moved past the cancelled one before
        // the log is searched.
        load(web.url("/f.txt?after"), 0);
        assertTrue(Loopback.calls(mark).stream().noneMatch(c -> c.contains("(91")));
    }

    @Test
    public void urlCacheKeepsMaxAgeSkipsNoCacheAndFallsBack() throws Exception {
        web.on("/age", 200, "aged", "Cache-Control", "max-age=60");
        web.on("/nc", 200, "nc", "Cache-Control", "public, no-cache");
        web.on("/f", 200, "ff");
        web.on("/m", 200, "v1", "Cache-Control", "max-age=1", "Content-Type", "text/plain");
        // Two rounds: max-age=60 serves the second /age from the cache, while no-cache within
        // Cache-Control makes /nc go to the server both times.
        for (int i = 0; i < 2; ++i) {
            load(web.url("/age"), 0);
            load(web.url("/nc"), 0);
        }
        assertEquals(1, web.hits("/age"));
        assertEquals(2, web.hits("/nc"));
        load(web.url("/f"), 3);         // NO_CACHE: not saved
        load(web.url("/f"), 0);         // saved
        load(web.url("/f"), 0);         // from the cache
        load(web.url("/f"), 1);         // NO_CACHECHECK: fetched again
        load(web.url("/f?s"), 2);       // NO_CACHESAVE: not saved
        load(web.url("/f?s"), 0);
        // /f?s counts as /f here. The five hits come from flag 3, the first flag-0 load, flag 1
        // and both ?s loads; only the second flag-0 load is served from the cache.
        assertEquals(5, web.hits("/f"));

        load(web.url("/m"), 0);
        // Sleeps past max-age=1 so the saved /m copy is stale.
        Thread.sleep(1100);
        assertEquals("byte[2], text/plain", load(web.url("/m"), 4)); // NO_UPDATECHECK: stale copy
        assertEquals(1, web.hits("/m"));
        // The server now answers 304 with a longer max-age, and the cached body and type must come
        // back unchanged.
        web.on("/m", 304, "", "Cache-Control", "max-age=60");
        assertEquals("byte[2], text/plain", load(web.url("/m"), 0));
        String ims = web.requests.get(web.requests.size() - 1);
        assertTrue(ims, ims.startsWith("GET /m ")); // an HTTP date, in GMT
        // The text after "GET /m " (7 characters) is parsed as an RFC 1123 date and must lie
        // within the last 60 s.
        long age = System.currentTimeMillis()
                - ZonedDateTime.parse(ims.substring(7), RFC_1123_DATE_TIME).toEpochSecond() * 1000;
        assertTrue(ims, age >= 0 && age < 60000);
        assertEquals("byte[2], text/plain", load(web.url("/m"), 0)); // fresh again for 60 s
        assertEquals(2, web.hits("/m"));
        web.on("/m", 500, "");
        // With flag 1 the server is asked again and fails with 500, yet the cached copy is still
        // handed on.
        assertEquals("byte[2], text/plain", load(web.url("/m"), 1));
        assertEquals(3, web.hits("/m"));
    }

    @Test
    public void clearingFindsWhatSaveAndLoadNamed() throws Exception {
        web.on("/c/x.png", 200, "x");
        web.on("/c/y.txt", 200, "y");
        String x = web.url("/c/x.png");
        String y = web.url("/c/y.txt");
        load(x, 0);
        load(y, 0);
        // Clearing by exact URL drops only x, so the next x load hits the server and y still comes
        // from the cache.
        GameHost.onGL(app, () -> app.clearSystemCache(x));
        load(x, 0);
        load(y, 0);
        // A wildcard pattern matches x.png but not y.txt, giving x its third hit.
        GameHost.onGL(app, () -> app.clearSystemCache(web.url("/c/*.png")));
        load(x, 0);
        load(y, 0);
        assertEquals(3, web.hits("/c/x.png"));
        assertEquals(1, web.hits("/c/y.txt"));

        // The app-cache steps, from setAppCache through closeAppCache, add three x hits in total.
        GameHost.onGL(app, () -> app.setAppCache("g1"));
        load(x, 0);
        load(x, 0);
        GameHost.onGL(app, () -> app.clearAppCache(x));
        load(x, 0);
        GameHost.onGL(app, () -> app.clearAppCache(web.url("/c/*")));
        load(x, 0);
        GameHost.onGL(app, () -> app.closeAppCache());
        load(x, 0);
        assertEquals(6, web.hits("/c/x.png"));

        app.mFileLoader.mDKTPath = web.url("/c/");
        load("dkt://y.txt", 0);
        load("dkt://y.txt", 0);
        GameHost.onGL(app, () -> app.clearSystemCache("dkt_" + web.url("/c/y.txt")));
        load("dkt://y.txt", 0);
        assertEquals(3, web.hits("/c/y.txt"));
        // After clearCache, y is fetched once more and its second load comes from the cache again,
        // so the count reaches four.
        GameHost.onGL(app, () -> app.mFileLoader.clearCache());
        load(y, 0);
        load(y, 0);
        assertEquals(4, web.hits("/c/y.txt"));

        byte[][] seg = new byte[3][];
        // saveCodeSeg stores bytes that loadCodeSeg reads back. The test expects clearSystemCache,
        // even for an unrelated URL, and clearCodeSegCache each to drop them.
        GameHost.onGL(app, () -> {
            app.saveCodeSeg("seg://a?1", new byte[] {7});
            seg[0] = app.loadCodeSeg("seg://a?1");
            app.clearSystemCache(x);
            seg[1] = app.loadCodeSeg("seg://a?1");
            app.saveCodeSeg("seg://a?1", new byte[] {7});
            app.clearCodeSegCache();
            seg[2] = app.loadCodeSeg("seg://a?1");
        });
        assertArrayEquals(new byte[] {7}, seg[0]);
        assertNull(seg[1]);
        assertNull(seg[2]);
    }

    @Test
    public void batchPostsFramedNamesAndHandsEachFileOnInOrder() throws Exception {
        // Batch reply, little-endian, one record per file: status 200, a length-prefixed type
        // "text", the int -1, and a length-prefixed body. "one" answers /b/1 as byte[3] and
        // "three" answers /b/2 as byte[5].
        ByteBuffer answer = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        for (String f : new String[] {"one", "three"}) {
            answer.putInt(200).putInt(4).put("text".getBytes()).putInt(-1).putInt(f.length()).put(f.getBytes());
        }
        // copyOf trims the 64-byte buffer to the 48 bytes written: 23 for "one" and 25 for
        // "three".
        web.on("/batch", 200, Arrays.copyOf(answer.array(), answer.position()));
        web.on("/b/3", 200, "x");
        // URLs under /b/ are gathered into posts to /batch.
        GameHost.onGL(app, () -> app.setHttpBatch(web.url("/b/"), web.url("/batch")));
        long mark = GameHost.logMark();
        // Both loads are issued in one GL task, and the test expects them in a single POST.
        GameHost.onGL(app, () -> {
            app.loadFile(web.url("/b/1"), 0, 0, 1, 200, 1);
            app.loadFile(web.url("/b/2"), 0, 0, 1, 200, 2);
        });
        Loopback.until(app, mark, c -> c.startsWith("JNIFileLoader.nativeOnFileDone(2,"));
        assertEquals(Arrays.asList("JNIFileLoader.nativeOnFileDone(1, byte[3], text)",
                "JNIFileLoader.nativeOnFileDone(2, byte[5], text)"),
                Loopback.calls(mark).stream().filter(c -> c.startsWith("JNIFileLoader")).collect(Collectors.toList()));
        assertEquals("POST /batch", web.requests.get(0));
        ByteBuffer sent = ByteBuffer.wrap(web.bodies.get(0)).order(ByteOrder.LITTLE_ENDIAN);
        // The posted body starts with the number of names, then holds a length-prefixed URL and a
        // length-prefixed date for each file, in the order loaded.
        assertEquals(2, sent.getInt());
        for (String path : new String[] {"/b/1", "/b/2"}) {
            byte[] name = new byte[sent.getInt()];
            sent.get(name);
            assertEquals(web.url(path), new String(name));
            sent.position(sent.getInt() + sent.position()); // the cached copy's date
        }
        // Nothing follows the second entry.
        assertEquals(0, sent.remaining());

        // /b/1 now comes from the cache; the request list below shows no fetch for it.
        assertEquals("byte[3], text", load(web.url("/b/1"), 0));
        assertEquals("byte[1], null", load(web.url("/b/3"), 0)); // alone: fetched by itself
        assertEquals(Arrays.asList("POST /batch", "GET /b/3"), web.requests);
    }

    @Test
    public void downloadPackageStoresItsFilesInTheUrlCache() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            // A directory entry alongside the one file.
            out.putNextEntry(new ZipEntry("p/"));
            out.putNextEntry(new ZipEntry("p/a.txt"));
            out.write("abc".getBytes());
        }
        web.on("/pkg.zip", 200, zip.toByteArray());
        int[] status = new int[3];
        GameHost.onGL(app, () -> {
            // The status is 0 for a package that was fetched and stored, and -3 for a URL the
            // server doesn't have.
            status[0] = app.downloadPackage(web.url("/pkg.zip"), web.url("/base/"), "Loading", "Unpacking", "Cancel");
            status[1] = app.downloadPackage(web.url("/none.zip"), web.url("/base/"), "Loading", "Unpacking", "Cancel");
            // The stored package asks for the rest; a server that ignores the range sends it whole.
            status[2] = app.downloadPackage(web.url("/pkg.zip"), web.url("/base/"), "Loading", "Unpacking", "Cancel");
        });
        assertArrayEquals(new int[] {0, -3, 0}, status);
        File stored = new File(app.mFileLoader.mCacheDir, web.url("/pkg.zip").replace('/', '_').replace(':', '_'));
        assertArrayEquals(zip.toByteArray(), Files.readAllBytes(stored.toPath()));
        // A packaged file is served under the base URL plus its zip path, with its extension as
        // the type and no server hit.
        assertEquals("byte[3], txt", load(web.url("/base/p/a.txt"), 0));
        assertEquals(0, web.hits("/base/p/a.txt"));
    }
}
