package tw.renlevik.hsrc.api;

import org.json.JSONException;
import org.json.JSONObject;

/** Reply of Api.auth; inviteUrl and session are set on SUCCESS. */
public class ResultAuth {
    public String status;
    public String debug;
    public String inviteUrl;
    public String session;

    public ResultAuth(JSONObject o) throws JSONException {
        status = o.getString("status");
        debug = o.optString("debug");
        inviteUrl = o.optString("inviteUrl");
        session = o.optString("session");
    }
}
