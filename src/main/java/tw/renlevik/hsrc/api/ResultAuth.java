package tw.renlevik.hsrc.api;

import org.json.JSONException;
import org.json.JSONObject;

/** Reply of Api.auth; inviteUrl and session are set on SUCCESS. */
public class ResultAuth extends Result {
    public String inviteUrl;
    public String session;

    public ResultAuth(JSONObject o) throws JSONException {
        super(o);
        inviteUrl = o.optString("inviteUrl");
        session = o.optString("session");
    }
}
