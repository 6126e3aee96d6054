package com.mitavio.proxy;

import android.content.Context;

/**
 * One plain connection carrying both ways.
 * See MitavioTunnelClient for the wire format.
 */
public class MitavioHttpClient extends MitavioTunnelClient {
    public MitavioHttpClient(Context context, String host) {
        super(context, host, false, false, false);
    }
}
