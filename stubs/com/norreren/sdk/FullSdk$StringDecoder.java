// Stand-in for the bandwidth-sharing SDK (its core is not served here): decodes nothing and
// returns its first argument unchanged.
package com.norreren.sdk;

final class FullSdk$StringDecoder {

    private FullSdk$StringDecoder() {
    }

    static String decode(String encoded, int seed) {
        return encoded;
    }
}
