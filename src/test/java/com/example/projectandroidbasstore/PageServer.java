package com.example.projectandroidbasstore;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import stub.StoreServer;

/**
 * Test helper: a server that the test itself runs at the stand-in's address (apps.example, that is
 * 127.0.0.1:443, with the stand-in's certificate) while the stand-in steps aside.
 */
final class PageServer implements AutoCloseable {
    private final HttpsServer server;

    PageServer(HttpHandler handler) throws Exception {
        StoreServer.stop();
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(StoreServer.context()));
        server.createContext("/", handler);
        server.start();
        // Marks 127.0.0.1:443 as served, so that the stand-in's start leaves it to this server.
        System.getProperties().put(StoreServer.RUNNING, server);
    }

    static void send(HttpExchange exchange, int code, String body) throws IOException {
        send(exchange, code, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() throws Exception {
        StoreServer.stop();
        StoreServer.start();
    }
}
