package de.blinkt.openvpn.kempa;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of com.mitavio.helper.InternetConnectivity, written by hand; it works within
 * the app's own process only.
 */
public interface IinternetConnectivity extends IInterface {

    /**
     * Starts the check of the comma-separated sample file URLs; the result is broadcast.
     */
    void isOnline(String sampleFiles) throws RemoteException;

    abstract class Stub extends Binder implements IinternetConnectivity {
        private static final String DESCRIPTOR = "de.blinkt.openvpn.kempa.IinternetConnectivity";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The service's own object behind the binder, or null for a binder from elsewhere.
         */
        public static IinternetConnectivity asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IinternetConnectivity ? (IinternetConnectivity) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
