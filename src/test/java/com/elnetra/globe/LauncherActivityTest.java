/*
 * Starts LauncherActivity under Robolectric and checks which URL it opens in the browser and which
 * status images it shows for each mix of identifiers in default preferences. Tests seed
 * preferences, start the activity, then read the launch with opened and the images with
 * assertImages. Main-looper time is advanced by hand, since late preference writes and the
 * ten-second fallback only take effect when that looper runs.
 */
package com.elnetra.globe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.elnetra.globe.my.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /** Creates the activity as a tap on the launcher icon would, with the deep link as data. */
    static LauncherActivity start(String deepLink) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (deepLink != null) {
            intent.setData(Uri.parse(deepLink));
        }
        // setup() takes the activity through create, start and resume, so anything it opens at
        // once is already recorded on return.
        return Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
    }

    /** The URL that the activity opened in the browser, or null when it opened nothing. */
    static String opened(LauncherActivity activity) {
        // Taking the intent removes it from the shadow's queue, so a second call gives null unless
        // something new was started; googleAdIdArrivingLaterOpensWebAppOnce relies on this.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    static boolean showsOk(LauncherActivity activity, int viewId, int okDrawable) {
        ImageView view = activity.findViewById(viewId);
        // An image with no drawable counts as not OK; otherwise the resource id Robolectric
        // recorded at load time must match.
        return view.getDrawable() != null && shadowOf(view.getDrawable()).getCreatedFromResId() == okDrawable;
    }

    private static void assertImages(LauncherActivity activity, boolean attribution, boolean notification) {
        assertEquals(attribution, showsOk(activity, R.id.attributionImageView, R.drawable.attribution_status_ok));
        assertEquals(notification, showsOk(activity, R.id.notificationImageView, R.drawable.notification_status_ok));
    }

    private static void idleUntil(long uptimeMillis) {
        // idleFor takes a span, so the target becomes time left: clock 250, target 10250 runs
        // 10000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(uptimeMillis - SystemClock.uptimeMillis()));
    }

    @Test
    public void storedIdOpensWebAppAtOnce() {
        prefs.edit().putString("ADJUST_DEVICE_ID", "adj1").commit();
        LauncherActivity activity = start(null);
        assertEquals("https://example.com/?nt=1.3.0-google&utm_source=globe-app&dt=adj1", opened(activity));
        assertImages(activity, true, true);
    }

    @Test
    public void deepLinkUnderDefaultUrlIsOpenedWithStoredNonEmptyIds() {
        // The empty Adjust id is expected to be left out, and the deep link's own query kept ahead
        // of the added parameters.
        prefs.edit().putString("GOOGLE_AD_ID", "g1").putString("ADJUST_DEVICE_ID", "")
                .putString("JPUSH_TOKEN", "j1").commit();
        assertEquals("https://example.com/shop?item=7&nt=1.3.0-google&utm_source=globe-app&at=g1&jt=j1",
                opened(start("https://example.com/shop?item=7")));
    }

    @Test
    public void deepLinkToAnotherSiteIsIgnored() {
        prefs.edit().putString("GOOGLE_AD_ID", "g1").commit();
        assertEquals("https://example.com/?nt=1.3.0-google&utm_source=globe-app&at=g1",
                opened(start("https://other.example.org/")));
    }

    @Test
    public void googleAdIdArrivingLaterOpensWebAppOnce() {
        LauncherActivity activity = start(null);
        assertNull(opened(activity));
        assertImages(activity, false, false);

        PreferenceWriter.write(activity, "GOOGLE_AD_ID", "g2");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://example.com/?nt=1.3.0-google&utm_source=globe-app&at=g2", opened(activity));
        assertImages(activity, true, true);

        PreferenceWriter.write(activity, "ADJUST_DEVICE_ID", "adj2");
        // Eleven seconds passes the fallback deadline, so a null here shows neither the later id
        // nor the timer opens a second page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertNull(opened(activity));
    }

    @Test
    public void adjustIdArrivingLaterSetsOnlyTheAttributionImage() {
        LauncherActivity activity = start(null);
        PreferenceWriter.write(activity, "ADJUST_DEVICE_ID", "adj3");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://example.com/?nt=1.3.0-google&utm_source=globe-app&dt=adj3", opened(activity));
        assertImages(activity, true, false);
    }

    @Test
    public void withoutAnyIdWebAppOpensAfterTenSeconds() {
        long beforeStart = SystemClock.uptimeMillis();
        LauncherActivity activity = start(null);
        long afterStart = SystemClock.uptimeMillis();
        // Bounding by the clock before and after start keeps the check exact however long setup()
        // takes: 9999 ms after the earliest start is before the deadline, 10000 ms after the
        // latest is past it.
        idleUntil(beforeStart + 9999);
        assertNull(opened(activity));
        idleUntil(afterStart + 10000);
        assertEquals("https://example.com/?nt=1.3.0-google&utm_source=globe-app", opened(activity));
        assertImages(activity, false, false);
    }

    @Test
    public void failedAdIdLookupPassesNullOn() throws InterruptedException {
        prefs.edit().putString("GOOGLE_AD_ID", "stale").commit();
        start(null);
        // The lookup is expected to end off the looper, so the loop sleeps real time, at most 500
        // rounds of 10 ms, idling the looper after each.
        for (int i = 0; i < 500 && prefs.contains("GOOGLE_AD_ID"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(prefs.contains("GOOGLE_AD_ID"));
    }
}
