// Stand-in for the OpenVPN core's service interface (the de.blinkt.openvpn library is not in this
// repo), written by hand without AIDL; it works in-process only.
package de.blinkt.openvpn.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** What a client bound to OpenVPNService may ask of it. */
public interface IOpenVPNServiceInternal extends IInterface {

    /** Closes the tunnel; with replaceConnection the service stays for the next connection. */
    void stopVPN(boolean replaceConnection) throws RemoteException;

    /** The service's binder. It is found again by asInterface in the same process. */
    abstract class Stub extends Binder implements IOpenVPNServiceInternal {
        private static final String DESCRIPTOR = "de.blinkt.openvpn.core.IOpenVPNServiceInternal";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local interface behind this binder, or null (no remote proxy: null, or another process). */
        public static IOpenVPNServiceInternal asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IOpenVPNServiceInternal) {
                return (IOpenVPNServiceInternal) local;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
