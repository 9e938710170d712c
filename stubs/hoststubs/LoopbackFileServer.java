package hoststubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the CDN that NetSpeedTest downloads from: a loopback HTTP server serving one file
 * of the given size at any path. "Range: bytes=a-b" gets 206 with that slice and
 * "Content-Range: bytes a-b/total"; with {@link #ignoreRange} set, every request gets the whole
 * file with 200. Point the engine at it with the system property "ld.speedtest.url" = {@link #url()}.
 */
public final class LoopbackFileServer implements AutoCloseable {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private final HttpServer server;
    private final byte[] file;
    public volatile boolean ignoreRange;

    public LoopbackFileServer(int size) throws IOException {
        file = new byte[size];
        for (int i = 0; i < size; i++) {
            file[i] = (byte) (i * 31 + 7);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
    }

    private void serve(HttpExchange exchange) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range == null || ignoreRange ? null : RANGE.matcher(range.trim());
        int from = 0;
        int to = file.length - 1;
        int code = 200;
        if (m != null && m.matches()) {
            from = Integer.parseInt(m.group(1));
            if (!m.group(2).isEmpty()) to = Math.min(to, Integer.parseInt(m.group(2)));
            if (from > to) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + file.length);
                exchange.sendResponseHeaders(416, -1);
                exchange.close();
                return;
            }
            code = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + file.length);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(code, to - from + 1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(file, from, to - from + 1);
        } catch (IOException ignored) {
            // the client hung up (a cancelled test)
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/file.apk";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
