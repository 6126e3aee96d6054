// Stand-in for the OpenVPN core's profile store (the de.blinkt.openvpn library is not in this
// repo): keeps the profiles in SharedPreferences as JSON (Gson).
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.blinkt.openvpn.VpnProfile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's profiles, keyed by UUID string and saved on every change. All methods are
 * synchronized: a worker thread may poll getProfiles() while the main thread adds.
 */
public class ProfileManager {
    private static final String PREFS_NAME = "VPNList";
    private static final String KEY_PROFILES = "profiles";
    private static ProfileManager instance;

    private final Context mContext;
    private final Map<String, VpnProfile> mProfiles = new LinkedHashMap<>();

    private ProfileManager(Context appContext) {
        mContext = appContext;
        String json = prefs().getString(KEY_PROFILES, null);
        if (json != null) {
            List<VpnProfile> saved = new Gson().fromJson(json, new TypeToken<List<VpnProfile>>() { }.getType());
            for (VpnProfile profile : saved) {
                mProfiles.put(profile.getUUID().toString(), profile);
            }
        }
    }

    /** The manager of this application; loaded again from storage when the application changes. */
    public static synchronized ProfileManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.mContext != appContext) {
            instance = new ProfileManager(appContext);
        }
        return instance;
    }

    /** The profile with this UUID string, or null. */
    public static VpnProfile get(Context context, String profileUuid) {
        return getInstance(context).getProfileByUuid(profileUuid);
    }

    private synchronized VpnProfile getProfileByUuid(String profileUuid) {
        return mProfiles.get(profileUuid);
    }

    /** Adds (or replaces, by UUID) the profile and saves the list. */
    public synchronized void addProfile(VpnProfile profile) {
        mProfiles.put(profile.getUUID().toString(), profile);
        save();
    }

    public synchronized void removeProfile(Context context, VpnProfile profile) {
        mProfiles.remove(profile.getUUID().toString());
        save();
    }

    /** A copy of the profiles, in the order they were added. */
    public synchronized Collection<VpnProfile> getProfiles() {
        return new ArrayList<>(mProfiles.values());
    }

    private void save() {
        String json = new Gson().toJson(new ArrayList<>(mProfiles.values()));
        prefs().edit().putString(KEY_PROFILES, json).apply();
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
