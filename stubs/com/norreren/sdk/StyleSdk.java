// Stand-in for the bandwidth-sharing SDK (its core is not served here): the settings of when the
// SDK may run, kept as given.
package com.norreren.sdk;

public final class StyleSdk {
    boolean runOnlyOnCharge;
    boolean runOnlyOnIdle;
    int minChargePercentToRun;
    int critChargePercentToRun;

    private StyleSdk() {
    }

    public static StyleSdk factory() {
        return new StyleSdk();
    }

    public StyleSdk setRunOnlyOnCharge(boolean runOnlyOnCharge) {
        this.runOnlyOnCharge = runOnlyOnCharge;
        return this;
    }

    public StyleSdk setRunOnlyOnIdle(boolean runOnlyOnIdle) {
        this.runOnlyOnIdle = runOnlyOnIdle;
        return this;
    }

    public StyleSdk setMinChargePercentToRun(int minChargePercentToRun) {
        this.minChargePercentToRun = minChargePercentToRun;
        return this;
    }

    public StyleSdk setCritChargePercentToRun(int critChargePercentToRun) {
        this.critChargePercentToRun = critChargePercentToRun;
        return this;
    }
}
