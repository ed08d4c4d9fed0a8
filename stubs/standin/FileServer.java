/*
 * Stand-in file server on 127.0.0.1: serves named byte contents with Content-Length and byte
 * Range requests, for downloads and streams.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FileServer implements HttpHandler, AutoCloseable {
    /**
     * Only a single bytes=first-[last] range matches here. A suffix range such as bytes=-500, or a
     * list of ranges, falls through to the whole body with status 200. HTTP defines bytes=-500 as
     * the last 500 bytes, and it lets a server answer a list of ranges with a multipart response
     * of several parts.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public final Map<String, String> types = new ConcurrentHashMap<>();
    /** The Range header of each request that had one. */
    public final java.util.List<String> ranges = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final HttpServer server;

    public FileServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
    }

    /**
     * An MPEG-TS stream of the given rate and length: 188-byte packets on one PID, a PCR in the
     * adaptation field of every 20th packet.
     */
    public static byte[] transportStream(long bitsPerSecond, int seconds) {
        int packets = (int) (bitsPerSecond * seconds / 8 / 188);
        byte[] stream = new byte[packets * 188];
        for (int index = 0; index < packets; index++) {
            int at = index * 188;
            stream[at] = 0x47;
            stream[at + 1] = 0x01;
            stream[at + 2] = 0x00;
            boolean pcr = index % 20 == 0;
            stream[at + 3] = (byte) ((pcr ? 0x30 : 0x10) | (index & 0x0f));
            if (pcr) {
                long ticks = index * 188L * 8L * 27_000_000L / bitsPerSecond;
                long base = ticks / 300;
                long extension = ticks % 300;
                stream[at + 4] = 7;
                stream[at + 5] = 0x10;
                stream[at + 6] = (byte) (base >> 25);
                stream[at + 7] = (byte) (base >> 17);
                stream[at + 8] = (byte) (base >> 9);
                stream[at + 9] = (byte) (base >> 1);
                stream[at + 10] = (byte) (((base & 1) << 7) | 0x7e | (extension >> 8));
                stream[at + 11] = (byte) extension;
            }
        }
        return stream;
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        serve(exchange, exchange.getRequestURI().getPath());
    }

    void serve(HttpExchange exchange, String path) throws IOException {
        byte[] body = files.get(path);
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        int from = 0;
        int to = body.length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher matcher = range == null ? null : RANGE.matcher(range);
        boolean partial = matcher != null && matcher.matches();
        if (range != null) ranges.add(range);
        if (partial) {
            from = Integer.parseInt(matcher.group(1));
            if (!matcher.group(2).isEmpty()) to = Math.min(to, Integer.parseInt(matcher.group(2)));
            if (from > to) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                exchange.sendResponseHeaders(416, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
        }
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.getResponseHeaders().set("Content-Type", types.getOrDefault(path, "application/octet-stream"));
        exchange.sendResponseHeaders(partial ? 206 : 200, to - from + 1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body, from, to - from + 1);
        } catch (IOException closedByClient) {
            // The client may stop reading early, as a probe does.
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
