package com.mitavio.migration;

/**
 * Told after a Remote Config fetch completes, whether or not it succeeded.
 */
public interface RemoteConfigListener {
    void onValueChange();
}
