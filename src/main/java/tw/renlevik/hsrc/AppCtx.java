/*
 * Sets the server address for Api at start-up and holds app-wide helpers: shared image display
 * options, one analytics tracker made on first request, and a screen opener that adds a transition
 * where the platform allows.
 */
package tw.renlevik.hsrc;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Application;
import android.content.Intent;
import android.os.Build;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import tw.renlevik.hsrc.api.Api;

public class AppCtx extends Application {
    /**
     * Images shown with these options are cached in memory and on disk, so a repeat display needs
     * no new download.
     */
    public static final DisplayImageOptions DISPLAY_IMG_OPTS = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();

    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity or service, so every Api call sees this
        // address.
        Api.sServerUrl = getString(R.string.server_url);
    }

    /** The app's one tracker, made on first use. */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker("UA-00000000-1");
        }
        return mTracker;
    }

    /** Opens the next screen or an outside page, with the window's content transition. */
    public static void startActivity(Activity act, Intent i) {
        // Scene transitions exist from API 21; older systems just start the activity.
        if (Build.VERSION.SDK_INT >= 21) {
            act.startActivity(i, ActivityOptions.makeSceneTransitionAnimation(act).toBundle());
        } else {
            act.startActivity(i);
        }
    }
}
