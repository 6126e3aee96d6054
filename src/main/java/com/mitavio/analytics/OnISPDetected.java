package com.mitavio.analytics;

/**
 * Told once the ISP details of the current network are known.
 */
public interface OnISPDetected {
    void onDetected(ISPDetails ispDetails);
}
