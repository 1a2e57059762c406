/*
 * Stand-in for the game's server, which cannot be had here: a single-file program for the JDK's
 * own HTTP server, on loopback. Run: java stubs/server/GameServer.java [port]   (8080 by default)
 * It prints one line per request (method, path and query, form body). /checkpoint answers "ok";
 * /login answers a flat table of the request's username and session, or 403 {msg="no session"}
 * when the session is empty; any other path answers 404.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class GameServer {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", GameServer::handle);
        server.start();
        System.out.println("game server stand-in listening on " + server.getAddress());
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath()
                + (query == null ? "" : "?" + query) + (body.isEmpty() ? "" : " body: " + body));
        String path = exchange.getRequestURI().getPath();
        int status = 404;
        String answer = "not found";
        if (path.equals("/checkpoint")) {
            status = 200;
            answer = "ok";
        } else if (path.equals("/login")) {
            Map<String, String> fields = parse(query);
            String session = fields.getOrDefault("session", "");
            if (session.isEmpty()) {
                status = 403;
                answer = "{msg=\"no session\"}";
            } else {
                status = 200;
                answer = "{username=\"" + fields.getOrDefault("username", "") + "\", session=\"" + session + "\"}";
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> fields = new HashMap<>();
        if (query == null) {
            return fields;
        }
        for (String pair : query.split("&")) {
            int idx = pair.indexOf('=');
            if (idx > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, idx), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(idx + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }
}
