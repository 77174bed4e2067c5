// Stand-in for the maker's utility library, which no registry serves: a small working
// replacement with only the members that the app calls.
package com.asdfghjkl20203.android.utils;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import java.util.Locale;

public class DevInfo {
    private static Application sApp;

    public static void init(Application app) {
        sApp = app;
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) sApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    /** The device's id; ANDROID_ID stands in for the IMEI, which needs a phone permission. */
    public static String getImei() {
        return Settings.Secure.getString(sApp.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getVersion() {
        try {
            return sApp.getPackageManager().getPackageInfo(sApp.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getLocale() {
        return Locale.getDefault().toString();
    }

    public static float dipToPix(float dip) {
        return dip * sApp.getResources().getDisplayMetrics().density;
    }

    /** The drawable of an offer's label text; 0 (no image) for a label without an icon. */
    public static int labelIconFrom(String label) {
        String name = label.equals("熱門") ? "label_hot" : label.equals("最新") ? "label_new"
                : label.equals("限量") ? "label_limited" : "";
        return sApp.getResources().getIdentifier(name, "drawable", sApp.getPackageName());
    }
}
