package com.cymevo.DjArabOfflineMp3;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An HTTP server on 127.0.0.1 for the tests' downloads.
 */
final class AudioServer implements AutoCloseable {
    final AtomicInteger requests = new AtomicInteger();
    private final HttpServer server;

    AudioServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    /**
     * Serves body at path with the status and content type; when gate is given, the body stops
     * after its first half until the gate opens.
     */
    String serve(String path, int status, String contentType, byte[] body, CountDownLatch gate) {
        server.createContext(path, exchange -> {
            requests.incrementAndGet();
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, body.length / 2);
                out.flush();
                if (gate != null) {
                    gate.await();
                }
                out.write(body, body.length / 2, body.length - body.length / 2);
            } catch (InterruptedException | IOException e) {
                // The client went away.
            }
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    String serve(String path, byte[] body) {
        return serve(path, 200, "audio/mpeg", body, null);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
