/*
 * Checks that Configuration's Remote Config falls back to its in-app defaults when the served file
 * has no values and a later fetch fails. The file location is a system property shared by every
 * test in the process, so tearDown serves the standard config file again and later tests see the
 * normal values.
 */
package de.blinkt.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

    @After
    public void tearDown() throws Exception {
        TestSupport.remoteConfig();
    }

    // With no server values and the server unreachable, the in-app defaults serve.
    @Test
    public void defaultsServeWhenServerHasNoValues() throws Exception {
        // Activating an empty JSON object first clears any server values left by earlier tests, so
        // the getters below can only answer from defaults.
        File empty = File.createTempFile("remote_config", ".json");
        empty.deleteOnExit();
        Files.write(empty.toPath(), "{}".getBytes());
        System.setProperty(FirebaseRemoteConfig.FILE_PROPERTY, empty.getPath());
        assertTrue(Configuration.getRemoteConfig().fetchAndActivate().isSuccessful());

        // Pointing the property at a file that does not exist makes the next fetch fail. The
        // listener sets a flag, so waitFor can pump the looper until the callback has run.
        System.setProperty(FirebaseRemoteConfig.FILE_PROPERTY, empty.getPath() + ".missing");
        AtomicBoolean completed = new AtomicBoolean();
        Task fetch = Configuration.fetchConfig(task -> completed.set(true));
        TestSupport.waitFor(completed::get);
        // The fetch failed, yet every getter below still answers from the defaults.
        assertFalse(fetch.isSuccessful());

        FirebaseRemoteConfig config = Configuration.getRemoteConfig();
        assertEquals("2412", config.getString(Configuration.PORT));
        assertEquals(8888, config.getLong(Configuration.PAD_PROXY_PORT));
        assertEquals("https://functions.example", config.getString(Configuration.VERIFY_URL));
        assertTrue(config.getBoolean(Configuration.UNEXPIRE));
        assertEquals("1", config.getString(Configuration.RECOMMENDED_PLAN_SKU));
        assertEquals(4067, config.getLong(Configuration.LAST_MANDATORY_VERSION));
        assertEquals(30000, config.getLong(Configuration.HTTP_SO_TIMEOUT));
        assertEquals("[]", config.getString(Configuration.SSL_MULTIPLE_PROTOCOL));
        assertEquals("", config.getString(Configuration.SERVER_LIST));
    }
}
