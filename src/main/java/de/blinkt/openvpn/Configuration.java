/*
 * Holds the Firebase Remote Config parameter keys the app reads, their in-app defaults, and static
 * references to the current Activity and the Activity used for ads. initialize runs once per
 * process. It fills defaultMap, takes the FirebaseRemoteConfig singleton, applies a 900-second
 * minimum fetch interval and the defaults, then starts fetchAndActivate. When that first fetch
 * completes, every RemoteConfigListener registered by then is called on a worker thread.
 * getRemoteConfig calls initialize on first use, so callers can read values without setting
 * anything up. A listener added after the first fetch completes is not called for it.
 */
package de.blinkt.openvpn;

import android.app.Activity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.mitavio.migration.RemoteConfigListener;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class Configuration {
    /**
     * These strings are Remote Config parameter names, not the values; keys without an entry in
     * initializeMap, such as AD_TIME_OUT, read as Remote Config's static defaults (false, 0 or
     * empty) until a fetched value exists.
     */
    public static final String ENABLE_SOX = "tree_enable";
    public static final String PORT = "tree_port";
    public static final String PAD_PROXY_PORT = "tree_pad_proxy_port";
    public static final String ENABLE_INTERSTITIAL_ON_CLICK = "tree_enable_interstitial_onclick";
    public static final String CIPHER = "tree_cipher";
    public static final String EXPIRE_MESSAGE = "tree_expire_message";
    public static final String UNEXPIRE = "tree_unexpire";
    public static final String AD_SHOW_TIMOUT = "tree_ad_show_timeout";
    public static final String AD_TIME_OUT = "tree_ad_timeout";
    public static final String SSL_PROTOCOL = "tree_ssl_protocol";
    public static final String SSL_MULTIPLE_PROTOCOL = "tree_ssl_protocol_array";
    public static final String SOCKET_TIME_OUT = "socket_time_out";
    public static String SOCKS_PORT_2 = "socks_port2_tree";
    public static final String HEADER_COUNT = "header_count";
    public static final String BOGUS_PARAM = "bogus_param";
    public static final String AVAILABLE_SUBSCRIPTIONS = "maram_subscription_available";
    public static final String RECOMMENDED_PLAN_SKU = "maram_recommended_sub_sku";
    public static final String TLSV_1_3 = "TLSv1.3";
    public static final String SLIDER_NOTIFICATIONS = "slider_notifications";

    public static final String NO_FILL_RELOAD_DELAY = "no_fill_delay";
    public static final String INTERNET_CHECK_SAMPLE_FILES = "internet_check_sample_files";
    public static final String AD_NETWORK_ERROR_DELAY = "ad_network_error_delay";
    public static final String DEBUG_AD_INTERSTITIAL = "ca-app-pub-3940256099942544/1033173712";
    public static final String LAST_MANDATORY_VERSION = "s2_mandatory_version";
    public static Integer PROFILE_VERSION = 38;
    public static final String PROTOCOL = "maram_chattam_v2";
    public static final String PROTOCOL_FALLBACK_ANDROID_6_7 = "protocol_fallback_for_android_6_and_7";
    public static final String HTTP_HEADER = "http_header";
    public static final String PADDING_STRING = "padding_string";
    public static final String PADDING_LENGTH = "PADDING_LENGTH";

    public static String HTTP_SO_TIMEOUT = "http_remote_so_timeout";
    public static String VERSION = "2.0";
    public static String WHATSAPP_SUPPORT_NUMBER = "tree_whatsapp_support_number";
    public static final String DUMMY_PACKET_CONFIG = "dummy_packet_config_maram";
    public static final String SERVER_TAG = "maram_inam_v2";
    public static final String SERVER_LIST = "maram_kurippadi_v2";
    public static final String NETFLIX_US_SERVER_LIST = "vala_cinema_maram_v2";
    public static final String HOTSTAR_SERVER_LIST = "choodan_tharam_maram_v2";
    public static String RESELLER = "ExampleCo";
    public static String VERIFY_URL = "s2_verifyUrl";

    public static String APP_URL = "https://play.google.com/store/apps/details?id=com.mitavio.newlife";
    public static FirebaseRemoteConfig remoteConfig;
    public static String INTERSTITIAL_AD_ON_CONNECT = "tree_int_GAD_on_connect";
    public static String INTERSTITIAL_AD_ON_DISCONNECT = "tree_int_GAD_on_disonnect";

    /**
     * Set only after the whole setup sequence has run, so a second call to initialize returns
     * without refetching.
     */
    private static boolean isInitialized = false;
    /**
     * Key to default value; initializeMap fills it and setDefaultsAsync receives it.
     */
    private static Map<String, Object> defaultMap = new HashMap<>();

    public static Activity activityContext;
    public static Activity adContext;
    // Added on the main thread while the first fetch's worker may be iterating.
    private static Collection<RemoteConfigListener> listeners = new CopyOnWriteArrayList<>();

    public static void setContext(Activity context) {
        activityContext = context;
    }

    public static void setAdContext(Activity context) {
        adContext = context;
    }

    public static Activity getAdContext() {
        return adContext;
    }

    public static Activity getActivityContext() {
        return activityContext;
    }

    /**
     * 900 seconds is 15 minutes; a fetch made sooner than that after the last one is served from
     * the cached values.
     */
    private static FirebaseRemoteConfigSettings getConfigSettings() {
        return new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(900)
                .build();
    }

    /**
     * Order matters: the map is filled before setDefaultsAsync gets it, and remoteConfig is
     * assigned before fetchConfig. fetchConfig calls getRemoteConfig, which would otherwise find
     * remoteConfig null and call initialize again while isInitialized is still false, recursing
     * without end.
     */
    public static void initialize() {
        if (!isInitialized) {
            initializeMap();
            Configuration.remoteConfig = FirebaseRemoteConfig.getInstance();
            remoteConfig.setConfigSettingsAsync(getConfigSettings());
            remoteConfig.setDefaultsAsync(defaultMap);
            // This callback runs on the worker thread fetchConfig supplies, so onValueChange
            // implementations must not touch views directly.
            fetchConfig(task -> {
                for (RemoteConfigListener listener :
                        Configuration.listeners) {
                    listener.onValueChange();
                }
            });
            isInitialized = true;
        }
    }

    /**
     * Each call builds a new single-thread executor for the completion callback, so the listener
     * never runs on the main thread; the returned Task lets callers chain on the same fetch.
     */
    public static Task fetchConfig(OnCompleteListener listener) {
        return getRemoteConfig().fetchAndActivate()
                .addOnCompleteListener(Executors.newSingleThreadExecutor(), listener);
    }

    /**
     * Lazy entry point: the first call on a fresh process runs the full initialize sequence,
     * including the first fetch.
     */
    public static FirebaseRemoteConfig getRemoteConfig() {
        if (Configuration.remoteConfig == null) {
            initialize();
        }

        return Configuration.remoteConfig;
    }

    /**
     * Only listeners present when the first fetch completes are notified by initialize's callback.
     */
    public static void addListener(RemoteConfigListener listener) {
        listeners.add(listener);
    }

    /**
     * The Java type of each value is the type Remote Config hands back as a default.
     * AD_SHOW_TIMOUT is 60*60*1000 = 3600000 and HTTP_SO_TIMEOUT is 30*1000 = 30000, both given in
     * milliseconds by their arithmetic. Running this again only overwrites the same keys.
     */
    public static void initializeMap() {

        addDefaults(LAST_MANDATORY_VERSION, 4067);
        addDefaults(VERIFY_URL, "https://functions.example");
        addDefaults(PADDING_STRING, "1234567890");
        addDefaults(PADDING_LENGTH, 25);
        addDefaults(SERVER_TAG, "begin");
        addDefaults(INTERSTITIAL_AD_ON_CONNECT, false);
        addDefaults(INTERSTITIAL_AD_ON_DISCONNECT, false);
        addDefaults(Configuration.PORT, "2412");
        addDefaults(Configuration.BOGUS_PARAM, "code=mode");
        addDefaults(AD_SHOW_TIMOUT, 60 * 60 * 1000);
        addDefaults(WHATSAPP_SUPPORT_NUMBER, "910000000000");
        addDefaults(PAD_PROXY_PORT, 8888);
        addDefaults(SOCKS_PORT_2, 8);
        addDefaults(HTTP_SO_TIMEOUT, 30 * 1000);
        addDefaults(Configuration.PROTOCOL, "HTTP");
        addDefaults(EXPIRE_MESSAGE, " Remaining 0 days validity");
        addDefaults(Configuration.UNEXPIRE, true);
        addDefaults(Configuration.ENABLE_SOX, true);
        addDefaults(Configuration.CIPHER, "");
        addDefaults(SSL_PROTOCOL, "TLSv1.2");
        addDefaults(SOCKET_TIME_OUT, 5);
        addDefaults(HEADER_COUNT, 0);
        addDefaults(RECOMMENDED_PLAN_SKU, "1");
        addDefaults(ENABLE_INTERSTITIAL_ON_CLICK, false);
        addDefaults(PROTOCOL_FALLBACK_ANDROID_6_7, "");
        addDefaults(SSL_MULTIPLE_PROTOCOL, "[]");

    }

    /**
     * A later call with the same key replaces the earlier default.
     */
    public static void addDefaults(String key, Object value) {
        defaultMap.put(key, value);
    }
}
