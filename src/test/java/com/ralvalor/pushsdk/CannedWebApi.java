package com.ralvalor.pushsdk;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;

/**
 * A web API that answers with replies the test gives, to reach the SDK's parsers with replies
 * that the stand-in never makes. Listens where pn.ipport.properties points.
 */
public class CannedWebApi implements AutoCloseable {

    /** "METHOD uri" of every request, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public volatile int status = 200;
    private final HttpServer server;

    /** reply gets "METHOD uri" and the request body and gives the reply body. */
    public CannedWebApi(BiFunction<String, String, String> reply) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
        server.createContext("/", ex -> {
            String request = ex.getRequestMethod() + " " + ex.getRequestURI();
            requests.add(request);
            byte[] bytes = reply.apply(request, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
