/*
 * Read-only pairing of one ad vendor with its set of ad units, and neither field is assigned here.
 */
package com.mitavio.ads.mediation;

import com.mitavio.ads.ADVendor;

import java.util.Set;

public class MitavioAdNetwork {
    private ADVendor adVendor;

    public Set<MitavioAdUnit> getMitavioAdUnits() {
        return mitavioAdUnits;
    }

    public ADVendor getAdVendor() {
        return adVendor;
    }

    private Set<MitavioAdUnit> mitavioAdUnits;
}
