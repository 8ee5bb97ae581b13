/*
 * Starts the app once as a launcher tap would, optionally with a deep link from the link system
 * property, and prints the URL it opened and whether each status image shows OK, reusing
 * LauncherActivityTest's helpers.
 */
package com.elnetra.globe;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elnetra.globe.my.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a tap on its launcher icon would, outside the test run:
 * mvn -q test -Dtest=StartApp [-Dlink=DEEP_LINK]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        LauncherActivity activity = LauncherActivityTest.start(System.getProperty("link"));
        String url = LauncherActivityTest.opened(activity);
        // Polls up to 110 ticks of 100 ms, eleven seconds of looper time, enough to pass the
        // ten-second fallback; an earlier launch ends the loop.
        for (int tick = 0; url == null && tick < 110; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            url = LauncherActivityTest.opened(activity);
        }
        System.out.println("Opened: " + url);
        System.out.println("Attribution status OK: "
                + LauncherActivityTest.showsOk(activity, R.id.attributionImageView, R.drawable.attribution_status_ok));
        System.out.println("Notification status OK: "
                + LauncherActivityTest.showsOk(activity, R.id.notificationImageView, R.drawable.notification_status_ok));
    }
}
