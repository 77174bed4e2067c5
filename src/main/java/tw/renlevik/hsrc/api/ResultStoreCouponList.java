package tw.renlevik.hsrc.api;

import org.json.JSONException;
import org.json.JSONObject;

/** Reply of Api.storeCouponList; same shape as ResultAdvList. */
public class ResultStoreCouponList extends ResultAdvList {
    public ResultStoreCouponList(JSONObject o) throws JSONException {
        super(o);
    }
}
