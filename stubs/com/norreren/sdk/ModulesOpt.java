// Stand-in for the bandwidth-sharing SDK (its core is not served here): which buttons the opt-in
// dialog offers and whether it can be cancelled.
package com.norreren.sdk;

public final class ModulesOpt {
    public boolean showPartlyFreeBtn;
    public boolean showAdvertBtn;
    public boolean showSubscribeBtn;
    public boolean cancelableDialog;
}
