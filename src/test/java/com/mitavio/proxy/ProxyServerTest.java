/*
 * Runs ProxyServer against a local TunnelServer to check three things: the relay path, the
 * listener's life cycle, and the SOCKS request the handler builds. The ProxyServer instance is
 * static and listens on a fixed port. Each test therefore starts by closing any instance and
 * starting a fresh TunnelServer, and tear-down closes both and restores the default Remote Config.
 * Storage carries the addresses into the app: the stunnel server list, the SOCKS port and the pad
 * proxy port are written before the proxy connects.
 */
package com.mitavio.proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;


import de.blinkt.openvpn.Configuration;
import de.blinkt.openvpn.R;
import de.blinkt.openvpn.Storage;
import de.blinkt.openvpn.TestSupport;
import de.blinkt.openvpn.activities.MainActivity;
import de.blinkt.openvpn.core.VpnStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import standin.TunnelServer;

@RunWith(RobolectricTestRunner.class)
public class ProxyServerTest {
    private static final String[] PROTOCOLS = {"SOCKS", "HTTP", "HTTPS", "DUAL_HTTP",
            "DUAL_HTTPS", "SOCKET_DUAL_HTTP", "SOCKET_DUAL_HTTPS"};

    private TunnelServer tunnelServer;

    @Before
    public void setUp() throws Exception {
        // Closes any instance left by an earlier test, so the fixed listening port is free.
        ProxyServer.closeInstance();
        tunnelServer = TunnelServer.start(0, 0);
    }

    @After
    public void tearDown() throws Exception {
        ProxyServer.closeInstance();
        tunnelServer.close();
        TestSupport.remoteConfig();
    }

    // Bytes written into localhost:2412 come back unchanged through each stored protocol.
    @Test
    public void relaysBytesThroughEachProtocol() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Storage storage = new Storage(context);
        // A single host:port entry points the stunnel server list at the local tunnel server.
        storage.setStunnelServers("127.0.0.1:" + tunnelServer.getTunnelPort());
        // i * 7 cast to a byte repeats with period 256, since 7 and 256 share no factor. Every
        // byte value appears, and any shifted or altered stretch breaks the comparison.
        byte[] sent = new byte[20000];
        for (int i = 0; i < sent.length; i++) {
            sent[i] = (byte) (i * 7);
        }
        // Opens the local listener on port 2412, which the socket below connects to.
        ProxyServer.startInstance(context);
        // MainActivity stores the tunnel's settings from each fetched config (onValueChange).
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until MainActivity shows the help layout before feeding it configs.
        TestSupport.waitFor(() -> main.findViewById(R.id.lyt_help).getVisibility() == View.VISIBLE);
        for (String protocol : PROTOCOLS) {
            // The ports come from the running TunnelServer, so the stored settings point the proxy
            // at it; only PROTOCOL changes between rounds.
            TestSupport.remoteConfig(Configuration.PORT, tunnelServer.getTunnelPort(),
                    Configuration.PAD_PROXY_PORT, tunnelServer.getSocksPort(),
                    Configuration.PROTOCOL, protocol,
                    Configuration.CIPHER, "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
                    Configuration.DUMMY_PACKET_CONFIG, 2);
            // Called directly, so the new values are stored before the socket below connects.
            main.onValueChange();
            byte[] received = new byte[sent.length];
            try (Socket socket = new Socket("localhost", 2412)) {
                // A 10 s read timeout turns a stalled relay into a failing test instead of a hang.
                socket.setSoTimeout(10000);
                socket.getOutputStream().write(sent);
                // readFully blocks until all 20000 bytes are back, and throws EOFException if the
                // stream ends first.
                new DataInputStream(socket.getInputStream()).readFully(received);
            }
            assertArrayEquals(protocol, sent, received);
            // The relay logs the protocol it chose. The last such line, compared
            // case-insensitively, confirms this round used the stored protocol.
            assertEquals(("W: final protocol " + protocol).toLowerCase(), lastProtocolLine().toLowerCase());
        }
    }

    // A listener stopped by closeInstance is no lost connection: nothing restarts,
    // and the listener started after it stays up.
    @Test
    public void closedListenerLeavesItsSuccessorRunning() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Marks the connection as user-triggered, so any path that depends on that flag is active
        // during the test.
        new Storage(context).setUserTriggeredConnection(true);
        // Takes a free port from the system and releases it, so this listener does not clash with
        // 2412.
        try (ServerSocket free = new ServerSocket(0)) {
            ProxyServer.PORT = free.getLocalPort();
        }
        try {
            ProxyServer.startInstance(context);
            Thread.sleep(200); // until its thread waits in accept
            // The log size is taken after the first start, so an unchanged count later means the
            // close and restart logged nothing.
            int logged = VpnStatus.getLogLines().size();
            ProxyServer.closeInstance();
            Thread.sleep(200); // until the closed socket has left accept and freed the port
            ProxyServer.startInstance(context);
            Thread.sleep(200);
            // The message prints the log lines, so a failure shows what was logged.
            assertEquals(String.valueOf(VpnStatus.getLogLines()), logged, VpnStatus.getLogLines().size());
            assertTrue(ProxyServer.isServerRunning());
        } finally {
            // Restores the static port that the other tests connect to.
            ProxyServer.PORT = 2412;
        }
    }

    // The SOCKS handshake gives the server the whole stored port, high byte first.
    @Test
    public void socksHandshakeSendsTheWholePort() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Storage storage = new Storage(context);
        // Storing "1080" should give the port bytes 4 and 56, because 1080 = 4 * 256 + 56.
        storage.setSocksPort_2("1080");
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The pad proxy port points the handler at this test's server socket, which takes the
            // SOCKS server's part.
            storage.setPadProxyPort((long) server.getLocalPort());
            // An unconnected Socket serves as the client side; the handler's own thread opens the
            // connection that accept receives below.
            new ProxyHandler(new Socket(), "127.0.0.1", context).start();
            try (Socket handler = server.accept()) {
                DataInputStream in = new DataInputStream(handler.getInputStream());
                // The first three bytes the handler sends are read but not checked.
                in.readFully(new byte[3]);
                handler.getOutputStream().write(new byte[] {5, 1});
                byte[] request = new byte[7];
                in.readFully(request);
                // The last two of the seven bytes are the port, high byte first: 4, then 56.
                assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 4, 56}, request);
            }
        }
    }

    /**
     * Searches from the end, so the most recent round's line is found. It returns null if there is
     * none, and calling toLowerCase on that fails the test.
     */
    private static String lastProtocolLine() {
        List<String> lines = VpnStatus.getLogLines();
        for (int i = lines.size() - 1; i >= 0; i--) {
            if (lines.get(i).startsWith("W: final protocol")) return lines.get(i);
        }
        return null;
    }
}
