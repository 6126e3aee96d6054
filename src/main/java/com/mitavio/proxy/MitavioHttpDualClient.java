package com.mitavio.proxy;

import android.content.Context;

/**
 * Two plain connections, one up and one down.
 * See MitavioTunnelClient for the wire format.
 */
public class MitavioHttpDualClient extends MitavioTunnelClient {
    public MitavioHttpDualClient(String host, Context context) {
        super(context, host, false, true, false);
    }
}
