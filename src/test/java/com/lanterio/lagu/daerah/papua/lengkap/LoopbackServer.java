/*
 * Serves fixed byte bodies over HTTP on the loopback interface so tests can fetch remote lists
 * without leaving the machine. The handler counts each request path in hits before looking it up
 * in pages, so a 404 is counted too. Both maps are concurrent because tests write them while the
 * server's thread reads them.
 */
package com.lanterio.lagu.daerah.papua.lengkap;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An HTTP server on 127.0.0.1 for the tests: answers each path put in the map with its bytes
 * (status 200) and any other path with 404. It counts the requests it gets per path.
 */
final class LoopbackServer implements AutoCloseable {
    final Map<String, byte[]> pages = new ConcurrentHashMap<>();
    final Map<String, Integer> hits = new ConcurrentHashMap<>();
    private final HttpServer server;

    LoopbackServer() throws IOException {
        // Port 0 makes the system pick a free port, which url() reads back from the bound address;
        // backlog 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.merge(path, 1, Integer::sum);
            byte[] body = pages.get(path);
            // Length -1 means the 404 has no body; a 200 declares the exact length, so a 5-byte
            // page is sent with Content-Length 5.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            // A 404 opens no body stream, so closing the exchange is what ends that response.
            exchange.close();
        });
        server.start();
    }

    /** The full URL of a path on this server. */
    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    int hits(String path) {
        return hits.getOrDefault(path, 0);
    }

    @Override
    public void close() {
        // Delay 0 stops at once, without waiting for exchanges still in progress.
        server.stop(0);
    }
}
