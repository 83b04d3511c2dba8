/*
 * Stand-in for the ad server that RentavikView asks for ads (not the server itself): a small HTTP
 * server on loopback that answers /zone?pub=..&zone=.. with zones/<zone>.json, where {base} stands
 * for its own address; serves the other files of its folder (asked with ?chunked, without their
 * length, as a streaming server does); answers /track/... and /landing; lists
 * what it got at /requests. It prints each request it gets.
 *
 * Run: java stubs/adserver/AdServer.java [port] [folder]   (defaults: 8642, stubs/adserver)
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class AdServer {

    private final List<String> mRequests = new ArrayList<String>();
    private final Path mFolder;
    private final String mBase;

    private AdServer(int port, Path folder) {
        mFolder = folder;
        mBase = "http://127.0.0.1:" + port;
    }

    public static HttpServer start(int port, Path folder) throws IOException {
        final AdServer adServer = new AdServer(port, folder);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        server.createContext("/", exchange -> {
            try {
                adServer.handle(exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("adserver: serving " + folder + " at " + adServer.mBase);
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String line = exchange.getRequestMethod() + " " + exchange.getRequestURI();
        System.out.println("adserver: " + line);
        if (path.equals("/requests")) {
            String list;
            synchronized (mRequests) {
                list = String.join("\n", mRequests);
            }
            answer(exchange, 200, "text/plain", list.getBytes(StandardCharsets.UTF_8));
            return;
        }
        synchronized (mRequests) {
            mRequests.add(line);
        }
        if (path.equals("/zone")) {
            Path zone = mFolder.resolve("zones").resolve(parameter(query, "zone") + ".json").normalize();
            if (zone.startsWith(mFolder.resolve("zones")) && Files.isRegularFile(zone)) {
                String json = new String(Files.readAllBytes(zone), StandardCharsets.UTF_8).replace("{base}", mBase);
                answer(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
            } else {
                answer(exchange, 404, "text/plain", "no such zone".getBytes(StandardCharsets.UTF_8));
            }
        } else if (path.startsWith("/track/")) {
            answer(exchange, 200, "text/plain", "tracked".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/landing")) {
            answer(exchange, 200, "text/html", "<html><body>Landing page</body></html>".getBytes(StandardCharsets.UTF_8));
        } else {
            Path file = mFolder.resolve(path.substring(1)).normalize();
            if (file.startsWith(mFolder) && Files.isRegularFile(file)) {
                String type = path.endsWith(".mp4") ? "video/mp4" : path.endsWith(".html") ? "text/html" : "application/octet-stream";
                answer(exchange, 200, type, Files.readAllBytes(file));
            } else {
                answer(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private static String parameter(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return "";
    }

    private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, "chunked".equals(exchange.getRequestURI().getRawQuery()) ? 0 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        Path folder = Paths.get(args.length > 1 ? args[1] : "stubs/adserver").toAbsolutePath().normalize();
        start(port, folder);
    }
}
