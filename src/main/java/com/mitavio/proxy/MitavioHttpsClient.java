package com.mitavio.proxy;

import android.content.Context;

/**
 * One TLS connection carrying both ways.
 * See MitavioTunnelClient for the wire format.
 */
public class MitavioHttpsClient extends MitavioTunnelClient {
    public MitavioHttpsClient(Context context, String host) {
        super(context, host, true, false, false);
    }
}
