/*
 * Read-only holder of ad networks and a boolean flag, and this class never assigns either field.
 */
package com.mitavio.ads.mediation;

import java.util.Set;

public class MitavioAdConfig {
    private Set<MitavioAdNetwork> adNetworks;
    private boolean useAppodeal;

    public Set<MitavioAdNetwork> getAdNetworks() {
        return adNetworks;
    }

    public boolean isUseAppodeal() {
        return useAppodeal;
    }
}
