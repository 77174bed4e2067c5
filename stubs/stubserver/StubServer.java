/*
 * Stands in for the app's real API server, which cannot be had: a small local HTTP server on
 * 127.0.0.1 answering the same form POSTs (/embedReg, /auth, /advPromo, /storeCouponList, /advView,
 * /search) with JSON computed from the request, in-memory state and the data file offers.json.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer implements HttpHandler {
    private static boolean sStarted;

    private final int mPort;
    private final JSONObject mData;
    private final Map<String, String> mDevices = new HashMap<String, String>(); // msisdn -> adId
    private final Set<String> mSessions = new HashSet<String>();
    private int mLastMsisdn;

    private StubServer(int port) throws IOException, JSONException {
        mPort = port;
        mData = new JSONObject(read(StubServer.class.getResourceAsStream("/stubserver/offers.json")));
    }

    /** Starts the server in the background; returns quietly if the port is already taken. */
    public static synchronized void start(int port) throws IOException {
        if (sStarted) return;
        sStarted = true;
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (BindException e) {
            return; // assume a stub server is already running there
        }
        try {
            server.createContext("/", new StubServer(port));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        server.start();
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 18950);
    }

    private static String read(InputStream in) {
        Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> f = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) f.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return f;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        byte[] reply;
        try {
            reply = reply(ex.getRequestURI().getPath().substring(1), form(read(ex.getRequestBody()))).toString().getBytes("UTF-8");
        } catch (JSONException e) {
            throw new IOException(e);
        }
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(200, reply.length);
        ex.getResponseBody().write(reply);
        ex.close();
    }

    private JSONObject reply(String method, Map<String, String> f) throws JSONException {
        JSONObject r = new JSONObject().put("status", "SUCCESS").put("debug", "");
        if (method.equals("embedReg")) {
            String adId = f.get("adId");
            if (adId == null || adId.isEmpty()) return r.put("status", "INVALID_PARAM").put("debug", "adId is required");
            String msisdn = String.format("09%08d", ++mLastMsisdn);
            mDevices.put(msisdn, adId);
            return r.put("msisdn", msisdn);
        }
        if (method.equals("auth")) {
            String msisdn = f.get("msisdn");
            String adId = mDevices.get(msisdn);
            if (adId == null || !adId.equals(f.get("code"))) return r.put("status", "AUTH_FAILED").put("debug", "unknown msisdn or wrong code");
            String session = UUID.randomUUID().toString();
            mSessions.add(session);
            return r.put("session", session).put("inviteUrl", "http://127.0.0.1:" + mPort + "/invite/" + msisdn);
        }
        if (!mSessions.contains(f.get("session"))) return r.put("status", "INVALID_SESSION").put("debug", "session not issued by auth");
        if (method.equals("advPromo")) return r.put("advList", withoutBody(mData.getJSONArray("promotions")));
        JSONArray stores = mData.getJSONArray("stores");
        if (method.equals("advView")) {
            for (int s = -1; s < stores.length(); s++) {
                JSONArray offers = s < 0 ? mData.getJSONArray("promotions") : stores.getJSONObject(s).getJSONArray("coupons");
                for (int i = 0; i < offers.length(); i++)
                    if (offers.getJSONObject(i).getString("_id").equals(f.get("advId"))) return r.put("adv", offers.getJSONObject(i));
            }
            return r.put("status", "NOT_FOUND").put("debug", "no offer " + f.get("advId"));
        }
        boolean search = method.equals("search");
        if (!search && !method.equals("storeCouponList")) return r.put("status", "NOT_FOUND").put("debug", "no method " + method);
        // storeCouponList finds the store by id, search by code
        String key = search ? "code" : "id", value = f.get(search ? "code" : "storeId");
        for (int s = 0; s < stores.length(); s++) {
            if (!stores.getJSONObject(s).getString(key).equals(value)) continue;
            JSONArray coupons = stores.getJSONObject(s).getJSONArray("coupons");
            if (!search) return r.put("advList", withoutBody(coupons));
            String[] words = (f.containsKey("keywords") ? f.get("keywords") : "").trim().toLowerCase().split("\\s+");
            JSONArray ids = new JSONArray();
            for (int i = 0; i < coupons.length(); i++) {
                JSONObject c = coupons.getJSONObject(i);
                String text = (c.optString("subject") + " " + c.optString("category") + " " + c.optString("body")).toLowerCase();
                boolean all = true;
                for (String w : words) all &= text.contains(w);
                if (all) ids.put(c.getString("_id"));
            }
            return r.put("advIdList", ids);
        }
        return r.put("status", "NOT_FOUND").put("debug", "no store " + key + " " + value);
    }

    private static JSONArray withoutBody(JSONArray offers) throws JSONException {
        JSONArray a = new JSONArray(offers.toString());
        for (int i = 0; i < a.length(); i++) a.getJSONObject(i).remove("body");
        return a;
    }
}
