package com.mitavio.analytics;

/**
 * Recorded as a Crashlytics non-fatal when a server IP times out, as if blocked by the ISP.
 */
public class IPBlock extends Exception {
}
