/*
 * Runs the app's start-up on a background thread: it sets up device info, preferences, the
 * database and the image loader, registers the device once (keyed by its advertising ID) when no
 * msisdn is stored, then authenticates to get a session. Once authentication succeeds it opens
 * MainActivity and finishes itself, but the same thread keeps going: it clears the advert table,
 * fetches a promotion list and a store coupon list, and writes them to the database. A failure
 * before MainActivity opens shows a toast on the UI thread and finishes the screen. The static
 * flag is set only when every step succeeds, and onCreate uses it to skip setup and forward to an
 * existing screen.
 */
package tw.renlevik.hsrc.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.asdfghjkl20203.android.utils.DevInfo;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.IOException;

import org.json.JSONException;
import org.jsoup.Jsoup;

import tw.renlevik.hsrc.Pref;
import tw.renlevik.hsrc.R;
import tw.renlevik.hsrc.api.Api;
import tw.renlevik.hsrc.api.ResultAdvList;
import tw.renlevik.hsrc.api.ResultAuth;
import tw.renlevik.hsrc.api.ResultEmbedReg;
import tw.renlevik.hsrc.api.ResultStoreCouponList;
import tw.renlevik.hsrc.api.db.DbHelper;
import tw.renlevik.hsrc.api.db.DbTableAdv;

public class InitActivity extends AppCompatActivity {
    private static final String TAG = InitActivity.class.getSimpleName();

    /**
     * Written by the setup thread and read by onCreate on the main thread, hence volatile; it
     * stays false whenever any step returns early, so the next launch runs setup again.
     */
    private static volatile boolean sIsInitialized = false;
    public static boolean isInitialized() { return sIsInitialized; }

    /** The setup thread of this process; a screen recreated while it runs starts no other. */
    private static Thread sInitThread;

