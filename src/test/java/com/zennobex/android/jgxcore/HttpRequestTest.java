/*
 * Exercises JNIApp.httpRequest and JNIHttpHub against a local Loopback server. The engine's
 * callbacks are logged as nativeHttpStub Open, Done, Error and Cancel calls carrying the request
 * id, which the tests wait for and compare. engineOn wraps a request's listener to act inside the
 * callbacks as the engine would. It sets a POST body on open and records the status, a header and
 * the body on done, then passes each call on to the original listener. Other tests cover queue
 * priority, failed connections, proxies set through setHttpProxy or system properties, and cancel
 * and Reset.
 */
package com.zennobex.android.jgxcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telnolor.android.m5jp.GameHost;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The engine's HTTP requests through JNIHttpHub and its worker threads. */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    /**
     * Prefix of every hub callback in the log; the kind and id follow, as in
     * nativeHttpStubDone(7).
     */
    private static final String HUB = "JNIHttpHub.nativeHttpStub";
    private Loopback web;
    private JNIApp app;

    @Before
    public void start() throws Exception {
        web = new Loopback();
        app = web.app;
        web.on("/p", 200, "p");
    }

    @After
    public void stop() {
        web.server.stop(0);
    }

    /** Plays the engine inside its callbacks: posts on open, reads the stub when done. */
    private static String[] engineOn(Object request, byte[] post) {
        // One-element array so the Done callback, which runs later, can hand its summary back.
        String[] heard = {null};
        JNIHttpStub stub = (JNIHttpStub) request;
        // The engine's own listener; every override passes the call on to it, so the logged
        // callbacks are unchanged.
        JNIHttpListener engine = stub.getListener();
        stub.setListener(new JNIHttpListener() {
            public int OnHttpOpen(JNIHttpStub s) {
                if (post != null) {
                    // The method and body are set in OnHttpOpen, and the test expects the server
                    // to receive them.
                    s.setMethod("post");
                    s.setRequestContent(post);
                }
                return engine.OnHttpOpen(s);
            }

            public int OnHttpDone(JNIHttpStub s) {
                byte[] body = s.getRespondContent();
                // Status, X-Tag header and body as text; a missing header or body appears as
                // "null".
                heard[0] = s.getStatusCode() + " " + s.getRespondHeader("X-Tag") + " "
                        + (body == null ? null : new String(body));
                return engine.OnHttpDone(s);
            }

            public int OnHttpError(JNIHttpStub s) {
                return engine.OnHttpError(s);
            }

            public int OnHttpCancel(JNIHttpStub s) {
                return engine.OnHttpCancel(s);
            }
        });
        return heard;
    }

    private static List<String> hubCalls(long mark, String kind) {
        return Loopback.calls(mark).stream().filter(c -> c.startsWith(HUB + kind)).collect(Collectors.toList());
    }

    @Test
    public void engineRequestOpensPostsAndEndsWithTheGunzippedReply() throws Exception {
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write("zipped reply".getBytes());
        }
        web.on("/z", 200, gz.toByteArray(), "Content-Encoding", "gzip", "X-Tag", "t1");
        web.on("/i", 200, "as is", "Content-Encoding", "identity");
        long mark = GameHost.logMark();
        String[][] heard = new String[3][];
        GameHost.onGL(app, () -> {
            // /z replies gzip-encoded, and the body heard is the unzipped text.
            heard[0] = engineOn(app.httpRequest(web.url("/z"), 7, 1, 100, 0), "k=v".getBytes());
            // /none isn't registered, yet its 404 with no header and no body still ends in Done.
            heard[1] = engineOn(app.httpRequest(web.url("/none"), 8, 1, 100, 0), null);
            heard[2] = engineOn(app.httpRequest(web.url("/i"), 9, 1, 100, 0), null);
        });
        Loopback.until(app, mark, (HUB + "Done(7)")::equals);
        Loopback.until(app, mark, (HUB + "Done(8)")::equals);
        // Either ending is waited for, but the assertion below then needs 200 with the body as
        // sent.
        Loopback.until(app, mark, c -> c.matches(HUB + "(Done|Error)\\(9\\)"));
        List<String> calls = Loopback.calls(mark);
        assertTrue(calls.indexOf(HUB + "Open(7)") >= 0);
        // Open must come before Done for the same request.
        assertTrue(calls.indexOf(HUB + "Open(7)") < calls.indexOf(HUB + "Done(7)"));
        assertEquals("200 t1 zipped reply", heard[0][0]);
        assertEquals("404 null null", heard[1][0]);
        assertEquals("200 null as is", heard[2][0]);
        assertTrue(web.requests.contains("POST /z"));
        assertTrue(web.bodies.stream().anyMatch(b -> new String(b).equals("k=v")));
    }

    @Test
    public void queuedRequestsGoHigherPriorityFirst() {
        String url = web.url("/p");
        long mark = GameHost.logMark();
        GameHost.onGL(app, () -> app.httpRequest(url, 1, 0, 9, 0));
        Loopback.until(app, mark, (HUB + "Open(1)")::equals);
        // The sync worker now holds request 1 until its done notice is delivered.
        GameHost.onGL(app, () -> {
            // With the worker busy, 2, 3 and 4 queue and start by their fourth argument, highest
            // first: 5, then 3, then 1.
            app.httpRequest(url, 2, 0, 1, 0);
            app.httpRequest(url, 3, 0, 5, 0);
            app.httpRequest(url, 4, 0, 3, 0);
        });
        Loopback.until(app, mark, (HUB + "Done(2)")::equals);
        assertEquals(Arrays.asList(HUB + "Open(1)", HUB + "Open(3)", HUB + "Open(4)", HUB + "Open(2)"),
                hubCalls(mark, "Open"));
    }

    @Test
    public void failuresEndInErrorAndTheProxyCarriesTheHost() {
        long mark = GameHost.logMark();
        GameHost.onGL(app, () -> {
            // Port 1 refuses the connection. The test expects Open and then Error for request 1,
            // but Error with no Open for request 2.
            app.httpRequest("http://127.0.0.1:1/x", 1, 1, 100, 0);
            app.httpRequest("http://localhost/x", 2, 1, 100, 0);
        });
        Loopback.until(app, mark, (HUB + "Error(1)")::equals);
        Loopback.until(app, mark, (HUB + "Error(2)")::equals);
        assertEquals(Arrays.asList(HUB + "Open(1)"), hubCalls(mark, "Open"));

        GameHost.onGL(app, () -> {
            app.setHttpProxy(web.url("").substring(7));
            app.httpRequest("http://game.example.com/p", 3, 1, 100, 0);
        });
        Loopback.until(app, mark, (HUB + "Done(3)")::equals);
        // A URL with no path is asked for as /.
        GameHost.onGL(app, () -> app.httpRequest("http://game.example.com", 4, 1, 100, 0));
        Loopback.until(app, mark, c -> c.matches(HUB + "(Done|Error)\\(4\\)"));
        // Wi-Fi on but not connected (as here): the system's proxy carries the host.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + web.server.getAddress().getPort());
        try {
            GameHost.onGL(app, () -> {
                app.setHttpProxy("");
                app.httpRequest("http://game.example.com/p", 5, 1, 100, 0);
            });
            Loopback.until(app, mark, c -> c.matches(HUB + "(Done|Error)\\(5\\)"));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        // Each proxied request reaches the server with game.example.com as its host.
        assertEquals(Arrays.asList("GET /p game.example.com", "GET / game.example.com", "GET /p game.example.com"),
                web.requests);
    }

    @Test
    public void cancelledAndResetRequestsGoQuiet() {
        String url = web.url("/p");
        long mark = GameHost.logMark();
        GameHost.onGL(app, () -> {
            ((JNIHttpStub) app.httpRequest(url, 1, 1, 100, 0)).cancel();
            app.httpRequest(url, 2, 0, 9, 0);
        });
        Loopback.until(app, mark, (HUB + "Open(2)")::equals);
        GameHost.onGL(app, () -> {
            // Reset comes while 2 is running and 3 is waiting, and neither one ever reports Done.
            app.httpRequest(url, 3, 0, 9, 0);
            app.mHttpHub.Reset();
        });
        // Reset tells the engine at once of the queued request, then of the running one.
        assertEquals(Arrays.asList(HUB + "Cancel(3)", HUB + "Cancel(2)"), hubCalls(mark, "Cancel"));
        // The hub still works after Reset: request 4 opens and is the only one that reports Done.
        GameHost.onGL(app, () -> app.httpRequest(url, 4, 1, 100, 0));
        Loopback.until(app, mark, (HUB + "Done(4)")::equals);
        assertEquals(Arrays.asList(HUB + "Open(2)", HUB + "Open(4)"), hubCalls(mark, "Open"));
        assertEquals(Arrays.asList(HUB + "Done(4)"), hubCalls(mark, "Done"));
        assertFalse(Loopback.calls(mark).contains(HUB + "Cancel(1)"));
    }
}
