package de.blinkt.openvpn;

/**
 * One entry of the stunnel server list, as Storage.getStunnelServers splits "host:port".
 */
public class Server {
    public String host;
    public String port;

    public Server(String host, String port) {
        this.host = host;
        this.port = port;
    }
}
