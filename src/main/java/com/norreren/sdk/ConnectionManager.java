/*
 * Interface for a connection service that takes a context, a device-info provider and shared
 * preferences, and can connect, disconnect and turn logging on or off.
 */
package com.norreren.sdk;

import android.content.Context;
import android.content.SharedPreferences;

public interface ConnectionManager {
	void initialize(Context context, DeviceInfo.DeviceInfoProvider infoProvider, SharedPreferences config);
	void connect();
	void disconnect();
	void setLoggingEnabled(boolean enabled);
}
