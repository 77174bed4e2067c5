package tw.renlevik.hsrc.api;

import org.json.JSONException;
import org.json.JSONObject;

/** Reply of Api.advView; adv is the offer with its body, set on SUCCESS. */
public class ResultAdvView {
    public String status;
    public String debug;
    public JSONObject adv;

    public ResultAdvView(JSONObject o) throws JSONException {
        status = o.getString("status");
        debug = o.optString("debug");
        adv = o.optJSONObject("adv");
    }
}
