package de.blinkt.openvpn;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.function.BooleanSupplier;

import standin.LicenceServer;

/** What the tests share: the Remote Config "server" file, the licence server, waiting. */
public final class TestSupport {
    private TestSupport() {
    }

    /**
     * Serves stubs/remote_config.json with the given key/value pairs over it, and activates it as
     * a fetch would.
     */
    public static void remoteConfig(Object... keyValues) throws Exception {
        JsonObject server;
        try (Reader reader = new FileReader("stubs/remote_config.json")) {
            server = JsonParser.parseReader(reader).getAsJsonObject();
        }
        for (int i = 0; i < keyValues.length; i += 2) {
            server.addProperty((String) keyValues[i], String.valueOf(keyValues[i + 1]));
        }
        File file = File.createTempFile("remote_config", ".json");
        file.deleteOnExit();
        try (Writer writer = new FileWriter(file)) {
            writer.write(server.toString());
        }
        System.setProperty(FirebaseRemoteConfig.FILE_PROPERTY, file.getPath());
        Configuration.getRemoteConfig().fetchAndActivate();
    }

    /** Starts the licence server stand-in on a free port and points s2_verifyUrl at it. */
    public static HttpServer licenceServer(Object... keyValues) throws Exception {
        HttpServer server = LicenceServer.start(0);
        Object[] values = java.util.Arrays.copyOf(keyValues, keyValues.length + 2);
        values[keyValues.length] = Configuration.VERIFY_URL;
        values[keyValues.length + 1] = "http://localhost:" + server.getAddress().getPort();
        remoteConfig(values);
        return server;
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in time");
            Thread.sleep(20);
        }
    }
}
