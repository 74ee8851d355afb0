package com.zennobex.android.jgxcore;

import com.sun.net.httpserver.HttpServer;
import com.telnolor.android.m5jp.GameHost;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/** A web server on 127.0.0.1 for the tests, and the engine's side of a frame loop. */
final class Loopback {
    final HttpServer server;
    final Map<String, Object[]> routes = new ConcurrentHashMap<>();
    /** "METHOD /path If-Modified-Since? X-Online-Host" per request, and each request body. */
    final List<String> requests = new CopyOnWriteArrayList<>();
    final List<byte[]> bodies = new CopyOnWriteArrayList<>();

    Loopback() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            bodies.add(ex.getRequestBody().readAllBytes());
            requests.add(ex.getRequestMethod() + " " + path
                    + (ex.getRequestHeaders().containsKey("If-Modified-Since") ? " ims" : "")
                    + (ex.getRequestHeaders().containsKey("X-Online-Host")
                            ? " " + ex.getRequestHeaders().getFirst("X-Online-Host") : ""));
            Object[] r = routes.getOrDefault(path, new Object[] {404, new byte[0]});
            for (int i = 2; i < r.length; i += 2) {
                ex.getResponseHeaders().add((String) r[i], (String) r[i + 1]);
            }
            byte[] body = (byte[]) r[1];
            ex.sendResponseHeaders((Integer) r[0], body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
    }

    /** Serves the path: status, body, then header names and values. */
    void on(String path, int status, String body, String... headers) throws Exception {
        on(path, status, body.getBytes("UTF-8"), headers);
    }

    void on(String path, int status, byte[] body, String... headers) {
        Object[] r = new Object[2 + headers.length];
        r[0] = status;
        r[1] = body;
        System.arraycopy(headers, 0, r, 2, headers.length);
        routes.put(path, r);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    long hits(String path) {
        return requests.stream().filter(r -> r.split(" ")[1].equals(path)).count();
    }

    /** Frames on the GL thread until the engine hears a call that passes the test; returns it. */
    static String until(JNIApp app, long mark, Predicate<String> test) {
        String[] found = {null};
        GameHost.idleUntil(() -> {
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
            throw new AssertionError(e);
        }
    }
}
