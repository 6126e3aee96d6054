/*
 * Recorded to Crashlytics when an ad unit reports a FATAL error.
 */
package com.mitavio.ads.error;

public class FatalAdUnit extends Exception {
}
