// Stand-in for the bandwidth-sharing SDK (its core is not served here): told which option the
// user picked in the opt-in dialog.
package com.norreren.sdk;

public interface TransitionListener {
    /** The free option; partly when the dialog offered the partly free variant. */
    void onSelectFree(boolean partly);

    void onSelectAdvert();

    void onSelectSubscribe();

    /** The dialog was cancelled without a choice. */
    void onIgnored();
}
