// Stand-in for the license server (not the real one): a loopback HTTP server that refuses every
// request, as the real one does for a key it does not know. No token is ever issued.
package standin;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class LicenseServer implements AutoCloseable {
    private final HttpServer http;

    /** Starts on a free loopback port. */
    public LicenseServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            String body = exchange.getRequestURI().getPath().equals("/v1/token")
                    ? "{\"error\":\"INVALID_KEY\",\"message\":\"this license key is not valid\"}"
                    : "{\"error\":\"NOT_ALLOWED\",\"message\":\"this license key may not do that\"}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(403, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        http.start();
    }

    /** The base URL to point lattice.license.url at. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    @Override public void close() {
        http.stop(0);
    }
}
