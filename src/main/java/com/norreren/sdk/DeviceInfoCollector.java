/*
 * Builds a DeviceInfo template describing the device and app, and hands out per-call results with
 * live network fields. The constructor fills the fixed fields once from Build, system services, a
 * WebView user-agent lookup and its own arguments. getDeviceInfo clones that template under the
 * object lock, then sets appVersion, connectionType and networkName from the active network and
 * stamps the current time. All network state goes through getNetworkInfo, which returns null when
 * the checked permission is missing; every network field then falls to its fallback label. Most
 * stored strings are produced at run time by FullSdk$StringDecoder.
 */
package com.norreren.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.lang.reflect.Constructor;
import java.net.URLEncoder;
import java.util.Date;

public final class DeviceInfoCollector implements DeviceInfo.DeviceInfoProvider {

	static Object lastInstance;
	private DeviceInfo info = new DeviceInfo();
	private Context context;

	/**
	 * Runs once per collector, so fields set here are shared by every later getDeviceInfo result;
	 * only the network and time fields are recomputed per call.
	 */
	DeviceInfoCollector(Context context, String appName, String language,
						String serialNumber, String userAgent,
						int firstSeenTime, int appInstalTime) {
		this.context = context;
		info.appName = appName;

		// The service is looked up by a decoded name and cast to TelephonyManager; if the lookup
		// returns null, noPhone stays false.
		TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(FullSdk$StringDecoder.decode("", -1038155968)));
		boolean noPhone = telephonyManager != null &&
				telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
		// Two labels: the first only when a TelephonyManager exists and reports PHONE_TYPE_NONE,
		// the second otherwise, including when the service is missing.
		info.deviceType = noPhone ? FullSdk$StringDecoder.decode("", -1574723830) : FullSdk$StringDecoder.decode("", 1491592453);
		try {
			// Brand, model and manufacturer are each URL-encoded and joined with decoded
			// separators. If encoding throws, the exception is swallowed and deviceId keeps
			// whatever value the new DeviceInfo held.
			info.deviceId = URLEncoder.encode(Build.BRAND, FullSdk$StringDecoder.decode("", 950847902)) + FullSdk$StringDecoder.decode("", 1288409689) +
					URLEncoder.encode(Build.MODEL, FullSdk$StringDecoder.decode("", 397128384)) + FullSdk$StringDecoder.decode("", -1555685321) +
					URLEncoder.encode(Build.MANUFACTURER, FullSdk$StringDecoder.decode("", 1417214727));
		} catch (Exception ignored) {
		}
		info.hardwareId = FullSdk$StringDecoder.decode("", -569151009);
		// Concatenates SDK_INT, a separator, the release string or a fallback when it is null,
		// another separator, and a system property value or a fallback when that property is
		// absent.
		info.osVersion = Build.VERSION.SDK_INT + FullSdk$StringDecoder.decode("", 908569619)
				+ ((Build.VERSION.RELEASE != null) ? Build.VERSION.RELEASE : FullSdk$StringDecoder.decode("", -833177704))
				+ FullSdk$StringDecoder.decode("", -573769515)
				+ (System.getProperty(FullSdk$StringDecoder.decode("", -830607410)) != null
						? System.getProperty(FullSdk$StringDecoder.decode("", -1164937155))
						: FullSdk$StringDecoder.decode("", 2125254513));
		// brand receives the user-agent read from the platform by getUserAgent, while the
		// userAgent constructor argument is stored separately below.
		info.brand = getUserAgent(context);
		info.buildNumber = FullSdk$StringDecoder.decode("", 2108070521);
		info.batteryLevel = 1.03;
		// A null language is replaced with a decoded default; serialNumber and userAgent are
		// stored as given, null included.
		info.language = (language == null) ? FullSdk$StringDecoder.decode("", 1211144746) : language;
		info.serialNumber = serialNumber;
		info.userAgent = userAgent;
		info.timezone = FullSdk$StringDecoder.decode("", 1592960724);
		// carrier is set to the app's package name, not to any telephony value.
		info.carrier = context.getPackageName();

