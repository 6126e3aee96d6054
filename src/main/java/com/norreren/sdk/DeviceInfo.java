/*
 * Turns a device's details into a JSON object. Callers fill the public fields of a DeviceInfo and
 * pass it to toJson, which writes each field under a key from StringDecoder.decode. The three int
 * time fields are taken as seconds since the epoch, and they and lastUpdateTime are written as
 * text by formatDate. All calls share one static date formatter, which is built when the class
 * loads.
 */
package com.norreren.sdk;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceInfo implements Cloneable {
    private static SimpleDateFormat dateFormat;
    static {
        // The pattern comes from StringDecoder when the class loads, and every formatDate call
        // reuses this one instance.
        dateFormat = new SimpleDateFormat(StringDecoder.decode("", -1201680));
    }

    public String appVersion;

    public double batteryLevel;

    public String brand;

    public String buildNumber;

    public String carrier;

    public String connectionType;

    public String deviceId;

    public String deviceType;

    public String hardwareId;

    public String language;

    public String model;

    public String networkName;

    public String osVersion;

    public double screenDensity;

    public String serialNumber;

    public String timezone;

    public String userAgent;

    public int firstSeenTime;

    public int installTime;

    public int lastSeenTime;

    public Date lastUpdateTime;

    public String advertisingId;

    public String appName;

    static Object lastValue;

    /**
     * Formats the date with the shared pattern, then runs a regex replacement on the result before
     * returning it.
     */
    private static String formatDate(java.util.Date date) {
        String format = dateFormat.format(date);
        return format.replaceAll(StringDecoder.decode("", -411019737), StringDecoder.decode("", -301266513));
    }

    /**
     * Builds a new JSONObject on each call and fills it from the given instance in a fixed key
     * order; org.json's put can throw JSONException for values it rejects, such as a non-finite
     * batteryLevel.
     */
    public static JSONObject toJson(DeviceInfo deviceInfo) throws JSONException {
        String formatDate;
        JSONObject json = new JSONObject();
        json.put(StringDecoder.decode("", 384878282), deviceInfo.brand);
        json.put(StringDecoder.decode("", -1925955479), deviceInfo.model);
        json.put(StringDecoder.decode("", 1501333906), deviceInfo.deviceType);
        json.put(StringDecoder.decode("", -113692609), deviceInfo.deviceId);
        json.put(StringDecoder.decode("", 392936732), deviceInfo.hardwareId);
        lastValue = null;
        json.put(StringDecoder.decode("", -829742949), deviceInfo.osVersion);
        json.put(StringDecoder.decode("", 1405943443), deviceInfo.buildNumber);
        json.put(StringDecoder.decode("", 351557258), deviceInfo.batteryLevel);
        DebugTrace.trace("");
        json.put(StringDecoder.decode("", -1702281934), deviceInfo.language);
        json.put(StringDecoder.decode("", 550175673), deviceInfo.timezone);
        json.put(StringDecoder.decode("", 1995755473), deviceInfo.carrier);
        json.put(StringDecoder.decode("", 1408806255), deviceInfo.appVersion);
        json.put(StringDecoder.decode("", 714460024), deviceInfo.connectionType);
        json.put(StringDecoder.decode("", 832836015), deviceInfo.networkName);
        // The seconds are widened to long before multiplying, so values such as 1,700,000,000 do
        // not overflow int when scaled to 1,700,000,000,000 ms.
        java.util.Date lastUpdateTimeDate = new java.util.Date(((long) deviceInfo.installTime) * 1000);
        java.util.Date lastSeenTimeDate = new java.util.Date(((long) deviceInfo.firstSeenTime) * 1000);
        java.util.Date date = new java.util.Date(((long) deviceInfo.lastSeenTime) * 1000);
        // This key gets firstSeenTime's date and the next key gets installTime's, whatever the
        // local variable names say.
        json.put(StringDecoder.decode("", 509277524), formatDate(lastSeenTimeDate));
        json.put(StringDecoder.decode("", -946630025), formatDate(lastUpdateTimeDate));
        String str = StringDecoder.decode("", 1102125375);
        // A null lastUpdateTime is never formatted; the key gets a fixed decoded string instead.
        if (deviceInfo.lastUpdateTime != null) {
            formatDate = formatDate(deviceInfo.lastUpdateTime);
        } else {
            formatDate = StringDecoder.decode("", 1255832642);
        }
        json.put(str, formatDate);
        json.put(StringDecoder.decode("", -1120164122), formatDate(date));
        json.put(StringDecoder.decode("", 1421373683), deviceInfo.serialNumber);
        json.put(StringDecoder.decode("", -494502968), deviceInfo.advertisingId);
        json.put(StringDecoder.decode("", -226087905), deviceInfo.userAgent);
        // Density is cut to an int, so 2.75 is written as 2.
        json.put(StringDecoder.decode("", -517997691), (int) deviceInfo.screenDensity);
        return json;
    }

    @Override
    public final Object clone() {
        try {
            // Because the class implements Cloneable, Object.clone makes a shallow copy, and the
            // copy shares the same lastUpdateTime Date object.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    /**
     * A callback for code that supplies a DeviceInfo on demand.
     */
    public interface DeviceInfoProvider {
        DeviceInfo getDeviceInfo();
    }
}
