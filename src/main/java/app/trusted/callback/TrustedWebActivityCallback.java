/*
 * Adapts a binder to the TrustedWebActivityCallback interface under a fixed descriptor string.
 * Stub.asInterface returns null for a null binder. It returns the local object when the binder
 * lives in the same process and implements the interface. Otherwise it returns a Proxy that only
 * holds the remote binder and hands it back from asBinder.
 */
package app.trusted.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface TrustedWebActivityCallback extends IInterface {
    abstract class Stub extends Binder implements TrustedWebActivityCallback {
        public static TrustedWebActivityCallback asInterface(IBinder obj) {
                if (obj == null) {
                    return null;
                }
                IInterface iin = obj.queryLocalInterface("android.support.customtabs.trusted.ITrustedWebActivityCallback");
                if (iin != null && iin instanceof TrustedWebActivityCallback) {
                    return (TrustedWebActivityCallback) iin;
                }
                return new Proxy(obj);
            }

        private static class Proxy implements TrustedWebActivityCallback {
                private IBinder mRemote;

                Proxy(IBinder remote) {
                    mRemote = remote;
                }

                @Override
                public IBinder asBinder() {
                    return mRemote;
                }
            }
    }
}
