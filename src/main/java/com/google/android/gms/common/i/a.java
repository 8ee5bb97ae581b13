package com.google.android.gms.common.i;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.util.PlatformVersion;
import com.google.errorprone.annotations.ResultIgnorabilityUnspecified;

import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import javax.annotation.Nullable;

public class a {

    @Nullable
    private volatile static a c;
    private static final Object b_3 = new Object();

    public final ConcurrentHashMap a = new ConcurrentHashMap();

    private a() {
    }

    /**
     * Double-checked locking. The volatile field makes the fully built instance visible to threads
     * that skip the lock.
     */
    public static a b() {
        if (c == null) {
            synchronized (b_3) {
                if (c == null) {
                    c = new a();
                }
            }
        }
        a instance = c;
        Preconditions.checkNotNull(instance);
        return instance;
    }

    /**
     * Unbind errors of these types are swallowed, so unbinding an unknown or already dead
     * connection does not propagate.
     */
    private static void d(Context context, ServiceConnection serviceConnection) {
        try {
            context.unbindService(serviceConnection);
        } catch (IllegalArgumentException | IllegalStateException | NoSuchElementException ignored) {
        }
    }

    private final boolean e(Context context, String callerName, Intent intent, ServiceConnection serviceConnection, int flags, boolean option, @Nullable Executor executor) {
        ComponentName component = intent.getComponent();
        if (component != null) {
            String packageName = component.getPackageName();
            "com.google.android.gms".equals(packageName);
            try {
                // refuse to bind to a stopped package
                if ((com.google.android.gms.common.j.Wrappers.packageManager(context).getApplicationInfo(packageName, 0).flags & 2097152) != 0) {
                    return false;
                }
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        if (!f(serviceConnection)) {
            return g(context, intent, serviceConnection, flags, executor);
        }
        ConcurrentHashMap connections = this.a;
        // A connection already tracked is not replaced, and binding goes ahead either way.
        ServiceConnection existing = (ServiceConnection) connections.putIfAbsent(serviceConnection, serviceConnection);
        boolean bound = false;
        if (existing != null && serviceConnection != existing) {
            String.format("Duplicate binding with the same ServiceConnection: %s, %s, %s.", serviceConnection, callerName, intent.getAction());
        }
        try {
            bound = g(context, intent, serviceConnection, flags, executor);
            return bound;
        } finally {
            if (!bound) {
                connections.remove(serviceConnection, serviceConnection);
            }
        }
    }

    private static boolean f(ServiceConnection serviceConnection) {
        return true;
    }

    /**
     * The executor overload is used only when PlatformVersion.isAtLeastQ() is true and an executor is given.
     * Otherwise the classic bindService is used.
     */
    private static final boolean g(Context context, Intent intent, ServiceConnection serviceConnection, int flags, @Nullable Executor executor) {
        if (executor == null) {
            executor = null;
        }
        if (PlatformVersion.isAtLeastQ() && executor != null) {
            return context.bindService(intent, flags, executor, serviceConnection);
        }
        return context.bindService(intent, serviceConnection, flags);
    }

    @ResultIgnorabilityUnspecified
    public boolean a(Context context, Intent intent, ServiceConnection serviceConnection, int flags) {
        // Uses the context's class name as the caller name, and passes no executor.
        return e(context, context.getClass().getName(), intent, serviceConnection, flags, true, null);
    }

    /**
     * Untracked connections are unbound directly. Tracked ones unbind the stored instance, and the
     * entry is removed even if unbinding throws.
     */
    public void c(Context context, ServiceConnection serviceConnection) {
        if (!f(serviceConnection) || !this.a.containsKey(serviceConnection)) {
            d(context, serviceConnection);
            return;
        }
        try {
            ServiceConnection tracked = (ServiceConnection) this.a.get(serviceConnection);
            d(context, tracked);
        } finally {
            this.a.remove(serviceConnection);
        }
    }
}
