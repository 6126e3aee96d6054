/*
 * Read-only ad unit id with its eCPM, which is returned boxed as Float.
 */
package com.mitavio.ads.mediation;

public class MitavioAdUnit {
    private String adUnit;
    private float ecpm;

    public String getAdUnit() {
        return adUnit;
    }

    public Float getEcpm() {
        return ecpm;
    }
}
