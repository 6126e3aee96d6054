/*
 * Keeps the app's settings in two stores: the private "AUTH" SharedPreferences file, and small
 * files in the app's internal files directory that each hold one value, named after its key.
 * Preference setters write synchronously with commit(), except setAdShownTime, which uses apply().
 * The stunnel server list goes from setStunnelServers into the "stunnel_server" file.
 * readStunnelFromFile seeds that file from the "stunnel" preference when it is missing or blank,
 * then passes the text through Helper.doubleDecoder, and getStunnelServers splits it into shuffled
 * host:port entries. File-backed getters see a missing file as an empty string, which
 * getHttpSoTimeout, getAuthMode and getCurrentServerTag turn into a default.
 */
package de.blinkt.openvpn;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import com.google.android.gms.common.util.Strings;
import com.google.gson.Gson;
import com.mitavio.ads.ADType;

import de.blinkt.openvpn.activities.AuthMonitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

public class Storage {
    /**
     * Names a file in the internal files directory, not a preference key; used by
     * getDummyPacketConfig and setDummyPacketConfig.
     */
    private static final String DUMMY_DATA_CONFIG = "dummy_data_config";
    private final Context context;
    private static final String FCM_TOKEN = "fcm_token";
    /**
     * Every preference-backed member reads and writes this one "AUTH" file, which AuthMonitor also
     * opens directly under the same name.
     */
    private SharedPreferences preferences;
    /**
     * The single %s is filled with the stored reseller name by getResellerLogo.
     */
    private static final String LOGO_TEMPLATE = "https://firebasestorage.googleapis.com/v0/b/your-project-id.appspot.com/o/%s.jpeg?alt=media";

    public Storage(Context context) {
        this.context = context;
        // Instances built from the same application share this named file, so a value written
        // through one Storage is visible through another.
        preferences = context.getSharedPreferences("AUTH", Context.MODE_PRIVATE);
    }

    public Context getContext() {
        return this.context;
    }

    public long getMandatoryVersion() {
        // Returns 4067 until setMandatoryVersion has stored a value.
        return preferences.getLong("appVersion", 4067);
    }

