/*
 * Holds a context and looks up an installed package's ApplicationInfo through that context's
 * package manager; Wrappers keeps one shared instance, and ConnectionTracker uses it to spot
 * stopped packages.
 */
package com.google.android.gms.common.j;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.google.errorprone.annotations.ResultIgnorabilityUnspecified;

public class PackageManagerWrapper {
    protected final Context context;

    public PackageManagerWrapper(Context context) {
        this.context = context;
    }

    @ResultIgnorabilityUnspecified
    public ApplicationInfo getApplicationInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return this.context.getPackageManager().getApplicationInfo(packageName, flags);
    }
}
