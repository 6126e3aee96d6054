package com.mitavio.analytics;

/**
 * A deferred action, run once the ISP details arrive.
 */
public interface CallBack {
    void call();
}
