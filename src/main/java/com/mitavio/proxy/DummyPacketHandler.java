package com.mitavio.proxy;

import de.blinkt.openvpn.Configuration;

import java.nio.charset.StandardCharsets;

/**
 * Dummy packets the adapter sends through a newly opened client, before any of the engine's
 * bytes. The config (Remote Config dummy_packet_config_maram, as Storage keeps it) is the number
 * of dummy packets as decimal text; empty or blank sends none. Each packet carries Remote Config
 * padding_string repeated and cut to PADDING_LENGTH characters ("1234567890" and 25 by default).
 * On the wire a dummy packet is an empty frame followed by the padding's frame (see
 * MitavioTunnelClient); the tunnel server drops the frame that follows an empty frame.
 */
public class DummyPacketHandler {
    private final int count;

    public DummyPacketHandler(String config) {
        count = config == null || config.trim().isEmpty() ? 0 : Integer.parseInt(config.trim());
    }

    public int getCount() {
        return count;
    }

    public byte[] getPadding() {
        String padding = Configuration.getRemoteConfig().getString(Configuration.PADDING_STRING);
        int length = (int) Configuration.getRemoteConfig().getLong(Configuration.PADDING_LENGTH);
        StringBuilder packet = new StringBuilder();
        while (!padding.isEmpty() && packet.length() < length) {
            packet.append(padding);
        }
        packet.setLength(Math.min(packet.length(), length));
        return packet.toString().getBytes(StandardCharsets.UTF_8);
    }
}
