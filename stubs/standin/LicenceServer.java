// Stand-in for the licence (key) server, which can't be had here: an HTTP server on this machine
// that answers the app's verify and key-use calls, and always refuses.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenceServer {
    public static final String REFUSAL = "Key is not valid for this device";

    /** Starts the server on 127.0.0.1:port; port 0 picks a free one (see getAddress()). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/version4-verify", LicenceServer::refuse);
        server.createContext("/version2-useKey", LicenceServer::refuse);
        server.start();
        return server;
    }

    private static void refuse(HttpExchange exchange) throws IOException {
        byte[] body = REFUSAL.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(403, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("Licence server stand-in on http://localhost:" + server.getAddress().getPort());
    }
}