		// Both times are stored unchanged as int values supplied by the caller.
		info.firstSeenTime = firstSeenTime;
		info.installTime = appInstalTime;
	}

	/**
	 * Returns null when the decoded permission is not granted or no ConnectivityManager is
	 * available, and otherwise whatever active network the platform reports, which may itself be
	 * null.
	 */
	private static NetworkInfo getNetworkInfo(Context appContext) {
		if (appContext
				.checkCallingOrSelfPermission(FullSdk$StringDecoder.decode("", 1420414600))
				!= PackageManager.PERMISSION_GRANTED) {
			return null;
		}
		ConnectivityManager conn = (ConnectivityManager)
				appContext.getSystemService(FullSdk$StringDecoder.decode("", 1037660854));
		return (conn != null) ? conn.getActiveNetworkInfo() : null;
	}

	/**
	 * True only for an active network that is connected and of TYPE_MOBILE; a null result from
	 * getNetworkInfo gives false.
	 */
	private static boolean isMobileConnected(Context appContext) {
		NetworkInfo networkInfo = getNetworkInfo(appContext);
		return (networkInfo != null) && networkInfo.isConnected() &&
				(networkInfo.getType() == ConnectivityManager.TYPE_MOBILE);
	}

	/**
	 * Off a mobile connection the result is NETWORK_TYPE_UNKNOWN (0), which the switches in
	 * getDeviceInfo send to their default branch.
	 */
	private static int getMobileSubtype(Context appContext) {
		if (!isMobileConnected(appContext)) {
			return TelephonyManager.NETWORK_TYPE_UNKNOWN;
		}
		// Queries the network a second time, so the subtype reflects the state at this call rather
		// than at the isMobileConnected check.
		NetworkInfo networkInfo = getNetworkInfo(appContext);
		return (networkInfo != null) ? networkInfo.getSubtype() : TelephonyManager.NETWORK_TYPE_UNKNOWN;
	}

	@SuppressWarnings("deprecation")
	private static String getUserAgent(Context appContext) {
		try {
			if (Build.VERSION.SDK_INT >= 17) {
				return WebSettings.getDefaultUserAgent(appContext);
			}
		} catch (Exception ignored) {
		}

		try {
			lastInstance = null;
			// Looks up a non-public (Context, WebView) constructor and makes it accessible; if the
			// constructor does not exist, the outer catch sends control to the WebView fallback.
			Constructor<WebSettings> constructor = WebSettings.class.getDeclaredConstructor(Context.class, WebView.class);
			constructor.setAccessible(true);
			try {
				WebSettings settings = constructor.newInstance(appContext, null);
				return settings.getUserAgentString();
			} catch (Throwable e) {
				FullSdk$Marker.mark("");
				// Exceptions rethrown here are swallowed by the outer catch, so the method falls
				// through to the WebView fallback; an Error escapes from getUserAgent.
				throw e;
			} finally {
				// Accessibility is reset whether construction succeeded or failed.
				constructor.setAccessible(false);
			}
		} catch (Exception ignored) {
		}

		// Last resort with no catch, so a failure to create the WebView propagates out of the
		// constructor.
		return new WebView(appContext).getSettings().getUserAgentString();
	}

	/**
	 * Synchronized, so concurrent callers never overlap while building a result. The template is
	 * cloned before any field is changed, so the network fields set here are written only on the
	 * clone. With a null context the network fields keep the template's values.
	 */
	@Override
	public final synchronized DeviceInfo getDeviceInfo() {
		DeviceInfo result = (DeviceInfo) info.clone();
		Context appContext = context;
		if (appContext != null) {
			// appVersion gets one of three labels: mobile, connected Wi-Fi, or anything else,
			// including no permission or no active network.
			if (isMobileConnected(appContext)) {
				result.appVersion = FullSdk$StringDecoder.decode("", 358917538);
			} else {
				NetworkInfo networkInfo = getNetworkInfo(appContext);
				boolean isWiFi = (networkInfo != null) && networkInfo.isConnected() &&
						(networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
				result.appVersion = isWiFi
						? FullSdk$StringDecoder.decode("", -863727171)
						: FullSdk$StringDecoder.decode("", 180269286);
			}
			// Each pre-LTE subtype has its own label; later subtypes are matched in the default
			// branch by literal values gated on SDK_INT.
			int subtype = getMobileSubtype(appContext);
			switch (subtype) {
				case TelephonyManager.NETWORK_TYPE_GPRS:
					result.connectionType = FullSdk$StringDecoder.decode("", 1455251261);
					break;
				case TelephonyManager.NETWORK_TYPE_EDGE:
					result.connectionType = FullSdk$StringDecoder.decode("", 430972640);
					break;
				case TelephonyManager.NETWORK_TYPE_UMTS:
					result.connectionType = FullSdk$StringDecoder.decode("", -1781322394);
					break;
				case TelephonyManager.NETWORK_TYPE_CDMA:
					result.connectionType = FullSdk$StringDecoder.decode("", 720611988);
					break;
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
					result.connectionType = FullSdk$StringDecoder.decode("", -652993206);
					break;
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
					result.connectionType = FullSdk$StringDecoder.decode("", 1655376669);
					break;
				case TelephonyManager.NETWORK_TYPE_1xRTT:
					result.connectionType = FullSdk$StringDecoder.decode("", 40454907);
					break;
				case TelephonyManager.NETWORK_TYPE_HSDPA:
					result.connectionType = FullSdk$StringDecoder.decode("", -1235209816);
					break;
				case TelephonyManager.NETWORK_TYPE_HSUPA:
					result.connectionType = FullSdk$StringDecoder.decode("", -1693445621);
					break;
				case TelephonyManager.NETWORK_TYPE_HSPA:
					result.connectionType = FullSdk$StringDecoder.decode("", -851335292);
					break;
				case TelephonyManager.NETWORK_TYPE_IDEN:
					result.connectionType = FullSdk$StringDecoder.decode("", 1511187940);
					break;
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
					result.connectionType = FullSdk$StringDecoder.decode("", 2032261535);
					break;
				// Subtype 0 from a non-mobile network lands here. It matches none of 13 to 19, so
				// it gets the fallback label on every API level, because the inner default uses
				// the same decoded key.
				default:
					lastInstance = this;
					if (Build.VERSION.SDK_INT >= 11 &&
							subtype == /*TelephonyManager.NETWORK_TYPE_LTE*/13) {
						result.connectionType = FullSdk$StringDecoder.decode("", 699251180);
					} else if (Build.VERSION.SDK_INT >= 11 &&
							subtype == /*TelephonyManager.NETWORK_TYPE_EHRPD*/14) {
						result.connectionType = FullSdk$StringDecoder.decode("", 603088457);
					} else if (Build.VERSION.SDK_INT >= 13 &&
							subtype == /*TelephonyManager.NETWORK_TYPE_HSPAP*/15) {
						result.connectionType = FullSdk$StringDecoder.decode("", 317475764);
					} else if (Build.VERSION.SDK_INT >= 25) {
						switch (subtype) {
							case /*TelephonyManager.NETWORK_TYPE_GSM*/16:
								result.connectionType = FullSdk$StringDecoder.decode("", -1013475446);
								break;
							case /*TelephonyManager.NETWORK_TYPE_TD_SCDMA*/17:
								result.connectionType = FullSdk$StringDecoder.decode("", 993139138);
								break;
							case /*TelephonyManager.NETWORK_TYPE_IWLAN*/18:
								result.connectionType = FullSdk$StringDecoder.decode("", 932256143);
								break;
							case /*TelephonyManager.NETWORK_TYPE_LTE_CA*/19:
								result.connectionType = FullSdk$StringDecoder.decode("", 1643174213);
								break;
							default:
								result.connectionType = FullSdk$StringDecoder.decode("", -1444082993);
								break;
						}
					} else {
						result.connectionType = FullSdk$StringDecoder.decode("", -1444082993);
					}
			}
			// The subtype is fetched again instead of reusing the earlier value, so a network
			// change between the two calls can make connectionType and networkName describe
			// different subtypes.
			int connection = getMobileSubtype(appContext);
			switch (connection) {
				// GPRS, EDGE, CDMA, 1xRTT and IDEN share one label, and the UMTS, EVDO and HSPA
				// family below share another.
				case TelephonyManager.NETWORK_TYPE_GPRS:
				case TelephonyManager.NETWORK_TYPE_EDGE:
				case TelephonyManager.NETWORK_TYPE_CDMA:
				case TelephonyManager.NETWORK_TYPE_1xRTT:
				case TelephonyManager.NETWORK_TYPE_IDEN:
					result.networkName = FullSdk$StringDecoder.decode("", -1333444978);
					break;
				case TelephonyManager.NETWORK_TYPE_UMTS:
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
				case TelephonyManager.NETWORK_TYPE_HSDPA:
				case TelephonyManager.NETWORK_TYPE_HSUPA:
				case TelephonyManager.NETWORK_TYPE_HSPA:
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
					result.networkName = FullSdk$StringDecoder.decode("", 2078904713);
					break;

				default:
					if (Build.VERSION.SDK_INT >= 11) {
						FullSdk$Marker.mark("");
					}
					if (Build.VERSION.SDK_INT >= 11 &&
							connection == /*TelephonyManager.NETWORK_TYPE_LTE*/13) {
						result.networkName = FullSdk$StringDecoder.decode("", 1790158436);
					} else if (Build.VERSION.SDK_INT >= 11 &&
							connection == /*TelephonyManager.NETWORK_TYPE_EHRPD*/14) {
						result.networkName = FullSdk$StringDecoder.decode("", -1674553485);
					} else if (Build.VERSION.SDK_INT >= 13 &&
							connection == /*TelephonyManager.NETWORK_TYPE_HSPAP*/15) {
						result.networkName = FullSdk$StringDecoder.decode("", -715882537);
					} else if (Build.VERSION.SDK_INT >= 25) {
						switch (connection) {
							case /*TelephonyManager.NETWORK_TYPE_GSM*/16:
								result.networkName = FullSdk$StringDecoder.decode("", -884697687);
								break;
							case /*TelephonyManager.NETWORK_TYPE_TD_SCDMA*/17:
								result.networkName = FullSdk$StringDecoder.decode("", 1293601459);
								break;
							// IWLAN (18) and LTE_CA (19) share a label here, although
							// connectionType gives them separate ones.
							case /*TelephonyManager.NETWORK_TYPE_IWLAN*/18:
							case /*TelephonyManager.NETWORK_TYPE_LTE_CA*/19:
								result.networkName = FullSdk$StringDecoder.decode("", -45069746);
								break;
							default:
								result.networkName = FullSdk$StringDecoder.decode("", -829884941);
								break;
						}
					} else {
						result.networkName = FullSdk$StringDecoder.decode("", -829884941);
					}
			}
		}
		// Set on every call, even with a null context. lastSeenTime is whole seconds since the
		// epoch cast to int, which stays correct only while that count is below 2^31-1.
		result.lastUpdateTime = new Date();
		result.lastSeenTime = (int) (System.currentTimeMillis() / 1000);
		return result;
	}
}
