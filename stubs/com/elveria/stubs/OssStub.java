/*
 * Stand-in for the Aliyun OSS object store, which can't be had here: a small HTTP server on
 * 127.0.0.1 that serves stored objects path style (GET /bucket/key, honouring "Range: bytes=N-"),
 * answers 404 NoSuchKey for a missing key, and records the x-oss-security-token it received.
 */
package com.elveria.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OssStub implements AutoCloseable {
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private final HttpServer server;
    public volatile String receivedSecurityToken;

    public OssStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void put(String bucket, String key, byte[] content) {
        objects.put("/" + bucket + "/" + key, content);
    }

    private void handle(HttpExchange exchange) throws IOException {
        receivedSecurityToken = exchange.getRequestHeaders().getFirst("x-oss-security-token");
        String path = exchange.getRequestURI().getPath();
        byte[] content = objects.get(path);
        String range = exchange.getRequestHeaders().getFirst("Range");
        int status = 200;
        if (content == null) {
            status = 404;
            content = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>NoSuchKey</Code>"
                    + "<Message>The specified key does not exist.</Message><Key>" + path + "</Key></Error>")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/xml");
        } else if (range != null && range.startsWith("bytes=")) {
            // Only the start of the Range header is read, so "bytes=N-M" still returns everything
            // from byte N to the end, unlike OSS, which like any standard HTTP server returns only
            // bytes N through M.
            int start = Integer.parseInt(range.substring(6, range.indexOf('-')));
            exchange.getResponseHeaders().set("Content-Range",
                    "bytes " + start + "-" + (content.length - 1) + "/" + content.length);
            content = Arrays.copyOfRange(content, start, content.length);
            status = 206;
        }
        exchange.sendResponseHeaders(status, content.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(content);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
