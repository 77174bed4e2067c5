package tw.renlevik.hsrc.api;

import org.json.JSONException;
import org.json.JSONObject;

/** Reply of Api.embedReg; msisdn is set on SUCCESS. */
public class ResultEmbedReg extends Result {
    public String msisdn;

    public ResultEmbedReg(JSONObject o) throws JSONException {
        super(o);
        msisdn = o.optString("msisdn");
    }
}
