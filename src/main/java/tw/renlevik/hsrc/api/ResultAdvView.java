package tw.renlevik.hsrc.api;

import org.json.JSONException;
import org.json.JSONObject;

/** Reply of Api.advView; adv is the offer with its body, set on SUCCESS. */
public class ResultAdvView extends Result {
    public JSONObject adv;

    public ResultAdvView(JSONObject o) throws JSONException {
        super(o);
        adv = o.optJSONObject("adv");
    }
}
