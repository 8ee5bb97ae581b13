/*
 * Shows a launch screen with two status icons while tracking identifiers are gathered, then starts
 * the trusted web activity with those identifiers added to its start URL. onCreate registers a
 * preference listener and fetches the Google advertising id on a background thread, posting the
 * save back to the main thread. Any change to the default preferences reruns the listener, which
 * updates the icons and launches once its region rule is met. shouldLaunchImmediately launches at
 * once from ids already stored, or else queues a fallback launch after launchDelayMillis. The
 * launched flag is shared by these paths, so the listener and the delayed task skip launchTwa once
 * any path has launched.
 */
package com.elnetra.globe;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.adjust.sdk.Adjust;
import com.elnetra.globe.my.R;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LauncherActivity extends com.google.androidbrowserhelper.trusted.LauncherActivity {
    private String googleAdId;
    private String adjustDeviceId;
    private String jPushToken;

    /**
     * Set by whichever path launches first; the listener and the delayed task check it before
     * calling launchTwa.
     */
    private boolean launched = false;
    /**
     * Fallback wait of 10 * 1000 = 10000 ms before launching without any id.
     */
    private int launchDelayMillis = 10 * 1000;
    private ImageView attributionImageView;
    private ImageView notificationImageView;
    /**
     * Selects the launch rule: "cn" in any case uses the Adjust id and the push token, and any
     * other value uses the Adjust id and the Google advertising id.
     */
    private String region = "my";

    SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    googleAdId = sharedPreferences.getString("GOOGLE_AD_ID", "");
                    adjustDeviceId = sharedPreferences.getString("ADJUST_DEVICE_ID", Adjust.getAdid());
                    jPushToken = sharedPreferences.getString("JPUSH_TOKEN", "");

                    // In the cn rule each of the Adjust id and the push token turns its own icon
                    // ok on arrival, but the launch waits for both.
                    if (region.equalsIgnoreCase("cn")) {
                        if (jPushToken != null && !jPushToken.isEmpty()) {
                            notificationImageView.setImageResource(R.drawable.notification_status_ok);
                        }

                        if (adjustDeviceId != null && !adjustDeviceId.isEmpty()) {
                            attributionImageView.setImageResource(R.drawable.attribution_status_ok);
                        }

                        if (!launched) {
                            if (adjustDeviceId != null && !adjustDeviceId.isEmpty() && jPushToken != null && !jPushToken.isEmpty()) {
                                // Set before launchTwa so a later preference change sees the
                                // launch as done.
                                launched = true;
                                launchTwa();
                            }
                        }
                    } else {
                        // Outside cn the notification icon follows the Google id, and either id is
                        // enough to mark attribution and launch; for example an empty Google id
                        // with a stored Adjust id marks attribution ok and launches, leaving the
                        // notification icon unchanged.
                        if (googleAdId != null && !googleAdId.isEmpty()) {
                            notificationImageView.setImageResource(R.drawable.notification_status_ok);
                        }

                        if ((adjustDeviceId != null && !adjustDeviceId.isEmpty()) || (googleAdId != null && !googleAdId.isEmpty())) {
                            attributionImageView.setImageResource(R.drawable.attribution_status_ok);
                        }

                        if (!launched) {
                            if ((adjustDeviceId != null && !adjustDeviceId.isEmpty()) || (googleAdId != null && !googleAdId.isEmpty())) {
                                launched = true;
                                launchTwa();
                            }
                        }
                    }
                }
            };

    /**
     * Blocking lookup of the advertising id that returns null when one of the caught exceptions is
     * thrown or the info object is null.
     */
    private String fetchGoogleAdId() {
        String adId = null;
        try {
            AdvertisingIdClient.Info advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
            if (advertisingIdInfo != null) {
                adId = advertisingIdInfo.getId();
            }
        } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
            // no advertising id available; null is returned
        }
        return adId;
    }

    /**
     * Writes under GOOGLE_AD_ID, the key the listener and getLaunchingUrl read; a null id from a
     * failed lookup is passed on as is.
     */
    private void saveGoogleAdId(String id) {
        PreferenceWriter.write(getApplicationContext(), "GOOGLE_AD_ID", id);
    }

    /**
     * Runs on the executor thread, so the lookup blocks there; only the save is posted to the
     * handler, whose looper is the main one.
     */
    private void loadAdIdInBackground(Handler handler) {
        String id = fetchGoogleAdId();
        handler.post(() -> saveGoogleAdId(id));
    }

    @Override
    protected Uri getLaunchingUrl() {
        Uri uri = super.getLaunchingUrl();

        String data = getIntent().getDataString();
        boolean validDeepLink = (data != null) && !data.isEmpty() && data.startsWith(uri.toString());

        if (validDeepLink) {
            uri = Uri.parse(data);
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String referrer = getResources().getString(R.string.referrer);
        String googleAdId = sharedPreferences.getString("GOOGLE_AD_ID", "");
        String adjustAdId = sharedPreferences.getString("ADJUST_DEVICE_ID", Adjust.getAdid());
        String jPushToken = sharedPreferences.getString("JPUSH_TOKEN", "");

        // The Adjust fallback may be null and equals("") is called on it below, so null becomes
        // empty.
        if (adjustAdId == null) {
            adjustAdId = "";
        }

        // Each id is appended only when non-empty; a stored Google id g with no Adjust id or token
        // yields nt=1.3.0-google, utm_source set to the referrer string, and at=g, added after any
        // query the URL already had.
        Uri.Builder builder = uri.buildUpon();
        builder.appendQueryParameter("nt", "1.3.0-google");
        builder.appendQueryParameter("utm_source", referrer);
        if (!googleAdId.equals(""))
            builder.appendQueryParameter("at", googleAdId);
        if (!adjustAdId.equals(""))
            builder.appendQueryParameter("dt", adjustAdId);
        if (!jPushToken.equals(""))
            builder.appendQueryParameter("jt", jPushToken);

        uri = builder.build();
        return uri;
    }

    /**
     * Launches at once when a tracking id is already stored; otherwise schedules a delayed launch.
     */
    @Override
    protected boolean shouldLaunchImmediately() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String googleAdId = sharedPreferences.getString("GOOGLE_AD_ID", "");
        String adjustAdId = sharedPreferences.getString("ADJUST_DEVICE_ID", Adjust.getAdid());
        String jPushToken = sharedPreferences.getString("JPUSH_TOKEN", "");

        // Unlike the listener's cn branch, either the Adjust id or the push token is enough here.
        if (region.equalsIgnoreCase("cn")) {
            launched = ((adjustAdId != null && !adjustAdId.isEmpty()) || (jPushToken != null && !jPushToken.isEmpty()));
        } else {
            launched = ((adjustAdId != null && !adjustAdId.isEmpty()) || (googleAdId != null && !googleAdId.isEmpty()));
        }

        if (!launched) {
            // No id yet, so a fallback launch is queued on this thread's looper after
            // launchDelayMillis, while launched stays false so the listener can still launch
            // earlier.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Rechecked at run time because the listener may have launched, or the
                    // activity been destroyed, during the delay.
                    if (!launched && !isDestroyed()) {
                        launched = true;
                        launchTwa();
                    }
                }
            }, launchDelayMillis);
        }
        // The result is also kept in launched, so a launch decided here stops the listener and the
        // delayed task from launching again.
        return launched;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_launch);

        attributionImageView = findViewById(R.id.attributionImageView);
        notificationImageView = findViewById(R.id.notificationImageView);

        // Returns early when the activity is already finishing, skipping the listener registration
        // and the id fetch.
        if (isFinishing()) {
            return;
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Registered before the background fetch is queued, so no preference change caused by the
        // save can happen before the listener is in place.
        pref.registerOnSharedPreferenceChangeListener(preferenceChangeListener);

        executor.execute(() -> loadAdIdInBackground(handler));
        // shutdown lets the queued fetch finish and then lets the single worker thread end, as no
        // further tasks are submitted.
        executor.shutdown();

        // When stored ids already decided the launch, both icons are shown ok without waiting for
        // the listener.
        if (launched) {
            attributionImageView.setImageResource(R.drawable.attribution_status_ok);
            notificationImageView.setImageResource(R.drawable.notification_status_ok);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistered before the base teardown so later preference changes no longer reach this
        // activity's views; the delayed task guards itself with isDestroyed instead.
        PreferenceManager.getDefaultSharedPreferences(this)
                .unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
        super.onDestroy();
    }
}
