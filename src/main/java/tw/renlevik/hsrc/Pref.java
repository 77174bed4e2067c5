/*
 * Static access to the app's private preferences file "pref", holding the sign-in values, the
 * invite link, the favourites and the next offer refresh time. init must run before any other
 * call, because every getter and setter reads sPref.
 */
package tw.renlevik.hsrc;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public class Pref {
    private static SharedPreferences sPref;

    public static void init(Application app) {
        sPref = app.getSharedPreferences("pref", Context.MODE_PRIVATE);
    }

    private static void put(String key, String value) {
        // commit writes synchronously, so each setter blocks its thread until the value is stored.
        sPref.edit().putString(key, value).commit();
    }

    public static String getMsisdn(String def) { return sPref.getString("msisdn", def); }
    public static void setMsisdn(String msisdn) { put("msisdn", msisdn); }

    public static String getCode(String def) { return sPref.getString("code", def); }
    public static void setCode(String code) { put("code", code); }

    public static void setInviteUrl(String url) { put("invite_url", url); }

    /**
     * Null until a session has been stored.
     */
    public static String getSession() { return sPref.getString("session", null); }
    public static void setSession(String session) { put("session", session); }

    public static long getAdvNextRefreshTime(long def) { return sPref.getLong("adv_next_refresh_time", def); }
    /**
     * A time in milliseconds since the epoch; the start-up service sets it ten minutes after a
     * successful refresh.
     */
    public static void setAdvNextRefreshTime(long time) { sPref.edit().putLong("adv_next_refresh_time", time).commit(); }

    /** Favourite offer ids, each followed by a space. */
    public static String getFav(String def) { return sPref.getString("fav", def); }
    public static void setFav(String fav) { put("fav", fav); }
}
