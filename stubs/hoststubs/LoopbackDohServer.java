package hoststubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the DNS-over-HTTPS JSON resolver (1.1.1.1) that NetEnvChecker asks: a loopback
 * HTTP server answering GET /dns-query?name=..&type=A in the dns-json format, with the A records
 * it was given for each name (NXDOMAIN, status 3, for any other name). Point the engine at it with
 * the system property "ld.doh.url" = {@link #url()}.
 */
public final class LoopbackDohServer implements AutoCloseable {
    private final HttpServer server;

    public LoopbackDohServer(Map<String, List<String>> records) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/dns-query", exchange -> {
            String name = "";
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith("name=")) {
                    name = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
                }
            }
            List<String> ips = records.get(name);
            JSONObject body = new JSONObject();
            try {
                body.put("Status", ips == null ? 3 : 0);
                JSONArray answers = new JSONArray();
                for (String ip : ips == null ? List.<String>of() : ips) {
                    answers.put(new JSONObject().put("name", name + ".").put("type", 1).put("TTL", 300).put("data", ip));
                }
                body.put("Answer", answers);
            } catch (Exception e) {
                throw new IOException(e);
            }
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/dns-json");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/dns-query";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
