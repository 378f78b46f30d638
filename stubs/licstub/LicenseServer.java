// Stand-in for the softphone's licence server, for tests and offline development.
// It ALWAYS refuses: every request (any method, any path, any body) gets HTTP 403 and the body
// "ERROR: licence refused". There is no key, setting or request that makes it accept anything.
// It binds to 127.0.0.1 only.
package licstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class LicenseServer implements AutoCloseable {
    public static final int DEFAULT_PORT = 18080;
    static final byte[] REFUSAL = "ERROR: licence refused\n".getBytes(StandardCharsets.US_ASCII);

    private final HttpServer server;

    private LicenseServer(HttpServer server) {
        this.server = server;
    }

    /** Starts a refusing server on 127.0.0.1:port (port 0 picks a free port; see {@link #port()}). */
    public static LicenseServer start(int port) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext("/", LicenseServer::refuse);
        s.start();
        return new LicenseServer(s);
    }

    private static void refuse(HttpExchange ex) throws IOException {
        try {
            ex.getRequestBody().readAllBytes();
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=us-ascii");
            if ("HEAD".equalsIgnoreCase(ex.getRequestMethod())) {
                ex.sendResponseHeaders(403, -1);
            } else {
                ex.sendResponseHeaders(403, REFUSAL.length);
                ex.getResponseBody().write(REFUSAL);
            }
        } finally {
            ex.close();
        }
    }

    /** The port actually bound. */
    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void close() {
        stop();
    }

    /** Usage: {@code java -cp target/classes licstub.LicenseServer [port]} (default 18080). */
    public static void main(String[] args) throws IOException {
        int port = DEFAULT_PORT;
        if (args.length > 0) {
            try {
                port = Integer.parseInt(args[0].replaceFirst("^port=", ""));
            } catch (NumberFormatException e) {
                System.err.println("usage: java licstub.LicenseServer [port]   (default " + DEFAULT_PORT + ")");
                System.exit(2);
            }
        }
        LicenseServer s = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("licence stand-in on http://127.0.0.1:" + s.port() + "/ - refuses every request (403)");
    }
}
