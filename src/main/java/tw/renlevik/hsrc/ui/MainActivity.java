/*
 * Hosts the main screen: on creation it marks the base activity as initialized and sets up crash
 * reporting, device info, preferences, the database and the image loader. It also starts
 * ConnectionInitService and adds the tabbed fragment. While resumed, it listens for ALERT_RESPONSE
 * broadcasts, and the message extra picks one of three reactions: no message shows an update
 * prompt, ADV_SUCCESS releases a static latch, and any other text is shown in a dialog.
 */
package tw.renlevik.hsrc.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.asdfghjkl20203.android.utils.DevInfo;
import com.asdfghjkl20203.android.utils.MyLog;
import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import io.fabric.sdk.android.Fabric;

import java.util.concurrent.CountDownLatch;

import tw.renlevik.hsrc.Pref;
import tw.renlevik.hsrc.R;
import tw.renlevik.hsrc.api.ConnectionInitService;
import tw.renlevik.hsrc.api.db.DbHelper;

public class MainActivity extends BaseActivity {
    /**
     * Static with a count of one, so the first ADV_SUCCESS broadcast releases every thread waiting
     * on it; a latch cannot be reset, so later broadcasts change nothing for the life of the
     * process.
     */
    public static CountDownLatch latchAdv = new CountDownLatch(1);
    /**
     * A new receiver is created on each onResume and unregistered in onPause, so broadcasts reach
     * this screen only while it is in the foreground.
     */
    private ResponseReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MyLog.i("");

        // Set before super.onCreate runs, so the field already holds true during all of
        // BaseActivity's onCreate.
        super.isInitialized = true;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.main__activity);
        Fabric.with(this, new Crashlytics());

        DevInfo.init(getApplication());
        Pref.init(getApplication());

        Log.i("tag", "Initializing DB...");
        // The database and helpers are set up here as well as in InitActivity, so this screen does
        // not depend on the setup thread having reached them.
        DbHelper.init(this);
        Log.i("tag", "DB initialized :)");

        Intent i = new Intent(this, ConnectionInitService.class);
        // The service is started on every creation of this activity, including recreation after a
        // configuration change.
        startService(i);

        // Init image loader
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .threadPoolSize(5)
                .threadPriority(Thread.MAX_PRIORITY)
                .denyCacheImageMultipleSizesInMemory()
                .build());

        // MainSlidingTabsFragment
        if (savedInstanceState == null) {
            // Runs only on a first creation; after recreation the fragment manager restores the
            // existing fragment, and replacing it would discard that restored instance.
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            MainSlidingTabsFragment fragment = new MainSlidingTabsFragment();
            ft.replace(R.id.fl_sliding_tabs, fragment);
            ft.commit();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; unregistering a receiver that is not registered
        // throws, so the two calls must stay matched.
        unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(ResponseReceiver.ALERT_RESP);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new ResponseReceiver();
        registerReceiver(receiver, filter);
    }

    /**
     * An inner, non-static class, so it can open dialogs and start activities on this
     * MainActivity.
     */
    public class ResponseReceiver extends BroadcastReceiver {
        public static final String ALERT_RESP = "ALERT_RESPONSE";
        public static final String RESP_MSG = "RESPONSE_MESSAGE";

        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra(RESP_MSG);

            // A broadcast without the message extra is treated as an update notice; the positive
            // button opens the app's Play Store page, and the negative button only dismisses.
            if (message == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage("有新版本可用。請立即更新以取得更佳服務。")
                        .setPositiveButton("更新", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=tw.renlevik.hsrc"));
                                startActivity(i);
                                // User clicked OK button
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                // User cancelled the dialog
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                // ADV_SUCCESS is a signal, not text to show; any other string appears as it is in
                // a dialog with an OK button.
                if (message.equals("ADV_SUCCESS")) {
                    latchAdv.countDown();
                    MyLog.i("latchAdv.countDown()");
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setMessage(message)
                            .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }
    }
}