    /**
     * Body of the setup thread; it calls activity methods through InitActivity.this, so finish and
     * startActivity act on the instance whose onCreate started the thread.
     */
    private Runnable mInitRunnable = new Runnable() {
        // Compares the installed versionCode with the last dot-separated part of the version text
        // scraped from the app's Play Store page; any exception, including a missing page element,
        // leaves the result false.
        private boolean chkUpdate() {
            boolean ret = false;
            try {
                int curVerCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;

                String latestVer = Jsoup
                        .connect("https://play.google.com/store/apps/details?id=" + getPackageName())
                        .timeout(30000)
                        .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                        .referrer("http://www.google.com")
                        .get()
                        .select("div[itemprop=softwareVersion]").first().ownText();

                // Only the segment after the last dot counts: a listed version of 1.4.27 gives 27,
                // so the result is true only when versionCode is below 27; with no dot,
                // lastIndexOf gives -1 and the whole text is parsed.
                int latestVerCode = Integer.parseInt(latestVer.substring(latestVer.lastIndexOf('.') + 1));
                Log.d(TAG, "(" + curVerCode + ", " + latestVerCode + ")");
                ret = curVerCode < latestVerCode;
            } catch (Exception e) { e.printStackTrace(); }
            return ret;
        }

        // The steps must run in this order: auth reads the msisdn and code that registration
        // stores, and both list calls send the session that auth stores.
        public void run() {
            // Done before anything else, so the network check and every later Pref or DevInfo call
            // come after their setup.
            DevInfo.init(getApplication());
            Pref.init(getApplication());

            // Without a network no step is tried; the else branch shows a toast and finishes.
            if (DevInfo.isNetworkAvailable()) {
                Log.i(TAG, "Network available :)");

                Log.i(TAG, "Initializing DB...");
                DbHelper.init(InitActivity.this);
                Log.i(TAG, "DB initialized :)");

                // Init image loader
                ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(InitActivity.this)
                        .threadPoolSize(5)
                        .threadPriority(Thread.MAX_PRIORITY)
                        .denyCacheImageMultipleSizesInMemory()
                        .build());

                //
                // Auth
                //

                String msisdn = Pref.getMsisdn(null);
                // A stored msisdn means the device registered earlier, so registration is skipped
                // and only auth runs.
                if (msisdn == null) {

                    //
                    // Register
                    //

                    String adId;
                    try {
                        // This lookup blocks and may not be called on the main thread, which is
                        // one reason setup runs on its own thread.
                        AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
                        adId = adInfo.getId();
                        Log.d(TAG, "adId = " + adId);

                        // A null ID is handled like a failed lookup, with a toast and finish,
                        // because registration needs the ID.
                        if (adId == null) {
                            // Toasts go through runOnUiThread because this code runs on the setup
                            // thread, not the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(InitActivity.this, "無法取得 Ad. ID", Toast.LENGTH_LONG).show();
                                }
                            });
                            InitActivity.this.finish();
                            return;
                        }
                    } catch (GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException | IOException e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(InitActivity.this, "無法取得 Ad. ID", Toast.LENGTH_LONG).show();
                            }
                        });
                        InitActivity.this.finish();
                        return;
                    }

                    try {
                        // Registers with a fixed client name, the device identifiers and the
                        // advertising ID; any status other than SUCCESS ends setup.
                        ResultEmbedReg r = Api.embedReg("hsrc", DevInfo.getImei(), DevInfo.getVersion(), DevInfo.getLocale(), adId);

                        if (r.status.equals("SUCCESS")) {
                            Log.i(TAG, "Registration done :)");
                            Log.d(TAG, "msisdn = " + r.msisdn);
                            // The advertising ID is kept as the code that auth sends next, paired
                            // with the msisdn the server returned.
                            Pref.setMsisdn(r.msisdn);
                            Pref.setCode(adId);
                        } else {
                            final String toastMsg = "未知錯誤 (" + r.status + ", " + r.debug + ")";
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(InitActivity.this, toastMsg, Toast.LENGTH_LONG).show();
                                }
                            });
                            InitActivity.this.finish();
                            return;
                        }
                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                        alertException(e);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(InitActivity.this, "無法上網或連線品質不佳，請稍候再試", Toast.LENGTH_LONG).show();
                            }
                        });
                        InitActivity.this.finish();
                        return;
                    }
                }

                try {
                    // The msisdn and code are read back from Pref, so the fresh-registration path
                    // and the already-registered path both feed auth the same stored values; brand
                    // and model come from Build.
                    ResultAuth r = Api.auth("hsrc", Pref.getMsisdn(null), Pref.getCode(null), DevInfo.getImei(), DevInfo.getVersion(), DevInfo.getLocale(), null, Build.BRAND, Build.MODEL);

                    if (r.status.equals("SUCCESS")) {
                        Log.i(TAG, "Authentication passed :)");
                        // The session saved here is the value the promotion and coupon calls send.
                        Pref.setInviteUrl(r.inviteUrl);
                        Pref.setSession(r.session);
                    } else {
                        final String toastMsg = "未知錯誤 (" + r.status + ", " + r.debug + ")";
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(InitActivity.this, toastMsg, Toast.LENGTH_LONG).show();
                            }
                        });
                        InitActivity.this.finish();
                        return;
                    }
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                    alertException(e);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(InitActivity.this, "無法上網或連線品質不佳，請稍候再試", Toast.LENGTH_LONG).show();
                        }
                    });
                    InitActivity.this.finish();
                    return;
                }

                // The main screen opens as soon as auth succeeds; the thread then goes on fetching
                // lists, so this activity is already finishing while the database is refilled.
                Intent i = new Intent(InitActivity.this, MainActivity.class);
                startActivity(i);
                InitActivity.this.finish();

                Log.i(TAG, "Deleting DB...");
                // Runs before both list calls, so if either call fails, what this removed stays
                // unreplaced until setup runs again.
                DbTableAdv.delete();

                //
                // Get promotion
                //

                ResultAdvList promo;
                try {
                    // The promotion list is only held here; it is written to the database later,
                    // together with the coupon list.
                    promo = Api.advPromo(Pref.getSession());

                    // A non-SUCCESS status returns without setting the flag, so the coupon list is
                    // not fetched either.
                    if (!promo.status.equals("SUCCESS")) {
                        Log.e(TAG, "(" + promo.status + ", " + promo.debug + ")");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(InitActivity.this, "連線有問題", Toast.LENGTH_LONG).show();
                            }
                        });
                        return;
                    }

                    // An empty promotion list still lets setup continue to the coupon search.
                    if (promo.advList.size() > 0) {
                        Log.i(TAG, "promo DB updated :)");
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(InitActivity.this, "找不到任何貼文", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            alertException(e);
                            Toast.makeText(InitActivity.this, "無法上網或連線品質不佳", Toast.LENGTH_LONG).show();
                        }
                    });
                    // Returning here leaves sIsInitialized false, so the next InitActivity launch
                    // repeats the registration check, auth and both fetches.
                    return;
                }


                //
                // Search
                //

                Log.i(TAG, "Searching ADVs of THSR...");
                try {
                    ResultStoreCouponList r = Api.storeCouponList(Pref.getSession(), "5073133882048512");

                    if (r.status.equals("SUCCESS")) {
                        // The next refresh time is set only on SUCCESS: 10 * 60 * 1000 = 600000
                        // ms, ten minutes, added to the current time.
                        Pref.setAdvNextRefreshTime(System.currentTimeMillis() + 10 * 60 * 1000);
                    } else {
                        Log.e(TAG, "(" + r.status + ", " + r.debug + ")");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(InitActivity.this, "連線有問題", Toast.LENGTH_LONG).show();
                            }
                        });
                        return;
                    }

                    // Both lists are written only when the coupon list has entries; if the coupon
                    // list is empty, the held promotion list is not stored either.
                    if (r.advList.size() > 0) {
                        Log.i(TAG, "updating DB...");
                        DbTableAdv.update(r.advList);
                        Log.i(TAG, "updating promote DB...");
                        if (promo != null) DbTableAdv.update(promo.advList);
                        Log.i(TAG, "DB updated :)");
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(InitActivity.this, "找不到任何貼文", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            alertException(e);
                            Toast.makeText(InitActivity.this, "無法上網或連線品質不佳", Toast.LENGTH_LONG).show();
                        }
                    });
                    return;
                }

                // Reached only when auth and both list calls have succeeded; after this, onCreate
                // skips setup for the rest of the process.
                sIsInitialized = true;
            } else {
                Log.e(TAG, "Network not available :(");
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(InitActivity.this, "無法使用網路，請確定您有連線上網", Toast.LENGTH_LONG).show();
                    }
                });
                InitActivity.this.finish();
            }
        }
    };

    private void alertException(Exception e) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Once setup has finished in this process, the screen only forwards: to the activity class
        // held in BaseActivity.sMostRecentlyActivity if one is set, otherwise to MainActivity.
        if (sIsInitialized) {
            Log.i(TAG, "Already initialized, ignore InitActivity.");
            if (BaseActivity.sMostRecentlyActivity != null) {
                startActivity(new Intent(this, BaseActivity.sMostRecentlyActivity));
            } else {
                startActivity(new Intent(this, MainActivity.class));
            }
            InitActivity.this.finish();
        } else {
            setContentView(R.layout.init__activity);
            // Network and blocking calls run on a plain thread. An onCreate that finds
            // sIsInitialized false starts one unless the last one is still running.
            if (sInitThread == null || !sInitThread.isAlive()) {
                sInitThread = new Thread(mInitRunnable);
                sInitThread.start();
            }
        }
    }

}
