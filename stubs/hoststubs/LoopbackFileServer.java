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
 * file with 200. Given a rate, it sends as a link of that speed would: all downloads together get
 * that many bytes a second. Point the engine at it with the system property "ld.speedtest.url" =
 * {@link #url()}.
 */
public final class LoopbackFileServer implements AutoCloseable {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private final HttpServer server;
    private final byte[] file;
    private final long bytesPerSecond;
    private long linkFreeAt;
    public volatile boolean ignoreRange;

    public LoopbackFileServer(int size) throws IOException {
        this(size, 0);
    }

    /** A server on a link of {@code bytesPerSecond} (0: as fast as loopback goes). */
    public LoopbackFileServer(int size, long bytesPerSecond) throws IOException {
        this.bytesPerSecond = bytesPerSecond;
        linkFreeAt = System.nanoTime();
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
            for (int at = from; at <= to; at += 16 * 1024) {
                int n = Math.min(16 * 1024, to - at + 1);
                pace(n);
                out.write(file, at, n);
            }
        } catch (IOException | InterruptedException ignored) {
            // the client hung up (a cancelled test), or the server stopped
        }
    }

    /** Waits until the link, shared by all downloads, has had the time to carry n more bytes. */
    private void pace(int n) throws InterruptedException {
        if (bytesPerSecond <= 0) return;
        long sendAt;
        synchronized (this) {
            linkFreeAt = Math.max(linkFreeAt, System.nanoTime()) + n * 1_000_000_000L / bytesPerSecond;
            sendAt = linkFreeAt;
        }
        long wait = sendAt - System.nanoTime();
        if (wait > 0) Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/file.apk";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
