package com.mitavio.ads;

/**
 * The occasions an ad is shown for. Storage keeps the last shown time under the constant's name.
 */
public enum ADType {
    /** On returning to the main screen; at most one every 3 minutes. */
    RESUME(3),
    /** Asked for by the user in exchange for a reward; never throttled. */
    REWARD(0);

    private final int adInterval;

    ADType(int adInterval) {
        this.adInterval = adInterval;
    }

    /**
     * Minimum time between two ads of this type, in minutes.
     */
    public int getAdInterval() {
        return adInterval;
    }
}
