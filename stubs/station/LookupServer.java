/*
 * Stand-in for the station's web API, which can't be had here. It listens on 127.0.0.1 and answers
 * POST .../GETCFSESealList (form fields TID, comma-joined, Brand and DeviceIMEI) by looking up each
 * posted TID among the seals of a data file: one seal a line, its SealNo and TID separated by
 * spaces. Run: java stubs/station/LookupServer.java PORT stubs/station/seals.txt
 */
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LookupServer {

    private final HttpServer server;
    private final List<String[]> seals = new ArrayList<>();

    private LookupServer(int port, Path sealsFile) throws IOException {
        for (String line : Files.readAllLines(sealsFile, StandardCharsets.UTF_8)) {
            String[] seal = line.trim().split("\\s+");
            if (seal.length == 2) {
                seals.add(seal);
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static LookupServer start(int port, Path sealsFile) throws IOException {
        LookupServer lookup = new LookupServer(port, sealsFile);
        lookup.server.start();
        return lookup;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("POST")
                || !exchange.getRequestURI().getPath().endsWith("/GETCFSESealList")) {
            reply(exchange, 404, "Not Found");
            return;
        }
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        if (!form.containsKey("TID")) {
            reply(exchange, 200, "{\"Msg\": \"TID is required\"}");
            return;
        }
        StringBuilder list = new StringBuilder();
        for (String tid : form.get("TID").split(",")) {
            for (String[] seal : seals) {
                if (seal[1].equalsIgnoreCase(tid.trim())) {
                    list.append(list.length() == 0 ? "" : ", ")
                            .append("{\"SealNo\": ").append(quote(seal[0]))
                            .append(", \"TID\": ").append(quote(seal[1])).append("}");
                }
            }
        }
        if (list.length() == 0) {
            reply(exchange, 200, "{\"Success\": true, \"Status\": false, \"Msg\": \"No E-Seal found for the scanned TID\"}");
        } else {
            reply(exchange, 200, "{\"Success\": true, \"Status\": true, \"ESealList\": [" + list + "]}");
        }
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void reply(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", code == 200 ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        LookupServer lookup = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Lookup server stand-in on http://127.0.0.1:" + lookup.port() + "/GETCFSESealList");
    }
}
