// Stand-in for the tunnel server (the far end of the app's local tunnel, which can't be had here):
// on 127.0.0.1 it speaks the six HTTP-looking transports of com.mitavio.proxy.MitavioTunnelClient
// on one port (tree_port), plain or TLS (Conscrypt, with the self-signed tunnel.p12 beside this
// file), and ProxyHandler's SOCKS handshake on another (the pad proxy port). It relays both to an
// echo server it starts itself, which stands for the VPN server.
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

import org.conscrypt.Conscrypt;

public class TunnelServer implements Closeable {
    /** Relative to the working directory, which is the project's root for tests and main. */
    public static final String KEYSTORE = "stubs/standin/tunnel.p12";
    private static final char[] KEYSTORE_PASSWORD = "standin".toCharArray();
    private static final byte MARKER = -99;
    private static final int TLS_HANDSHAKE = 0x16;

    private final ServerSocket tunnel;
    private final ServerSocket socks;
    private final ServerSocket echo;
    /** Internal: ends the TLS of connections the tunnel port pipes to it. */
    private final ServerSocket tls;
    /** Dual sessions waiting for their second connection, by the ID in the request path. */
    private final Map<String, Session> waiting = new HashMap<>();
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();

    /**
     * Starts the tunnel port, the SOCKS port and the echo server on 127.0.0.1; port 0 picks a
     * free one (see the getters). close() stops all and closes open connections.
     */
    public static TunnelServer start(int tunnelPort, int socksPort) throws IOException {
        return new TunnelServer(tunnelPort, socksPort);
    }

