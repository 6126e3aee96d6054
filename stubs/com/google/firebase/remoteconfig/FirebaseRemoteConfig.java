// Stand-in for Firebase Remote Config (not served here): serves a JSON file's values over the
// in-app defaults. The "server" is the JSON object in the file named by the system property
// firebase.remoteconfig.file; with no property or no readable file the fetch fails.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.Reader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Values come from the activated fetch first, then the defaults. All values are kept as strings
 * and converted on read, as Firebase does. Returned Tasks are already complete.
 */
public class FirebaseRemoteConfig {
    /** System property naming the JSON file that plays the Remote Config server. */
    public static final String FILE_PROPERTY = "firebase.remoteconfig.file";

    private static final Set<String> TRUE_VALUES = Set.of("true", "1", "yes", "on");
    private static FirebaseRemoteConfig instance;

    private Map<String, String> defaults = Collections.emptyMap();
    private Map<String, String> active = Collections.emptyMap();
    private Map<String, String> fetched;

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /** The minimum fetch interval is not applied: every fetch reads the file again. */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> setDefaultsAsync(Map<String, Object> defaultsMap) {
        Map<String, String> values = new HashMap<>();
        for (Map.Entry<String, Object> entry : defaultsMap.entrySet()) {
            values.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        defaults = values;
        return Tasks.forResult(null);
    }

    /** Reads the file and activates its values; fails (keeping the current values) if it can't. */
    public Task<Boolean> fetchAndActivate() {
        try {
            Map<String, String> values = readServerFile();
            synchronized (this) {
                fetched = values;
            }
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        return activate();
    }

    /** Makes the last fetched values active; false when there was nothing new to activate. */
    public synchronized Task<Boolean> activate() {
        if (fetched == null) {
            return Tasks.forResult(false);
        }
        active = fetched;
        fetched = null;
        return Tasks.forResult(true);
    }

    /** The value as text; "" when neither the fetch nor the defaults have the key. */
    public synchronized String getString(String key) {
        String value = active.get(key);
        if (value == null) {
            value = defaults.get(key);
        }
        return value == null ? "" : value;
    }

    /** True for "true", "1", "yes" or "on" in any case; false otherwise. */
    public boolean getBoolean(String key) {
        return TRUE_VALUES.contains(getString(key).trim().toLowerCase(Locale.ROOT));
    }

    /** The value as a long; 0 when it isn't one. */
    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Strings, numbers and booleans keep their text; nested JSON becomes its JSON text. */
    private static Map<String, String> readServerFile() throws Exception {
        String path = System.getProperty(FILE_PROPERTY);
        if (path == null) {
            throw new FileNotFoundException(FILE_PROPERTY + " is not set");
        }
        JsonObject server;
        try (Reader reader = new FileReader(path)) {
            server = JsonParser.parseReader(reader).getAsJsonObject();
        }
        Map<String, String> values = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : server.entrySet()) {
            JsonElement value = entry.getValue();
            if (value.isJsonPrimitive()) {
                values.put(entry.getKey(), value.getAsString());
            } else if (!value.isJsonNull()) {
                values.put(entry.getKey(), value.toString());
            }
        }
        return values;
    }
}
