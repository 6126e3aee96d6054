package com.mitavio.proxy;

import android.content.Context;

/**
 * Two TLS connections, one up and one down.
 * See MitavioTunnelClient for the wire format.
 */
public class MitavioHttpsDualClient extends MitavioTunnelClient {
    public MitavioHttpsDualClient(String host, Context context) {
        super(context, host, true, true, false);
    }
}
