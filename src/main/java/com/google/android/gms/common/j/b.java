package com.google.android.gms.common.j;

import android.content.Context;

public class b {
    private static final b b = new b();
    private a a = null;

    public static a a(Context context) {
        return b.b(context);
    }

    /**
     * Builds the wrapper once under the lock and prefers the application context, so a passed
     * activity is not retained.
     */
    public synchronized a b(Context context) {
        if (this.a == null) {
            if (context.getApplicationContext() != null) {
                context = context.getApplicationContext();
            }
            this.a = new a(context);
        }
        return this.a;
    }
}
