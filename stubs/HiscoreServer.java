/*
 * STAND-IN for the game's hiscore server, which can't be had. It is not the real server: a small
 * HTTP server that keeps the scores it is sent in memory, per game and table, and answers the best
 * ones. Start it with: java stubs/HiscoreServer.java PORT
 *
 * POST /submit   body: game, table, name, score, score text and data, one a line. Files the score
 *                and answers the name it was filed under.
 * GET  /scores?game=G&table=T&count=N   answers the N best of that table, best first, as a name
 *                line and a score line each.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HiscoreServer {

    // Filed scores per "game/table", each entry { name, score }.
    private static final Map<String, List<String[]>> tables = new HashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/submit", HiscoreServer::submit);
        server.createContext("/scores", HiscoreServer::scores);
        server.start();
        System.out.println("hiscore stand-in listening on port " + args[0]);
    } // end main

    private static void submit(HttpExchange exchange) throws IOException {
        String[] lines = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("\n");
        if (!"POST".equals(exchange.getRequestMethod()) || lines.length < 4) {
            answer(exchange, 400, "");
            return;
        }
        String name = lines[2].trim();
        synchronized (tables) {
            List<String[]> table = tables.computeIfAbsent(lines[0] + "/" + lines[1], key -> new ArrayList<>());
            table.add(new String[] { name, Integer.toString(Integer.parseInt(lines[3].trim())) });
            table.sort((a, b) -> Integer.parseInt(b[1]) - Integer.parseInt(a[1]));
        }
        answer(exchange, 200, name);
    } // end submit

    private static void scores(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : String.valueOf(exchange.getRequestURI().getQuery()).split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(parts[0], parts.length > 1 ? parts[1] : "");
        }
        StringBuilder reply = new StringBuilder();
        synchronized (tables) {
            List<String[]> table = tables.getOrDefault(query.get("game") + "/" + query.get("table"), new ArrayList<>());
            int count = Integer.parseInt(query.getOrDefault("count", "3"));
            for (int i = 0; i < count && i < table.size(); ++i) {
                reply.append(table.get(i)[0]).append('\n').append(table.get(i)[1]).append('\n');
            }
        }
        answer(exchange, 200, reply.toString());
    } // end scores

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    } // end answer

} // end class
