/*
 * Runs a local TCP listener that hands each accepted connection to a tunnel chosen from stored
 * settings. A single static instance is started with startInstance, which runs the accept loop on
 * its own thread, and stopped with closeInstance, which clears the run flag and closes the
 * listening socket. For each connection the loop picks one stored stunnel server and resolves and
 * stores the protocol. It then either starts a ProxyHandler thread for SOCKS or runs a
 * MitavioHttpVpnAdapter over one of six client types on the loop's own thread. Failures are logged
 * and may restart the VPN.
 */
package com.mitavio.proxy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mitavio.analytics.NetworkDetector;
import com.mitavio.helper.Utils;

import de.blinkt.openvpn.Server;
import de.blinkt.openvpn.Storage;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.Security;
import java.util.Random;

import org.conscrypt.Conscrypt;

public class ProxyServer implements Runnable {
    /**
     * Read only in the constructor, so a change takes effect only for the next instance created.
     */
    public static int PORT = 2412;
    private static ProxyServer proxyServer;
    /**
     * Written by closeInstance from another thread and read by the accept loop, hence volatile;
     * once it is false, the loop stops after the pending accept fails.
     */
    private volatile boolean run = true;
    private ServerSocket serverSocket;
    private Storage storage;
    private Context context;

    /**
     * If binding the port fails, the exception is printed and both serverSocket and storage stay
     * null, so isServerRunning reports false and a later startInstance builds a fresh instance.
     */
    public ProxyServer(Context context) {
        try {
            this.context = context;
            this.serverSocket = new ServerSocket(PORT);
            this.storage = new Storage(context);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing while the current instance's socket is open; otherwise it replaces the static
     * reference and starts the accept loop on a new thread, returning at once.
     */
    public static void startInstance(Context context) {
        if (isServerRunning()) return;
        proxyServer = new ProxyServer(context);
        new Thread(proxyServer).start();
    }

    /**
     * Null before the first start and after closeInstance.
     */
    public static ProxyServer getInstance() {
        return proxyServer;
    }

    public static void closeInstance() {
        if (proxyServer != null) {
            try {
                // The flag is cleared before the close so that the accept blocked in run, which
                // fails when its socket closes, finds run false and leaves the loop.
                proxyServer.run = false;
                proxyServer.serverSocket.close();
                // If close throws, the exception is printed and the static reference is kept.
                proxyServer = null;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean isServerRunning() {
        if (proxyServer == null) return false;
        ServerSocket serverSocket = proxyServer.serverSocket;
        if (serverSocket == null) return false;
        return !serverSocket.isClosed();
    }

    /**
     * Returns an index from 0 to maxRange minus one. With shuffle set to random, each call picks
     * afresh. Any other setting hashes the device's public IP, so the same address keeps picking
     * the same index while the list size is unchanged. An empty list makes maxRange 0, which
     * throws in both branches.
     */
    private int randomNumber(int maxRange) {
        String shuffle = storage.getShuffle();
        if ("random".equals(shuffle)) {
            Random s = new Random();
            return s.nextInt(maxRange);
        } else { // device
            NetworkDetector networkDetector = new NetworkDetector(context);
            String publicIpAddress = networkDetector.findPublicIp();
            int hashCode = publicIpAddress.hashCode();
            // Example: a hash of -7 with maxRange 3 gives 7 % 3 = 1.
            return Math.abs(hashCode) % maxRange;
        }
    }

    public Server randomServer() {
        // Reads the stored server list twice, once for its size and once to index it.
        return storage.getStunnelServers().get(randomNumber(storage.getStunnelServers().size()));
    }

    @Override
    public void run() {
        Server server = null;
        while (run) {
            try {
                // Blocks until a client connects; closing the socket from closeInstance makes it
                // throw.
                Socket socket = serverSocket.accept();
                // A server is chosen per connection, so successive connections can go to different
                // hosts.
                server = randomServer();
                show(context, null, server);

                // Puts Conscrypt first among the security providers; once a provider with that
                // name is installed, later calls leave the provider list unchanged.
                Security.insertProviderAt(Conscrypt.newProvider(), 1);
                // The resolved protocol is written back, so the log lines and the switch below
                // read it, and the next connection resolves from it again.
                storage.setProtocol(ProxyHelper.getFinalProtocol(storage.getProtocol(), storage.getSSLProtocolArray()));

                VpnStatus.logWarning("protocol:" + storage.getProtocol());
                VpnStatus.logWarning("server tag:" + storage.getCurrentServerTag());
                VpnStatus.logWarning("server selected:" + server.host);
                // Built for every connection but passed only to the adapter branches, not to
                // SOCKS.
                DummyPacketHandler dummyPacketHandler = new DummyPacketHandler(storage.getDummyPacketConfig());
                // Any protocol name not listed here goes to the HTTP branch through default.
                switch (storage.getProtocol()) {
                    case "SOCKS":
                        VpnStatus.logWarning("final protocol socks");
                        ProxyHandler proxyHandler = new ProxyHandler(socket, server.host, context);
                        // ProxyHandler is its own thread, so the loop returns to accept straight
                        // away.
                        proxyHandler.start();
                        continue;
                    case "HTTP":
                    default:
                        VpnStatus.logWarning("final protocol HTTP");
                        MitavioHttpClient mitavioHttpClient = new MitavioHttpClient(context, server.host);
                        MitavioHttpVpnAdapter mitavioHttpVpnAdapter =
                                new MitavioHttpVpnAdapter(mitavioHttpClient, socket.getInputStream(),
                                        socket.getOutputStream(), dummyPacketHandler);
                        // run is called directly, so this connection is served on the accept
                        // thread and no new connection is accepted until it returns; the same
                        // holds for every adapter branch below.
                        mitavioHttpVpnAdapter.run();
                        continue;
                    case "HTTPS":
                        VpnStatus.logWarning("final protocol HTTPS");
                        MitavioHttpsClient httpsClient = new MitavioHttpsClient(context, server.host);
                        MitavioHttpVpnAdapter mitavioHttpsVpnAdapter =
                                new MitavioHttpVpnAdapter(httpsClient, socket.getInputStream(),
                                        socket.getOutputStream(), dummyPacketHandler);
                        mitavioHttpsVpnAdapter.run();
                        continue;
                    case "DUAL_HTTP":
                        VpnStatus.logWarning("final protocol DUAL_HTTP");
                        MitavioHttpDualClient proxyOpenVpnHttpClient =
                                new MitavioHttpDualClient(server.host, context);
                        MitavioHttpVpnAdapter proxyOpenVpnHttpThread =
                                new MitavioHttpVpnAdapter(proxyOpenVpnHttpClient,
                                        socket.getInputStream(), socket.getOutputStream(), dummyPacketHandler);
                        proxyOpenVpnHttpThread.run();
                        continue;
                    case "DUAL_HTTPS":
                        VpnStatus.logWarning("final protocol DUAL_HTTPS");
                        MitavioHttpsDualClient proxyOpenVpnHttpsClient =
                                new MitavioHttpsDualClient(server.host, context);
                        MitavioHttpVpnAdapter proxyOpenVpnHttpsThread =
                                new MitavioHttpVpnAdapter(proxyOpenVpnHttpsClient,
                                        socket.getInputStream(), socket.getOutputStream(), dummyPacketHandler);
                        proxyOpenVpnHttpsThread.run();
                        continue;
                    case "SOCKET_DUAL_HTTP":
                        VpnStatus.logWarning("final protocol SOCKET_DUAL_HTTP");
                        MitavioSocketHttpDualClient proxyOpenVpnSocketHttpClient =
                                new MitavioSocketHttpDualClient(server.host, context);
                        MitavioHttpVpnAdapter proxyOpenVpnSocketHttpThread =
                                new MitavioHttpVpnAdapter(proxyOpenVpnSocketHttpClient,
                                        socket.getInputStream(), socket.getOutputStream(), dummyPacketHandler);
                        proxyOpenVpnSocketHttpThread.run();
                        continue;
                    case "SOCKET_DUAL_HTTPS":
                        VpnStatus.logWarning("final protocol SOCKET_DUAL_HTTPS");
                        MitavioSocketHttpsDualClient proxyOpenVpnSocketHttpsClient =
                                new MitavioSocketHttpsDualClient(server.host, context);
                        MitavioHttpVpnAdapter proxyOpenVpnSocketHttpsThread =
                                new MitavioHttpVpnAdapter(proxyOpenVpnSocketHttpsClient,
                                        socket.getInputStream(), socket.getOutputStream(), dummyPacketHandler);
                        proxyOpenVpnSocketHttpsThread.run();
                        continue;
                }
            } catch (SocketTimeoutException e) {
                // Crashlytics gets the exception only once a server has been picked in this loop;
                // afterwards the loop keeps accepting.
                if (server != null) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                VpnStatus.logWarning("Disconnected due to " + e.getMessage());
                // storage is null when the constructor failed to bind, hence the check; the VPN is
                // restarted only when the user started the connection.
                if (storage != null && storage.isUserTriggeredConnection()) {
                    Utils.startVPN(context);
                }
            } catch (Throwable e) {
                // Closed by closeInstance: the listener was stopped on purpose, and the static
                // instance may already be a new one.
                if (!run) break;
                VpnStatus.logWarning("Disconnected due to " + e.getMessage());
                if (storage != null && storage.isUserTriggeredConnection()) {
                    Utils.startVPN(context);
                }
                // When the static instance is this one, this clears run, so the while test ends
                // the loop.
                closeInstance();
                e.printStackTrace();
            }
        }
    }

    private static void show(Context context, Storage storage, Server server) {
        new Handler(Looper.getMainLooper());
    }

}
