/*
 * Exercises ConnectionTracker against Robolectric's shadow application, which records bound and
 * unbound connections and can be told to fail. The tests cover a tracked bind and unbind, a bind
 * that fails, a package flagged as stopped, a connection bound outside the tracker, and an unbind
 * that throws, checking after each whether the tracker's map still holds the connection.
 */
package com.google.android.gms.common.i;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.IBinder;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTrackerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The tracker is a shared singleton, but each test instance makes its own connection object,
     * so entries from different tests use different keys.
     */
    private final ConnectionTracker tracker = ConnectionTracker.getInstance();
    private final ComponentName service = new ComponentName("com.example.service", "com.example.service.Sync");
    private final Intent intent = new Intent().setComponent(service);
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Test
    public void bindTracksConnectionUntilUnbound() {
        assertSame(tracker, ConnectionTracker.getInstance());
        assertTrue(tracker.bindService(app, intent, connection, Context.BIND_AUTO_CREATE));
        assertTrue(tracker.connections.containsKey(connection));
        // Success shows both in the tracker's map and in the shadow's list of bound connections.
        assertEquals(List.of(connection), shadowOf(app).getBoundServiceConnections());

        tracker.unbindService(app, connection);
        assertFalse(tracker.connections.containsKey(connection));
        assertEquals(List.of(connection), shadowOf(app).getUnboundServiceConnections());
    }

    @Test
    public void failedBindLeavesNoEntry() {
        // The shadow then returns false from bindService, so the finally block must drop the entry
        // put in before binding.
        shadowOf(app).declareComponentUnbindable(service);
        assertFalse(tracker.bindService(app, intent, connection, Context.BIND_AUTO_CREATE));
        assertFalse(tracker.connections.containsKey(connection));
    }

    @Test
    public void stoppedPackageIsRefusedWithoutBinding() {
        PackageInfo stopped = new PackageInfo();
        stopped.packageName = service.getPackageName();
        stopped.applicationInfo = new ApplicationInfo();
        stopped.applicationInfo.packageName = stopped.packageName;
        stopped.applicationInfo.flags = ApplicationInfo.FLAG_STOPPED;
        // The installed package carries FLAG_STOPPED, so bindService returns false before tracking
        // or binding anything.
        shadowOf(app.getPackageManager()).installPackage(stopped);

        assertFalse(tracker.bindService(app, intent, connection, Context.BIND_AUTO_CREATE));
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertFalse(tracker.connections.containsKey(connection));
    }

    @Test
    public void untrackedConnectionIsUnboundDirectly() {
        // Bound straight on the context, the connection is unknown to the tracker, which takes the
        // direct unbind branch.
        app.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        tracker.unbindService(app, connection);
        assertEquals(List.of(connection), shadowOf(app).getUnboundServiceConnections());
    }

    @Test
    public void unbindErrorsAreSwallowedAndTheEntryDropped() {
        tracker.bindService(app, intent, connection, Context.BIND_AUTO_CREATE);
        // The thrown IllegalArgumentException is swallowed by unbindServiceSafely and the finally
        // block still removes the entry.
        shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true);
        tracker.unbindService(app, connection);
        assertFalse(tracker.connections.containsKey(connection));
    }
}
