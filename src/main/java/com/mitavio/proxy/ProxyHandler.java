package com.mitavio.proxy;

import android.content.Context;

import com.mitavio.helper.Utils;

import de.blinkt.openvpn.Storage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Per client connection: opens a socket to the VPN server's pad proxy port, runs a fixed
 * handshake, then relays both directions on two more threads.
 */
public class ProxyHandler extends Thread {
    private Socket clientSocket;
    private Socket serverSocket;
    private String vpnServerIp;
    Storage storage;

    public ProxyHandler(Socket clientSocket, String vpnServerIp, Context context) {
        this.clientSocket = clientSocket;
        this.vpnServerIp = vpnServerIp;
        this.mContext = context;
        storage = new Storage(context);
    }

    @Override
    public void run() {
        try {
            Long padProxyPort = new Storage(mContext).getPadProxyPort();
            InetSocketAddress iNet = new InetSocketAddress(vpnServerIp, padProxyPort.intValue());
            serverSocket = new Socket();
            // The connect times out after 10000 ms. A failure here or in the handshake is printed,
            // both sockets are closed, and no relay starts.
            serverSocket.connect(iNet, 10000);
            InputStream serverInput = serverSocket.getInputStream();
            OutputStream serverOutput = serverSocket.getOutputStream();
            // The handshake must finish before the relays start, because relay2 reads the same
            // server stream and would otherwise pass handshake replies to the client.
            setupSocks(serverInput, serverOutput);
            Relay relay1 = new Relay(clientSocket.getInputStream(), serverSocket.getOutputStream(), "to_server");
            Relay relay2 = new Relay(serverSocket.getInputStream(), clientSocket.getOutputStream(), "from_server");
            relay1.start();
            relay2.start();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            Relay.closeQuietly(clientSocket);
            Relay.closeQuietly(serverSocket);
        }
    }

    Context mContext;

    private void setupSocks(InputStream serverInput, OutputStream serverOutput) {
        // Sent as two bytes, high byte first: 1080 goes as 4, 56. A non-numeric value throws
        // NumberFormatException, which ends the handler in run's catch.
        int socksPort = Integer.parseInt(storage.getSocksPort_2());
        // VERSION 5, 1 auth method, method 1
        Utils.writeByte(serverOutput, new byte[]{0x05, 0x01, 0x01});

        // ignore 2 bytes output
        Utils.readByte(serverInput);
        Utils.readByte(serverInput);

        // 4 zero bytes, then a zero byte and the socks port's high and low bytes
        Utils.writeByte(serverOutput, new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00});
        Utils.writeByte(serverOutput, new byte[]{(byte) 0x00});
        Utils.writeByte(serverOutput, new byte[]{(byte) (socksPort >> 8)});
        Utils.writeByte(serverOutput, new byte[]{(byte) socksPort});
        //ignore 10Bytes
        for (int i = 0; i < 10; i++) {
            Utils.readByte(serverInput);
        }
    }
}
