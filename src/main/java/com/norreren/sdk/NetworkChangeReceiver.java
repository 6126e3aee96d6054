/*
 * Broadcast receiver that tracks whether the device has a connected, non-roaming active network,
 * and tells a listener only when that state flips. The constructor takes the initial state from
 * the current network, so a first broadcast matching that state produces no callback. A broadcast
 * with the no-connectivity extra always forces the state to disconnected and notifies.
 */
package com.norreren.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkChangeReceiver extends BroadcastReceiver {

	static Object lastInstance;
	/**
	 * Last known state: true only for an active network that is connected and not roaming.
	 */
	private boolean connected;
	private ConnectionListener listener;

	public NetworkChangeReceiver(Context context, ConnectionListener listener) {
		connected = isConnectedNotRoaming(context);
		this.listener = listener;
	}

	/**
	 * Returns null when the decoded permission is missing or no ConnectivityManager is available,
	 * and otherwise the reported active network, which may itself be null.
	 */
	private static NetworkInfo getNetworkInfo(Context context) {
		if (context
				.checkCallingOrSelfPermission(FullSdk$StringDecoder.decode("", 193901300))
				!= PackageManager.PERMISSION_GRANTED) {
			return null;
		}
		ConnectivityManager conn = (ConnectivityManager)
				context.getSystemService(FullSdk$StringDecoder.decode("", 235469616));
		return (conn != null) ? conn.getActiveNetworkInfo() : null;
	}

	/**
	 * Roaming counts as not connected even when the link is up.
	 */
	static boolean isConnectedNotRoaming(Context context) {
		NetworkInfo networkInfo = getNetworkInfo(context);
		return (networkInfo != null) &&
				!networkInfo.isRoaming() &&
				networkInfo.isConnected();
	}

	private void notifyDisconnected() {
		listener.onDisconnected();
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		boolean noConnectivity = intent.getBooleanExtra(FullSdk$StringDecoder.decode("", 779981547), false);
		// Notifies onDisconnected even if the state was already false, so repeated no-connectivity
		// broadcasts each produce a callback.
		if (noConnectivity) {
			connected = false;
			notifyDisconnected();
			return;
		}
		NetworkInfo networkInfo = getNetworkInfo(context);
		// With no readable network info the broadcast is dropped and the stored state is left
		// unchanged.
		if (networkInfo == null) {
			return;
		}

		boolean isConnected = !networkInfo.isRoaming() && networkInfo.isConnected();
		lastInstance = this;
		// Only a change fires a callback. For example, going from Wi-Fi to mobile without roaming
		// keeps the state true, so the listener hears nothing.
		if (connected == isConnected) {
			return;
		}
		connected = isConnected;
		if (isConnected) {
			FullSdk$Marker.mark("");
			listener.onConnected();
		} else {
			notifyDisconnected();
		}
	}

	interface ConnectionListener {
		void onConnected();
		void onDisconnected();
	}
}
