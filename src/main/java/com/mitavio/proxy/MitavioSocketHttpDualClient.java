package com.mitavio.proxy;

import android.content.Context;

/**
 * Two plain connections, one up and one down, with web socket style heads.
 * See MitavioTunnelClient for the wire format.
 */
public class MitavioSocketHttpDualClient extends MitavioTunnelClient {
    public MitavioSocketHttpDualClient(String host, Context context) {
        super(context, host, false, true, true);
    }
}
