package com.mitavio.analytics;

/**
 * Recorded as a Crashlytics non-fatal when a connection's incoming traffic is below the cut-off.
 */
public class LowQualityException extends Exception {

    public LowQualityException(String connectionType, String isp) {
        super("Low quality connection on " + connectionType + ", ISP " + isp);
    }
}
