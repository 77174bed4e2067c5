package tw.renlevik.hsrc.api;

import org.json.JSONException;
import org.json.JSONObject;

/** A server reply: status ("SUCCESS" or the error) and the server's debug text. */
public class Result {
    public String status;
    public String debug;

    Result(JSONObject o) throws JSONException {
        status = o.getString("status");
        debug = o.optString("debug");
    }
}
