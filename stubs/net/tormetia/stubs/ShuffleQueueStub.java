// Stand-in for the Tormetia site's fk_shuffle_queue endpoint, which PlaybackHub's queue top-up POSTs to
// and which can't be had here. It answers a POST with action=fk_shuffle_queue by a JSON array of at most
// `limit` tracks, shuffled, from a catalogue file of one JSON track a line, leaving out every id named in
// exclude[]; anything else gets 400. Run: java stubs/net/tormetia/stubs/ShuffleQueueStub.java [port] [catalogue]
package net.tormetia.stubs;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ShuffleQueueStub {
    private static final Pattern ID = Pattern.compile("\"id\"\\s*:\\s*\"?([^\",}]*)");

    /** Serves the catalogue on loopback; port 0 takes a free one (server.getAddress() tells which). */
    public static HttpServer start(int port, Path catalogue) throws IOException {
        List<String> tracks = new ArrayList<>();
        for (String line : Files.readAllLines(catalogue)) if (!line.isBlank()) tracks.add(line.trim());
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            Map<String, List<String>> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) form.computeIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
                        .add(URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
            int status = 400;
            String body = "[]";
            if ("POST".equals(exchange.getRequestMethod()) && List.of("fk_shuffle_queue").equals(form.get("action"))) {
                int limit = Integer.parseInt(form.getOrDefault("limit", List.of("25")).get(0));
                List<String> exclude = form.getOrDefault("exclude[]", List.of());
                List<String> picked = new ArrayList<>();
                for (String track : tracks) {
                    Matcher id = ID.matcher(track);
                    if (id.find() && !exclude.contains(id.group(1))) picked.add(track);
                }
                Collections.shuffle(picked);
                status = 200;
                body = "[" + String.join(",", picked.subList(0, Math.min(limit, picked.size()))) + "]";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                Path.of(args.length > 1 ? args[1] : "stubs/catalogue.jsonl"));
        System.out.println("fk_shuffle_queue stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}
