/*
 * Ad failure kinds; FATAL halts reloading, and NO_FIIL uses the no-fill delay.
 */
package com.mitavio.ads.error;

public enum ADError {
    NO_FIIL, NETWORK, FATAL
}
