package com.mitavio.proxy;

import android.content.Context;
import android.util.Base64;

import com.mitavio.helper.Utils;

import de.blinkt.openvpn.Configuration;
import de.blinkt.openvpn.Storage;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Base of the six tunnel transports MitavioHttpVpnAdapter relays through. Wire format:
 * <ul>
 * <li>Each connection goes to the server's host at Remote Config tree_port: plain TCP, or TLS
 * for the HTTPS kinds (Storage's SSL protocol and ciphers; the server's self-signed certificate
 * is accepted as it is). Connect timeout: Storage socket timeout, in seconds; read timeout:
 * Storage HTTP so timeout, in milliseconds.</li>
 * <li>The client sends a request head: "POST /ID HTTP/1.1" (one connection carries both ways),
 * or for the dual kinds one connection "/ID/up" (client to server) and one "/ID/down" (server to
 * client), ID being one random name per client. Then "Host: " a random name, "Content-Length: "
 * a random number (POST only), Storage's http header when set, header-count lines
 * "X-name: name" of random names, and an empty line. The server answers with a head, read
 * with Utils.readHeaders: "HTTP/1.1 200 OK".</li>
 * <li>The socket kinds ask both connections to switch protocols as a web socket does: GET with
 * "Connection: Upgrade" and "Upgrade: websocket"; the server answers
 * "HTTP/1.1 101 Switching Protocols".</li>
 * <li>After the heads, bytes travel in frames of Utils.encode (Base64, then four -99 bytes),
 * read back with Utils.decode. The client never sends an empty frame for data: an empty frame
 * announces a dummy packet, and the server drops the frame after it.</li>
 * </ul>
 */
public abstract class MitavioTunnelClient {
    private static final int MIN_CONTENT_LENGTH = 10000;
    private static final int MAX_CONTENT_LENGTH = 100000;

    /**
     * Tunnel servers use self-signed certificates and the app holds none to check them against.
     */
    private static final TrustManager TUNNEL_SERVER_TRUST = new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    };

    protected final Storage storage;
    private final String host;
    private final boolean tls;
    private final boolean dual;
    private final boolean upgrade;
    private final String id = Utils.getRandomHost();
    private Socket upSocket;
    private Socket downSocket;
    private InputStream downInput;

    /**
     * @param tls     TLS on each connection
     * @param dual    one connection up and one down, instead of one for both ways
     * @param upgrade web socket style heads (the socket kinds)
     */
    protected MitavioTunnelClient(Context context, String host, boolean tls, boolean dual,
                                  boolean upgrade) {
        this.storage = new Storage(context);
        this.host = host;
        this.tls = tls;
        this.dual = dual;
        this.upgrade = upgrade;
    }

    public void open() throws IOException {
        try {
            if (dual) {
                upSocket = connect("/" + id + "/up");
                downSocket = connect("/" + id + "/down");
            } else {
                upSocket = connect("/" + id);
                downSocket = upSocket;
            }
        } catch (IOException | RuntimeException e) {
            close();
            throw e;
        }
    }

    /**
     * Sends one dummy packet: an empty frame, then the padding's frame.
     */
    public void writeDummy(byte[] padding) throws IOException {
        OutputStream out = upSocket.getOutputStream();
        out.write(Utils.encode(new byte[0], Base64.DEFAULT));
        out.write(Utils.encode(padding, Base64.DEFAULT));
        out.flush();
    }

    /**
     * Each write goes out as one frame. Closing it closes the client.
     */
    public OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                if (len == 0) return;
                OutputStream out = upSocket.getOutputStream();
                out.write(Utils.encode(Arrays.copyOfRange(b, off, off + len), Base64.DEFAULT));
                out.flush();
            }

            @Override
            public void close() {
                MitavioTunnelClient.this.close();
            }
        };
    }

    /**
     * The decoded bytes of the server's frames. Closing it closes the client.
     */
    public InputStream getInputStream() {
        return new InputStream() {
            private byte[] frame = new byte[0];
            private int position;

            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (len == 0) return 0;
                while (position == frame.length) {
                    frame = readFrame(downInput);
                    position = 0;
                    if (frame == null) {
                        frame = new byte[0];
                        return -1;
                    }
                }
                int count = Math.min(len, frame.length - position);
                System.arraycopy(frame, position, b, off, count);
                position += count;
                return count;
            }

            @Override
            public void close() {
                MitavioTunnelClient.this.close();
            }
        };
    }

    public void close() {
        Relay.closeQuietly(upSocket);
        Relay.closeQuietly(downSocket);
    }

    private Socket connect(String path) throws IOException {
        int port = Integer.parseInt(
                Configuration.getRemoteConfig().getString(Configuration.PORT).trim());
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), storage.getSocketTimeOut() * 1000);
            socket.setSoTimeout(storage.getHttpSoTimeout());
            if (tls) {
                socket = startTls(socket, port);
            }
            OutputStream out = socket.getOutputStream();
            out.write(head(path).getBytes(StandardCharsets.US_ASCII));
            out.flush();
            InputStream in = new BufferedInputStream(socket.getInputStream());
            Utils.readHeaders(in);
            // The down connection is opened last, so its stream is the one kept for reading.
            downInput = in;
            return socket;
        } catch (IOException | RuntimeException e) {
            Relay.closeQuietly(socket);
            throw e;
        }
    }

    private Socket startTls(Socket socket, int port) throws IOException {
        try {
            SSLContext sslContext = SSLContext.getInstance(storage.getSSLprotocol());
            sslContext.init(null, new TrustManager[]{TUNNEL_SERVER_TRUST}, null);
            SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory()
                    .createSocket(socket, host, port, true);
            String cipher = storage.getCipher().trim();
            if (!cipher.isEmpty()) {
                sslSocket.setEnabledCipherSuites(cipher.split("\\s*,\\s*"));
            }
            sslSocket.startHandshake();
            return sslSocket;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private String head(String path) {
        boolean post = !upgrade && !path.endsWith("/down");
        StringBuilder head = new StringBuilder();
        head.append(post ? "POST " : "GET ").append(path).append(" HTTP/1.1\r\n");
        head.append("Host: ").append(Utils.getRandomHost()).append("\r\n");
        if (post) {
            head.append("Content-Length: ")
                    .append(Utils.getRandomLength(MIN_CONTENT_LENGTH, MAX_CONTENT_LENGTH))
                    .append("\r\n");
        }
        if (upgrade) {
            head.append("Connection: Upgrade\r\nUpgrade: websocket\r\n");
        }
        String header = storage.getHttpHeader().trim();
        if (!header.isEmpty()) {
            head.append(header).append("\r\n");
        }
        for (int i = 0; i < storage.getHttpHeaderCount(); i++) {
            head.append("X-").append(Utils.getRandomHost()).append(": ")
                    .append(Utils.getRandomHost()).append("\r\n");
        }
        return head.append("\r\n").toString();
    }

    /**
     * Reads through the next four -99 bytes and decodes the frame; null at end of stream.
     */
    private static byte[] readFrame(InputStream in) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        int markers = 0;
        while (markers < 4) {
            int read = in.read();
            if (read == -1) return null;
            frame.write(read);
            markers = (byte) read == -99 ? markers + 1 : 0;
        }
        byte[] data = Utils.decode(frame.toByteArray());
        if (data == null) throw new IOException("Invalid frame");
        return data;
    }
}
