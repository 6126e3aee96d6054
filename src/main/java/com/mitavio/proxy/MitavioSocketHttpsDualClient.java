package com.mitavio.proxy;

import android.content.Context;

/**
 * Two TLS connections, one up and one down, with web socket style heads.
 * See MitavioTunnelClient for the wire format.
 */
public class MitavioSocketHttpsDualClient extends MitavioTunnelClient {
    public MitavioSocketHttpsDualClient(String host, Context context) {
        super(context, host, true, true, true);
    }
}
