// Stand-in for the bandwidth-sharing SDK (its core is not served here): the SDK's trace marker,
// which the stand-in does not record.
package com.norreren.sdk;

final class FullSdk$Marker {

    private FullSdk$Marker() {
    }

    static void mark(String label) {
    }
}
