package com.cydato.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * STAND-IN for the Slack, Teams and generic webhook endpoints that the sentinel's reporter posts
 * to: an HTTP server on 127.0.0.1 that answers every POST with 200, keeps it as
 * {@code "<path> <body>"} and prints it.
 *
 * <p>Run: {@code java -cp target/classes com.cydato.stubs.WebhookReceiver 9099}
 */
public final class WebhookReceiver implements AutoCloseable {

    private final HttpServer server;
    private final List<String> posts = new CopyOnWriteArrayList<>();

    /** Starts listening on the port (0 picks a free one). */
    public WebhookReceiver(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String post = exchange.getRequestURI().getPath() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            posts.add(post);
            System.out.println(post);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Every post received so far, oldest first. */
    public List<String> posts() {
        return List.copyOf(posts);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new WebhookReceiver(args.length > 0 ? Integer.parseInt(args[0]) : 9099);
    }
}
