package tw.renlevik.hsrc.api;

import org.json.JSONException;
import org.json.JSONObject;

/** Reply of Api.embedReg; msisdn is set on SUCCESS. */
public class ResultEmbedReg {
    public String status;
    public String debug;
    public String msisdn;

    public ResultEmbedReg(JSONObject o) throws JSONException {
        status = o.getString("status");
        debug = o.optString("debug");
        msisdn = o.optString("msisdn");
    }
}
