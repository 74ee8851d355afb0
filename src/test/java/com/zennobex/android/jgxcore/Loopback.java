package com.zennobex.android.jgxcore;

import com.sun.net.httpserver.HttpServer;
import com.telnolor.android.m5jp.GameHost;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/** The game started, a web server on 127.0.0.1 for it, and the engine's side of a frame loop. */
final class Loopback {
    final JNIApp app;
    final HttpServer server;
    /**
     * Each value is {Integer status, byte[] body, String[] header name/value pairs}. The handler
     * casts by these positions.
     */
    final Map<String, Object[]> routes = new ConcurrentHashMap<>();
    /** "METHOD /path If-Modified-Since? X-Online-Host" per request, and each request body. */
    final List<String> requests = new CopyOnWriteArrayList<>();
    final List<byte[]> bodies = new CopyOnWriteArrayList<>();

    Loopback() throws Exception {
        // Port 0 lets the OS pick a free port; url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            Map<String, List<String>> in = ex.getRequestHeaders();
            bodies.add(ex.getRequestBody().readAllBytes());
            requests.add(ex.getRequestMethod() + " " + path
                    + (in.containsKey("If-Modified-Since") ? " " + in.get("If-Modified-Since").get(0) : "")
                    + (in.containsKey("X-Online-Host") ? " " + in.get("X-Online-Host").get(0) : ""));
            // A path with no route gets 404, an empty body and no extra headers.
            Object[] r = routes.getOrDefault(path, new Object[] {404, new byte[0], new String[0]});
            String[] headers = (String[]) r[2];
            // Headers are read in pairs, so an odd count would leave a name with no value.
            for (int i = 0; i < headers.length; i += 2) {
                ex.getResponseHeaders().add(headers[i], headers[i + 1]);
            }
            byte[] body = (byte[]) r[1];
            // For HttpServer, -1 means no body, while 0 would mean chunked output of unknown
            // length.
            ex.sendResponseHeaders((Integer) r[0], body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // The server is already listening when the game starts.
        app = GameHost.started();
    }

    /** Serves the path: status, body, then header names and values. */
    void on(String path, int status, String body, String... headers) {
        on(path, status, body.getBytes(), headers);
    }

    void on(String path, int status, byte[] body, String... headers) {
        routes.put(path, new Object[] {status, body, headers});
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    long hits(String path) {
        // The second space-separated field is the path. Matching is exact, and any appended header
        // values are ignored.
        return requests.stream().filter(r -> r.split(" ")[1].equals(path)).count();
    }

    /** Frames on the GL thread until the engine hears a call that passes the test; returns it. */
    static String until(JNIApp app, long mark, Predicate<String> test) {
        // The lambda can only write through this one-slot array.
        String[] found = {null};
        GameHost.idleUntil(() -> {
            // Each check first advances one frame, so callbacks queued for the engine are
            // delivered before the log is scanned.
            GameHost.frames(app, 1);
            for (String call : calls(mark)) {
                if (test.test(call)) {
                    found[0] = call;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    static List<String> calls(long mark) {
        try {
            return GameHost.engineCalls(mark);
        } catch (Exception e) {
            // Wrapping the exception as an AssertionError lets this be called from lambdas with no
            // throws clause.
            throw new AssertionError(e);
        }
    }
}
