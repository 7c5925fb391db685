/* Stand-in for the licence-key portal that unnamed.KeyVerifier asks; it refuses every key. */
package stubs.portal;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Answers every GET with HTTP 200 and the body "invalid", whatever the path and key. Run it with
 * {@code java -cp target/drabebex.jar stubs.portal.KeyPortal <port>} and point the tool at it with
 * -Ddrabebex.keyServer=http://127.0.0.1:<port>/drabebex/verify.
 */
public class KeyPortal {
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("Key portal stand-in on http://127.0.0.1:" + server.getAddress().getPort()
                + "/ (refuses every key)");
    }

    /** Starts the portal on 127.0.0.1; port 0 picks a free one. Stop it with server.stop(0). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            byte[] body = "invalid".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }
}
