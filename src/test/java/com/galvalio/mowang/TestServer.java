/*
 * Runs one loopback HTTP server per JVM that records every request and answers with a body and
 * status that tests can set.
 */
package com.galvalio.mowang;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The tests' loopback server on port 8080, where settings.ini and vendor_settings.ini point. It
 * keeps each request as "METHOD path?query body" and answers every one with status and body.
 */
class TestServer {
    /**
     * The server can bind port 8080 only once, so later start calls reuse this instance instead of
     * creating another.
     */
    private static TestServer instance = null;
    private final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();
    volatile int status;
    volatile String body;

    static TestServer start() throws IOException {
        if (instance == null) {
            instance = new TestServer();
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8080), 0);
            // The handler reads status and body at request time on the server's own thread, which
            // is why they are volatile and can be changed after start.
            server.createContext("/", exchange -> {
                String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                // A recorded request looks like "GET /checkpoint?playerid=0&funcid=2&..." and gets
                // a space and the form only when the body is not empty.
                instance.requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + (form.isEmpty() ? "" : " " + form));
                byte[] answer = instance.body.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(instance.status, answer.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(answer);
                }
            });
            server.start();
        }
        // Every start empties the queue and restores 200 "ok", so each test sees only its own
        // requests.
        instance.requests.clear();
        instance.status = 200;
        instance.body = "ok";
        return instance;
    }

    /** The next request, waiting at most five seconds. */
    String next() throws InterruptedException {
        // This gives null if nothing arrives within the five seconds.
        return requests.poll(5, TimeUnit.SECONDS);
    }

    void clear() {
        requests.clear();
    }
}
