/*
 * Hands out one PackageManagerWrapper shared across the process, created lazily on first request
 * through the static instance.
 */
package com.google.android.gms.common.j;

import android.content.Context;

public class Wrappers {
    private static final Wrappers instance = new Wrappers();
    private PackageManagerWrapper packageManagerWrapper = null;

    public static PackageManagerWrapper packageManager(Context context) {
        return instance.getPackageManagerWrapper(context);
    }

    /**
     * Synchronized so racing first calls build just one wrapper; the first caller's context fixes
     * it, and later contexts are ignored.
     */
    public synchronized PackageManagerWrapper getPackageManagerWrapper(Context context) {
        if (this.packageManagerWrapper == null) {
            // Prefers the application context so the cached wrapper does not keep a shorter-lived
            // context such as an Activity.
            if (context.getApplicationContext() != null) {
                context = context.getApplicationContext();
            }
            this.packageManagerWrapper = new PackageManagerWrapper(context);
        }
        return this.packageManagerWrapper;
    }
}