    private TunnelServer(int tunnelPort, int socksPort) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        tls = tlsServerSocketFactory().createServerSocket(0, 50, loopback);
        tunnel = new ServerSocket(tunnelPort, 50, loopback);
        socks = new ServerSocket(socksPort, 50, loopback);
        echo = new ServerSocket(0, 50, loopback);
        acceptLoop(tls, socket -> serveHttp(socket, socket.getInputStream()));
        acceptLoop(tunnel, this::serveTunnel);
        acceptLoop(socks, this::serveSocks);
        acceptLoop(echo, this::serveEcho);
    }

    public int getTunnelPort() {
        return tunnel.getLocalPort();
    }

    public int getSocksPort() {
        return socks.getLocalPort();
    }

    public int getEchoPort() {
        return echo.getLocalPort();
    }

    @Override
    public void close() {
        closeQuietly(tunnel);
        closeQuietly(socks);
        closeQuietly(echo);
        closeQuietly(tls);
        for (Socket socket : open) {
            closeQuietly(socket);
        }
    }

    /** Arguments: tunnel port, SOCKS port (0 picks a free one). Runs until killed. */
    public static void main(String[] args) throws Exception {
        TunnelServer server = start(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        System.out.println("Tunnel server stand-in on 127.0.0.1: tunnel port "
                + server.getTunnelPort() + ", SOCKS port " + server.getSocksPort()
                + ", echo port " + server.getEchoPort());
        Thread.currentThread().join();
    }

    private interface Handler {
        void serve(Socket socket) throws IOException;
    }

    private void acceptLoop(ServerSocket serverSocket, Handler handler) {
        daemon(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    open.add(socket);
                    daemon(() -> {
                        try {
                            handler.serve(socket);
                        } catch (IOException | RuntimeException e) {
                            closeQuietly(socket);
                        }
                    });
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    /**
     * One connection of the tunnel port. When its first byte starts a TLS handshake, the raw
     * bytes are piped to the internal TLS port, which serves the decrypted connection.
     */
    private void serveTunnel(Socket socket) throws IOException {
        InputStream raw = socket.getInputStream();
        int first = raw.read();
        if (first == -1) {
            closeQuietly(socket);
            return;
        }
        if (first == TLS_HANDSHAKE) {
            Socket inner = new Socket(InetAddress.getLoopbackAddress(), tls.getLocalPort());
            open.add(inner);
            inner.getOutputStream().write(first);
            List<Socket> pair = Arrays.asList(socket, inner);
            daemon(() -> copy(raw, inner, pair));
            copy(inner.getInputStream(), socket, pair);
        } else {
            serveHttp(socket, new SequenceInputStream(
                    new ByteArrayInputStream(new byte[]{(byte) first}), raw));
        }
    }

    /** A request head, the answering head, then frames. */
    private void serveHttp(Socket connection, InputStream input) throws IOException {
        InputStream in = new BufferedInputStream(input);
        String[] requestLine = readLine(in).split(" ");
        boolean upgrade = false;
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            if (line.toLowerCase(Locale.ROOT).startsWith("upgrade:")) {
                upgrade = true;
            }
        }
        OutputStream out = connection.getOutputStream();
        out.write((upgrade
                ? "HTTP/1.1 101 Switching Protocols\r\nConnection: Upgrade\r\n"
                        + "Upgrade: websocket\r\n\r\n"
                : "HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII));
        out.flush();

        // "/ID" carries both ways, "/ID/up" and "/ID/down" one way each.
        String[] path = requestLine[1].substring(1).split("/");
        if (path.length == 1) {
            Session session = new Session(connection);
            daemon(() -> fromClient(in, session));
            toClient(out, session);
            return;
        }
        Session session;
        synchronized (waiting) {
            session = waiting.remove(path[0]);
            if (session == null) {
                session = new Session(connection);
                waiting.put(path[0], session);
            } else {
                session.sockets.add(connection);
            }
        }
        if ("up".equals(path[1])) {
            fromClient(in, session);
        } else {
            toClient(out, session);
        }
    }

    /** Decoded frames to the echo peer; an empty frame is followed by a dummy frame, dropped. */
    private void fromClient(InputStream in, Session session) {
        try {
            OutputStream echoOut = session.echo.getOutputStream();
            byte[] data;
            while ((data = readFrame(in)) != null) {
                if (data.length == 0) {
                    readFrame(in);
                    continue;
                }
                echoOut.write(data);
                echoOut.flush();
            }
        } catch (IOException ignored) {
        } finally {
            close(session.sockets);
        }
    }

    /** The echo peer's bytes to the client, one frame per read. */
    private void toClient(OutputStream out, Session session) {
        try {
            InputStream echoIn = session.echo.getInputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = echoIn.read(buffer)) != -1) {
                out.write(encode(Arrays.copyOf(buffer, read)));
                out.flush();
            }
        } catch (IOException ignored) {
        } finally {
            close(session.sockets);
        }
    }

    /**
     * ProxyHandler's handshake: 05 01 01 answered with 05 01, then seven bytes (address and
     * port) answered with a ten-byte success reply; after that raw bytes both ways.
     */
    private void serveSocks(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        byte[] greeting = new byte[3];
        in.readFully(greeting);
        if (greeting[0] != 5) {
            closeQuietly(socket);
            return;
        }
        out.write(new byte[]{5, greeting[2]});
        in.readFully(new byte[7]);
        out.write(new byte[]{5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
        out.flush();
        Session session = new Session(socket);
        daemon(() -> copy(in, session.echo, session.sockets));
        copy(session.echo.getInputStream(), socket, session.sockets);
    }

    private void serveEcho(Socket socket) throws IOException {
        copy(socket.getInputStream(), socket, Collections.singletonList(socket));
    }

    /** Copies until either side ends, then closes closeAtEnd. */
    private void copy(InputStream in, Socket to, List<Socket> closeAtEnd) {
        try {
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                out.flush();
            }
        } catch (IOException ignored) {
        } finally {
            close(closeAtEnd);
        }
    }

    /** One client's connections and its own connection to the echo peer; closed together. */
    private final class Session {
        final Socket echo;
        final List<Socket> sockets = new CopyOnWriteArrayList<>();

        Session(Socket client) throws IOException {
            echo = new Socket(InetAddress.getLoopbackAddress(), getEchoPort());
            open.add(echo);
            sockets.add(echo);
            sockets.add(client);
        }
    }

    private void close(List<Socket> sockets) {
        for (Socket socket : sockets) {
            closeQuietly(socket);
        }
    }

    private static byte[] encode(byte[] data) {
        byte[] text = Base64.getEncoder().encode(data);
        byte[] frame = Arrays.copyOf(text, text.length + 4);
        Arrays.fill(frame, text.length, frame.length, MARKER);
        return frame;
    }

    /** Bytes through the next four marker bytes, decoded; null at end of stream. */
    private static byte[] readFrame(InputStream in) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        int markers = 0;
        while (markers < 4) {
            int read = in.read();
            if (read == -1) {
                return null;
            }
            if ((byte) read == MARKER) {
                markers++;
            } else {
                // Marker bytes never occur in Base64 text, so a partial run is not expected.
                markers = 0;
                text.write(read);
            }
        }
        // The app's Base64 has line breaks, which the MIME decoder skips.
        return Base64.getMimeDecoder().decode(text.toByteArray());
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int read = in.read(); read != '\n'; read = in.read()) {
            if (read == -1) {
                throw new EOFException();
            }
            line.write(read);
        }
        String text = line.toString(StandardCharsets.US_ASCII);
        return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
    }

    private static SSLServerSocketFactory tlsServerSocketFactory() throws IOException {
        try (InputStream file = new FileInputStream(KEYSTORE)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(file, KEYSTORE_PASSWORD);
            KeyManagerFactory keys =
                    KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, KEYSTORE_PASSWORD);
            // Conscrypt, as the app uses: once ProxyServer has put Conscrypt first, the JDK's own
            // TLS can no longer start in this process.
            SSLContext context = SSLContext.getInstance("TLS", Conscrypt.newProvider());
            context.init(keys.getKeyManagers(), null, null);
            return context.getServerSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
        if (closeable instanceof Socket) {
            open.remove(closeable);
        }
    }

    private static void daemon(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
    }
}
