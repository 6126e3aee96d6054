/*
 * Checks how Storage parses the stunnel server list, its localhost fallback, and the values it
 * returns for unset or malformed settings. Each test uses a fresh Storage on the Robolectric
 * application.
 */
package de.blinkt.openvpn;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Storage storage = new Storage(context);

    // The stunnel list ProxyServer picks from.
    @Test
    public void parsesStunnelServersWithLocalhostFallback() throws Exception {
        // With nothing stored, reading returns localhost:443 and also writes it to stunnel_server
        // in the files directory, as the next assertion shows.
        assertEquals("localhost:443", storage.readStunnelFromFile());
        assertEquals("localhost:443",
                new String(Files.readAllBytes(new File(context.getFilesDir(), "stunnel_server").toPath())));
        assertEquals(Set.of("localhost:443"), hostPorts());

        storage.setStunnelServers("10.0.0.1:443, 10.0.0.2:8443,bad,10.0.0.3:1:2,:");
        assertEquals(Set.of("10.0.0.1:443", "10.0.0.2:8443"), hostPorts());
    }

    // What Storage gives before anything is stored, and for malformed values.
    @Test
    public void defaultsAndMalformedValues() {
        assertEquals(202, storage.getAuthMode()); // AuthMonitor.AUTH_MODE_INVALID
        assertEquals(30000, storage.getHttpSoTimeout());
        assertEquals(0, storage.getCurrentServerTag());
        // "begin" is not a number, so the tag stays at 0.
        storage.setCurrentServerTag("begin");
        assertEquals(0, storage.getCurrentServerTag());
        // A plain protocol name gives an empty array, not an array with one element.
        storage.setSSLProtocolArray("TLSv1.2");
        assertEquals(0, storage.getSSLProtocolArray().length);
    }

    /**
     * A TreeSet makes the comparison independent of order and merges duplicate host:port pairs.
     */
    private Set<String> hostPorts() {
        Set<String> result = new TreeSet<>();
        for (Server server : storage.getStunnelServers()) {
            result.add(server.host + ":" + server.port);
        }
        return result;
    }
}
