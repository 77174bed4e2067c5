/*
 * Turns each server method into one form-encoded POST and a parsed reply. post builds the body
 * from key/value pairs, sends it to sServerUrl plus the method name and reads the whole reply as
 * one JSON object. Each public method wraps that object in its Result subclass. Network and HTTP
 * failures come out as IOException and a reply that isn't a JSON object as JSONException, so a
 * caller gets either a parsed status or an exception.
 */
package tw.renlevik.hsrc.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the app's server. Each call is one form POST to sServerUrl + method name and returns
 * the parsed JSON reply.
 */
public class Api {
    /** Set by AppCtx from R.string.server_url, e.g. "http://127.0.0.1:18950/". */
    public static String sServerUrl;

    // keysAndValues alternates form keys and values; a null value is left out of the form.
    private static JSONObject post(String method, String... keysAndValues) throws IOException, JSONException {
        // keysAndValues must have an even length. For example, ("advId", "1006", "session", null)
        // gives the body advId=1006. Only values are URL-encoded, so keys must already be
        // form-safe.
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] == null) continue;
            if (form.length() > 0) form.append('&');
            form.append(keysAndValues[i]).append('=').append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
        }
        // sServerUrl must be set and end in a slash, since the method name is appended directly.
        HttpURLConnection conn = (HttpURLConnection) new URL(sServerUrl + method).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            // getInputStream throws IOException on an HTTP error status, so such replies never
            // reach the JSON parsing.
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) != -1; ) reply.write(buf, 0, n);
            in.close();
            return new JSONObject(reply.toString("UTF-8"));
        } finally {
            // Runs on success and failure alike, so each call releases its connection.
            conn.disconnect();
        }
    }

    public static ResultEmbedReg embedReg(String app, String imei, String version, String locale, String adId) throws IOException, JSONException {
        return new ResultEmbedReg(post("embedReg", "app", app, "imei", imei, "version", version, "locale", locale, "adId", adId));
    }

    /**
     * Null arguments, such as a missing regId, are left out of the form.
     */
    public static ResultAuth auth(String app, String msisdn, String code, String imei, String version, String locale, String regId, String brand, String model) throws IOException, JSONException {
        return new ResultAuth(post("auth", "app", app, "msisdn", msisdn, "code", code, "imei", imei, "version", version,
                "locale", locale, "regId", regId, "brand", brand, "model", model));
    }

    public static ResultAdvList advPromo(String session) throws IOException, JSONException {
        return new ResultAdvList(post("advPromo", "session", session));
    }

    public static ResultStoreCouponList storeCouponList(String session, String storeId) throws IOException, JSONException {
        return new ResultStoreCouponList(post("storeCouponList", "session", session, "storeId", storeId));
    }

    /**
     * Unlike the other calls, the offer id comes before the session.
     */
    public static ResultAdvView advView(String advId, String session) throws IOException, JSONException {
        return new ResultAdvView(post("advView", "advId", advId, "session", session));
    }

    public static ResultSearch search(String session, String keywords, String code) throws IOException, JSONException {
        return new ResultSearch(post("search", "session", session, "keywords", keywords, "code", code));
    }
}
