package com.mitavio.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Joins one engine connection to one tunnel client. run() blocks until the connection ends.
 */
public class MitavioHttpVpnAdapter {
    private final MitavioTunnelClient client;
    private final InputStream in;
    private final OutputStream out;
    private final DummyPacketHandler dummyPacketHandler;

    public MitavioHttpVpnAdapter(MitavioTunnelClient client, InputStream in, OutputStream out,
                                 DummyPacketHandler dummyPacketHandler) {
        this.client = client;
        this.in = in;
        this.out = out;
        this.dummyPacketHandler = dummyPacketHandler;
    }

    /**
     * Opens the client and sends the dummy packets, then relays both ways until either side
     * ends, and closes both. A failure to open closes the engine's streams and is thrown.
     */
    public void run() throws IOException {
        boolean opened = false;
        try {
            client.open();
            for (int i = 0; i < dummyPacketHandler.getCount(); i++) {
                client.writeDummy(dummyPacketHandler.getPadding());
            }
            opened = true;
        } finally {
            if (!opened) {
                client.close();
                Relay.closeQuietly(in);
                Relay.closeQuietly(out);
            }
        }
        Relay toServer = new Relay(in, client.getOutputStream(), "to_server");
        toServer.start();
        // Each relay closes both of its streams when it ends, which ends the other one.
        new Relay(client.getInputStream(), out, "from_server").run();
        try {
            toServer.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
