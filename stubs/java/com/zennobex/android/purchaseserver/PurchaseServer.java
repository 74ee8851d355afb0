// Stand-in for the game's payment server that KZPurchase talks to, which cannot be had here. On
// 127.0.0.1 it issues order ids, serves a pay page that takes no money and closes through the
// page's `purchase` interface, answers an order it issued as not paid (-1), one confirmed as
// already confirmed (2), an unknown id as invalid (-4), and records confirmations. Only a test's
// own call makes it answer otherwise: markPaid (paid, 1) or setFailing (HTTP 500 to everything).
// By hand: java -cp target/classes com.zennobex.android.purchaseserver.PurchaseServer 8080
package com.zennobex.android.purchaseserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Every request is logged as its path and id in arrival order, failing ones included. Form fields
 * come from the body and then the query string, so a query value overrides a body value with the
 * same key. Order ids count up from 1 as getPayid issues them, and payComplete sets any issued
 * order to 2 whether or not it was paid.
 */
public class PurchaseServer {
    private final HttpServer server;
    private final Map<String, Integer> orders = new HashMap<>(); // issued id -> status
    private final List<String> requests = new ArrayList<>();     // "path id(s)", in order
    private boolean failing;

    public PurchaseServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        PurchaseServer server = new PurchaseServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.properties().forEach((name, url) -> System.out.println(name + "=" + url));
    }

    /** The KZPURCHASE_* properties that lead KZPurchase here. */
    public Map<String, String> properties() {
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        Map<String, String> map = new LinkedHashMap<>();
        map.put("KZPURCHASE_REQUESTORDER_URL", base + "/pay/getPayid");
        map.put("KZPURCHASE_GETORDERSSTATUS_URL", base + "/pay/queryOrdersStatus");
        map.put("KZPURCHASE_CONFIRMORDER_URL", base + "/pay/payComplete");
        map.put("KZPURCHASE_WEBSERVICE_URL", base + "/m/pay.do");
        return map;
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void markPaid(String payId) {
        orders.replace(payId, -1, 1);
    }

    public synchronized void setFailing(boolean failing) {
        this.failing = failing;
    }

    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    private synchronized String answer(String path, Map<String, String> form) {
        String id = form.getOrDefault("payId", form.getOrDefault("payIds", ""));
        if (path.endsWith("/getPayid") && !failing) {
            id = String.valueOf(orders.size() + 1);
            orders.put(id, -1);
        }
        requests.add(path + " " + id);
        if (failing) {
            return null;
        } else if (path.endsWith("/getPayid")) {
            return "{\"payId\":\"" + id + "\",\"time\":\"" + System.currentTimeMillis() / 1000 + "\"}";
        } else if (path.endsWith("/queryOrdersStatus")) {
            StringBuilder array = new StringBuilder("[");
            for (String one : id.split(",")) {
                // For payIds "1,9", with only order 1 issued and unpaid, this builds
                // [{"payId":"1","status":-1},{"payId":"9","status":-4}].
                array.append(array.length() > 1 ? "," : "").append("{\"payId\":\"").append(one)
                        .append("\",\"status\":").append(orders.getOrDefault(one, -4)).append('}');
            }
            return array.append(']').toString();
        } else if (path.endsWith("/payComplete")) {
            orders.computeIfPresent(id, (k, status) -> 2);
            return "{\"payId\":\"" + id + "\",\"status\":" + orders.getOrDefault(id, -4) + "}";
        } else if (path.endsWith("/pay.do")) {
            return "<html><body><p>This stand-in takes no money.</p>"
                    + "<button onclick=\"purchase.closePage()\">Close</button></body></html>";
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (exchange.getRequestURI().getRawQuery() != null) {
            query += "&" + exchange.getRequestURI().getRawQuery();
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        String path = exchange.getRequestURI().getPath();
        String answer = answer(path, form);
        byte[] body = (answer == null ? "error" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                (path.endsWith(".do") ? "text/html" : "application/json") + "; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 500 : 200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
