// Stand-in for the ad config server (http://adconfig.example/config.do), which can't be had here.
// Start: java stubs/server/adconfig/ConfigServer.java PORT DIR
// A POST to /config.do with the form field bid=<package name> is answered with DIR/<bid>.json, or 404.
// The library reaches it as its HTTP proxy: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
package adconfig;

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

public class ConfigServer {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path dir = Paths.get(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/config.do", exchange -> answer(exchange, dir));
        server.start();
        System.out.println("Config server on 127.0.0.1:" + port + ", serving " + dir.toAbsolutePath());
    }

    private static void answer(HttpExchange exchange, Path dir) throws IOException {
        String bid = null;
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2 && kv[0].equals("bid")) {
                bid = URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
            }
        }
        Path file = bid == null ? null : dir.resolve(bid + ".json");
        boolean found = exchange.getRequestMethod().equals("POST") && file != null && Files.isRegularFile(file);
        byte[] body = found ? Files.readAllBytes(file) : "not found".getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", found ? "application/json; charset=UTF-8" : "text/plain");
        exchange.sendResponseHeaders(found ? 200 : 404, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