    public void setMandatoryVersion(long version) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("appVersion", version);
        // commit() blocks the calling thread until the write reaches disk; its boolean result is
        // not checked here.
        editor.commit();
    }


    public void setCurrentServer(String currentServer) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("currentServer", currentServer);
        editor.commit();
    }

    public String getCurrentServer() {
        // Unlike the getters below, which default to null, this one defaults to an empty string.
        return preferences.getString("currentServer", "");
    }

    public String getServer() {
        return preferences.getString("server", null);
    }

    public String getPort() {
        return preferences.getString("port", null);
    }

    public String userName() {
        return preferences.getString("userName", null);
    }

    public String password() {
        return preferences.getString("password", null);
    }

    public String profile() {
        return preferences.getString("profile", null);
    }

    public void setSecretKey(String secretKey) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("secret_key", secretKey);
        editor.commit();
    }

    public String secretKey() {
        return preferences.getString("secret_key", null);
    }

    public void setFcmToken(String token) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(FCM_TOKEN, token);
        editor.commit();
    }

    public String getFcmToken() {
        return preferences.getString(FCM_TOKEN, null);
    }

    public void setProfile(String profile) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("profile", profile);
        editor.commit();
    }

    /**
     * A null argument removes the key, so getResellerLogo then returns null instead of formatting
     * a URL.
     */
    public void reseller(String reseller) {
        SharedPreferences.Editor editor = preferences.edit();
        if (reseller == null) {
            editor.remove("reseller");
        } else {
            editor.putString("reseller", reseller);
        }
        editor.commit();
    }


    public void setIsProUser(boolean isProUser) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("isPro", isProUser);
        editor.commit();
    }

    public boolean isProUser() {
        return preferences.getBoolean("isPro", false);
    }

    public String getResellerLogo() {
        String reseller = preferences.getString("reseller", null);
        if (reseller == null) {
            return null;
        }
        // For example, a stored reseller "r1" yields the template with "r1.jpeg" in place of
        // "%s.jpeg".
        return String.format(LOGO_TEMPLATE, reseller);
    }

    public void setServers(String servers) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("servers", servers);
        editor.commit();
    }

    public void setDeviceId(String deviceId) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("deviceId", deviceId);
        editor.commit();
    }

    public String getDeviceId() {
        return preferences.getString("deviceId", "");
    }

    public void setStunnelServers(String stunnelServers) {
        // The list goes to the "stunnel_server" file, not to the "servers" preference that
        // setServers uses.
        writeStunnelToFile(stunnelServers);
    }

    /**
     * The text is split after decoding; for example "a.net:443, b.net:80,bad" gives two servers,
     * because each entry is trimmed and any entry without exactly one colon is skipped. The order
     * is reshuffled on every call.
     */
    public List<Server> getStunnelServers() {
        String serversText = readStunnelFromFile();
        List<Server> servers = new ArrayList<>();
        String[] entries = serversText.split(",");
        for (String entry : entries) {
            String[] pair = entry.trim().split(":");
            if (pair.length == 2) {
                servers.add(new Server(pair[0], pair[1]));
            }
        }
        Collections.shuffle(servers);
        return servers;
    }

    private void writeStunnelToFile(String stunnel) {
        // The ContextWrapper is only a way to reach getFilesDir(); the file path matches
        // readRawStunnel's.
        ContextWrapper cw = new ContextWrapper(context);
        File file = new File(cw.getFilesDir(), "stunnel_server");
        try {
            // FileOutputStream truncates any earlier content, and the writer uses the platform
            // default charset. I/O errors come back as unchecked RuntimeExceptions.
            OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file));
            writer.write(stunnel);
            writer.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public String readStunnelFromFile() {
        try {
            String rawText = readRawStunnel();
            // A null result means the file does not exist; blank content is treated the same way,
            // and both trigger seeding.
            if (rawText == null || "".equals(rawText.trim())) {
                // Falls back to "localhost:443" when the preference is also unset. Writing it back
                // makes later reads come from the file, and the seeded text goes through the same
                // decoder as file content.
                rawText = preferences.getString("stunnel", "localhost:443");
                writeStunnelToFile(rawText);
            }
            return Helper.doubleDecoder(rawText);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private String readRawStunnel() throws FileNotFoundException {
        ContextWrapper cw = new ContextWrapper(context);
        File file = new File(cw.getFilesDir(), "stunnel_server");
        // Returning null rather than "" is the signal readStunnelFromFile uses to seed the file.
        if (!file.exists()) return null;
        Scanner scanner = new Scanner(new FileInputStream(file));
        StringBuilder text = new StringBuilder();
        while (scanner.hasNextLine()) {
            // Lines are joined without separators, so a file holding "a:1," and "b:2" on two lines
            // reads as "a:1,b:2".
            text.append(scanner.nextLine());
        }
        scanner.close();
        return text.toString();
    }

    @Deprecated
    public List<Server> getServers() {
        // Reads the "servers" preference written by setServers. Unlike getStunnelServers, entries
        // are not trimmed or decoded, and the default "localhost:443" yields one server.
        String serversText = preferences.getString("servers", "localhost:443");
        List<Server> servers = new ArrayList<>();
        String[] entries = serversText.split(",");
        for (String entry : entries) {
            String[] pair = entry.split(":");
            servers.add(new Server(pair[0], pair[1]));
        }
        Collections.shuffle(servers);
        return servers;
    }

    public void setPort(String port) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("port", port);
        editor.commit();
    }

    public void setLastAdShownTime(long lastAdShownTime) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("last_ad_shown_time", lastAdShownTime);
        editor.commit();
    }

    public long getLastAdShownTime() {
        return preferences.getLong("last_ad_shown_time", 0);
    }

    public void setPadProxyPort(Long padProxyPort) {
        SharedPreferences.Editor editor = preferences.edit();
        // putLong unboxes the argument, so the caller must pass a non-null value.
        editor.putLong("pad_proxy_port", padProxyPort);
        editor.commit();
    }

    public Long getPadProxyPort() {
        return preferences.getLong("pad_proxy_port", 8888);
    }

    public void setLastNotificationHash(String lastNotificationHash) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("last_notification_hash", lastNotificationHash);
        editor.commit();
    }

    public String getLastNotificationHash() {
        // The "not_defined" default differs from any stored hash until the first
        // setLastNotificationHash.
        return preferences.getString("last_notification_hash", "not_defined");
    }

    public void setCurrentCountryCode(String code) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("current_country_code", code);
        editor.commit();
    }

    public String getCurrentCountryCode() {
        return preferences.getString("current_country_code", "NONE");
    }

    public void setSocksPort_2(String socksPort_2) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("socks_port_2", socksPort_2);
        editor.commit();
    }

    public String getSocksPort_2() {
        return preferences.getString("socks_port_2", "6");
    }

    public int getHttpSoTimeout() {
        // Configuration.HTTP_SO_TIMEOUT is used as the file name, not as a preference key.
        String soTimeout = readKeyFromFile(Configuration.HTTP_SO_TIMEOUT);
        // A missing file reads as "", which falls through to the 30000 default; non-numeric
        // content makes parseInt throw.
        if (soTimeout != null && !soTimeout.trim().isEmpty()) {
            return Integer.parseInt(soTimeout);
        } else {
            return 30000;
        }
    }

    public void setHttpSoTimeout(int socketTimeout) {
        writeKeysToFile(Configuration.HTTP_SO_TIMEOUT, String.valueOf(socketTimeout));
    }

    private void writeKeysToFile(String fileName, String value) {
        ContextWrapper cw = new ContextWrapper(context);
        File file = new File(cw.getFilesDir(), fileName);
        Helper.writeStringToFile(value, file);
    }

    private String readKeyFromFile(String fileName) {
        ContextWrapper cw = new ContextWrapper(context);
        File configFile = new File(cw.getFilesDir(), fileName);
        // Returns "" rather than null, so callers such as getProtocol can call string methods
        // without a null check: "".toUpperCase() is "".
        if (!configFile.exists()) {
            return "";
        } else {
            try {
                // Any FileNotFoundException that still occurs is rethrown unchecked.
                return Helper.readStream(new FileInputStream(configFile));
            } catch (FileNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public void setUserTriggeredConnection(Boolean isTriggered) {
        writeKeysToFile("connect_vpn", isTriggered.toString());
    }

    public boolean isUserTriggeredConnection() {
        String input = readKeyFromFile("connect_vpn");
        // Boolean.valueOf is true only for "true", ignoring case, so a missing file or any other
        // text gives false.
        return Boolean.valueOf(input);
    }

    public void setProtocol(String protocol) {
        writeKeysToFile("maram_chattam_v2", protocol);
    }

    public String getProtocol() {
        // The value is uppercased on read, so a stored "tcp" comes back as "TCP".
        return readKeyFromFile("maram_chattam_v2").toUpperCase();
    }

    public void setCipher(String cipher) {
        writeKeysToFile("ciphers", cipher);
    }

    public String getCipher() {
        return readKeyFromFile("ciphers");
    }

    public void setHttpHeaderCount(String httpHeaderCount) {
        writeKeysToFile("headerCount", httpHeaderCount);
    }

    public int getHttpHeaderCount() {
        // A missing file reads as "", and parseInt then throws NumberFormatException.
        return Integer.parseInt(readKeyFromFile("headerCount"));
    }

    public void setSocketTimeout(Long socketTimeout) {
        writeKeysToFile("socket_time_out", socketTimeout.toString());
    }

    public int getSocketTimeOut() {
        // The setter stores a Long, but it is parsed as an int here, so a stored value above
        // 2147483647 fails to parse.
        return Integer.parseInt(readKeyFromFile("socket_time_out"));
    }

    public void setSSLProtocol(String sslProtocol) {
        writeKeysToFile("ssl_protocol", sslProtocol);
    }

    public String getSSLprotocol() {
        return readKeyFromFile("ssl_protocol");
    }

    public void setHttpHeader(String httpHeader) {
        writeKeysToFile("http_header", httpHeader);
    }

    public String getHttpHeader() {
        return readKeyFromFile("http_header");
    }

    public void setShuffle(String shuffle) {
        writeKeysToFile("shuffle", shuffle);
    }

    public String getShuffle() {
        return readKeyFromFile("shuffle");
    }

    public void setAuthMode(int authModeGooglePlaySubscription) {
        writeKeysToFile("auth_mode", String.valueOf(authModeGooglePlaySubscription));
    }

    public int getAuthMode() {
        String authModeString = null;
        try {
            authModeString = readKeyFromFile("auth_mode");
            // A missing file gives "", which parseInt rejects, so the catch returns
            // AUTH_MODE_INVALID (202).
            return Integer.parseInt(authModeString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return AuthMonitor.AUTH_MODE_INVALID;
    }

    /**
     * Last shown onclick ad time
     */
    public long getLastOnClickAdShownTime() {
        return preferences.getLong("last_on_click_ad_shown_time", 0);
    }

    public void setLastOnClickAdShownTime(long adShownTime) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("last_on_click_ad_shown_time", adShownTime);
        editor.commit();
    }

    /**
     * Stores the current time as the last shown time of the given ad type.
     *
     * @param adType
     */
    public void setAdShownTime(ADType adType) {
        // The enum constant's name is the key, so each ADType has its own timestamp in the shared
        // "AUTH" file.
        String key = adType.name();
        SharedPreferences.Editor editor = preferences.edit();

        // The type's name is the key; the current time is its value.
        editor.putLong(key, System.currentTimeMillis());
        // apply() writes to disk in the background, but the in-memory value is visible to
        // getAdShownTime at once.
        editor.apply();
    }

    public long getAdShownTime(ADType adType) {
        // Gives 0 for an ad type that has never been shown.
        String key = adType.name();

        // Querying the key value.
        return preferences.getLong(key, 0);
    }

    public void setTrafficCutoff(Long trafficCutOff) {
        writeKeysToFile("taffic_cutoff", trafficCutOff.toString());
    }

    public long getTrafficCutOff() {
        String trafficST = readKeyFromFile("taffic_cutoff");
        // Long.valueOf throws NumberFormatException on the "" returned for a missing file. The
        // "taffic_cutoff" spelling must match the setter's.
        return Long.valueOf(trafficST);
    }

    public void setCurrentServerTag(String tagName) {
        writeKeysToFile("current_server_tag", tagName);
    }

    /**
     * The tag is stored as the raw string from setCurrentServerTag, and it is decoded and parsed
     * only here. Any decoding or parsing failure leaves the result at 0.
     */
    public long getCurrentServerTag() {
        long currentTag = 0;
        try {
            String raw = readKeyFromFile("current_server_tag");
            // A missing or whitespace-only file gives tag 0 without calling the decoder.
            if (Strings.isEmptyOrWhitespace(raw)) {
                currentTag = 0;
            } else {
                String rawTag = Helper.doubleDecoder(raw);
                currentTag = Long.parseLong(rawTag.trim());
            }
        } catch (Exception ignored) {
        }
        return currentTag;
    }

    public String getDummyPacketConfig() {
        return readKeyFromFile(DUMMY_DATA_CONFIG);
    }

    public void setDummyPacketConfig(String dummyPacketConfig) {
        writeKeysToFile(DUMMY_DATA_CONFIG, dummyPacketConfig);
    }

    public void setSSLProtocolArray(String sslProtocolString) {
        writeKeysToFile("multy_ssl_protocol", sslProtocolString);
    }

    /**
     * The file holds a JSON array; for example ["TLSv1.2","TLSv1.3"] gives a two-element array.
     * Any parse failure leaves the empty array.
     */
    public String[] getSSLProtocolArray() {
        String[] sslProtocolStringArray = new String[0];
        try {
            sslProtocolStringArray = new Gson().fromJson(readKeyFromFile("multy_ssl_protocol"), String[].class);
        } catch (Throwable ignored) {
        }
        return sslProtocolStringArray;
    }
}
