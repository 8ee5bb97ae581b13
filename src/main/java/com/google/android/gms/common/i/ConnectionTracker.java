/*
 * Binds and unbinds services through one shared instance that records each bound connection in a
 * map keyed by itself. Binding first refuses a target package flagged as stopped, then records the
 * connection, and drops the record again if binding returns false or throws. Unbinding ignores the
 * platform's exceptions for connections that are not bound and removes any record afterwards.
 */
package com.google.android.gms.common.i;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.j.Wrappers;
import com.google.android.gms.common.util.PlatformVersion;
import com.google.errorprone.annotations.ResultIgnorabilityUnspecified;

import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import javax.annotation.Nullable;

public class ConnectionTracker {

    /**
     * Volatile so a thread that sees it non-null outside the lock also sees a fully built tracker.
     */
    @Nullable
    private volatile static ConnectionTracker instance;
    private static final Object lock = new Object();

    public final ConcurrentHashMap<ServiceConnection, ServiceConnection> connections = new ConcurrentHashMap<>();

    private ConnectionTracker() {
    }

    /**
     * Double-checked locking: the lock is taken only while instance is still null, and the second
     * check stops two racing threads from each creating a tracker.
     */
    public static ConnectionTracker getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new ConnectionTracker();
                }
            }
        }
        ConnectionTracker tracker = instance;
        Preconditions.checkNotNull(tracker);
        return tracker;
    }

    /**
     * The platform throws IllegalArgumentException when unbinding a connection that is not bound;
     * that and the other listed exceptions are ignored so unbinding does not fail the caller for
     * them.
     */
    private static void unbindServiceSafely(Context context, ServiceConnection serviceConnection) {
        try {
            context.unbindService(serviceConnection);
        } catch (IllegalArgumentException | IllegalStateException | NoSuchElementException ignored) {
        }
    }

    private final boolean bindService(Context context, String callerName, Intent intent, ServiceConnection serviceConnection, int flags, boolean option, @Nullable Executor executor) {
        ComponentName component = intent.getComponent();
        if (component != null) {
            String packageName = component.getPackageName();
            try {
                // refuse to bind to a stopped package
                if ((Wrappers.packageManager(context).getApplicationInfo(packageName, 0).flags & ApplicationInfo.FLAG_STOPPED) != 0) {
                    return false;
                }
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        if (!isTrackable(serviceConnection)) {
            return bindServiceInternal(context, intent, serviceConnection, flags, executor);
        }
        // Recorded before the bind call; putIfAbsent keeps an existing entry for the same
        // connection.
        this.connections.putIfAbsent(serviceConnection, serviceConnection);
        boolean bound = false;
        try {
            bound = bindServiceInternal(context, intent, serviceConnection, flags, executor);
            return bound;
        } finally {
            // Runs both when bindServiceInternal returns false and when it throws, since bound is
            // still false then; the two-argument remove drops the entry only if it still maps to
            // the same connection.
            if (!bound) {
                this.connections.remove(serviceConnection, serviceConnection);
            }
        }
    }

    private static boolean isTrackable(ServiceConnection serviceConnection) {
        return true;
    }

    /**
     * The executor overload is used only when PlatformVersion.isAtLeastQ() is true and an executor is given.
     * Otherwise the classic bindService is used.
     */
    private static final boolean bindServiceInternal(Context context, Intent intent, ServiceConnection serviceConnection, int flags, @Nullable Executor executor) {
        if (PlatformVersion.isAtLeastQ() && executor != null) {
            return context.bindService(intent, flags, executor, serviceConnection);
        }
        return context.bindService(intent, serviceConnection, flags);
    }

    @ResultIgnorabilityUnspecified
    public boolean bindService(Context context, Intent intent, ServiceConnection serviceConnection, int flags) {
        // This overload passes no executor, so bindServiceInternal always takes the classic
        // bindService path from here.
        return bindService(context, context.getClass().getName(), intent, serviceConnection, flags, true, null);
    }

    public void unbindService(Context context, ServiceConnection serviceConnection) {
        // A connection that was never recorded is still unbound, without touching the map.
        if (!isTrackable(serviceConnection) || !this.connections.containsKey(serviceConnection)) {
            unbindServiceSafely(context, serviceConnection);
            return;
        }
        try {
            ServiceConnection tracked = this.connections.get(serviceConnection);
            unbindServiceSafely(context, tracked);
        } finally {
            this.connections.remove(serviceConnection);
        }
    }
}
