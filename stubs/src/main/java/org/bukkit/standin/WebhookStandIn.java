// Stand-in for a Discord webhook (not Bukkit API): listens on 127.0.0.1 and prints each body posted to it.
package org.bukkit.standin;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Answers every POST with 204 and prints "[webhook] BODY". Point discord.webhook-url at getUrl().
 * Console: java -cp bukkit-standin-1.0.0-server.jar org.bukkit.standin.WebhookStandIn 8089
 */
public final class WebhookStandIn {
    private final HttpServer http;
    private final List<String> bodies = new ArrayList<>();

    private WebhookStandIn(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", exchange -> {
            try (exchange) {
                if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                    exchange.sendResponseHeaders(405, -1);
                    return;
                }
                String body;
                try (InputStream in = exchange.getRequestBody()) {
                    body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                synchronized (bodies) {
                    bodies.add(body);
                    bodies.notifyAll();
                }
                System.out.println("[webhook] " + body);
                exchange.sendResponseHeaders(204, -1);
            }
        });
        http.start();
    }

    /** Starts listening; port 0 picks a free one. */
    public static WebhookStandIn start(int port) throws IOException {
        return new WebhookStandIn(port);
    }

    public void stop() {
        http.stop(0);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/webhook";
    }

    /** The bodies received so far, oldest first. */
    public List<String> getBodies() {
        synchronized (bodies) {
            return new ArrayList<>(bodies);
        }
    }

    public void clear() {
        synchronized (bodies) {
            bodies.clear();
        }
    }

    /** Waits until at least count bodies came (or the timeout passed) and returns them. */
    public List<String> awaitBodies(int count, long timeoutMillis) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
        synchronized (bodies) {
            while (bodies.size() < count) {
                long left = end - System.nanoTime();
                if (left <= 0) {
                    break;
                }
                TimeUnit.NANOSECONDS.timedWait(bodies, left);
            }
            return new ArrayList<>(bodies);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        WebhookStandIn webhook = start(port);
        System.out.println("[webhook] Listening on " + webhook.getUrl() + " (Ctrl+C to stop)");
    }
}
