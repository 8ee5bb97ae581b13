// Stand-in for the Android Browser Helper's LauncherActivity: the served 2.0.0 has neither
// shouldLaunchImmediately() nor launchTwa(). It opens the web app in the browser with a plain
// ACTION_VIEW intent instead of a Trusted Web Activity session.
package com.google.androidbrowserhelper.trusted;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

public class LauncherActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (shouldLaunchImmediately()) {
            launchTwa();
        }
    }

    protected boolean shouldLaunchImmediately() {
        return true;
    }

    /** The activity's meta-data android.support.customtabs.trusted.DEFAULT_URL. */
    protected Uri getLaunchingUrl() {
        try {
            Bundle metaData = getPackageManager().getActivityInfo(
                    new ComponentName(this, getClass()), PackageManager.GET_META_DATA).metaData;
            return Uri.parse(metaData.getString("android.support.customtabs.trusted.DEFAULT_URL"));
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    protected void launchTwa() {
        startActivity(new Intent(Intent.ACTION_VIEW, getLaunchingUrl()));
    }
}
