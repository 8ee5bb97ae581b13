/*
 * Checks the three outcomes of Stub.asInterface: null for a null binder, the stub itself when it
 * holds a local interface under the matching descriptor, and for any other binder a new proxy that
 * still reports that binder.
 */
package app.trusted.callback;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Binder;
import android.os.IBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrustedWebActivityCallbackTest {
    @Test
    public void asInterfaceGivesNullTheLocalImplementationOrAProxy() {
        assertNull(TrustedWebActivityCallback.Stub.asInterface(null));

        TrustedWebActivityCallback.Stub local = new TrustedWebActivityCallback.Stub() {
            @Override
            public IBinder asBinder() {
                return this;
            }
        };
        // Attaching the stub under this descriptor lets the binder's local lookup find it, so no
        // proxy is built.
        local.attachInterface(local, "android.support.customtabs.trusted.ITrustedWebActivityCallback");
        assertSame(local, TrustedWebActivityCallback.Stub.asInterface(local));

        Binder remote = new Binder();
        TrustedWebActivityCallback proxy = TrustedWebActivityCallback.Stub.asInterface(remote);
        assertNotSame(remote, proxy);
        assertSame(remote, proxy.asBinder());
    }
}
