package kd.bos.isc;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the source system's integration agent, the HTTP service at the address a database
 * link names (protocol, server_ip, server_port): it answers
 * {@code GET /isc/queryEasInfo/getDataCenterList} with the data-center codes it was started with,
 * as a JSON array of strings. It listens on the loopback address only, on a free port
 * ({@link #getHost()}, {@link #getPort()}); {@link #close()} stops it.
 */
public final class SourceAgentServer implements AutoCloseable {
    private final HttpServer server;

    private SourceAgentServer(HttpServer server) {
        this.server = server;
    }

    /** Starts an agent that serves these data centers. */
    public static SourceAgentServer start(List<String> dataCenters) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        List<String> codes = new ArrayList<>(dataCenters);
        server.createContext("/isc/queryEasInfo/getDataCenterList", exchange -> {
            byte[] body = JSON.toJSONString(codes).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return new SourceAgentServer(server);
    }

    public String getHost() {
        return server.getAddress().getAddress().getHostAddress();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
