package tw.renlevik.hsrc.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Reply of Api.advPromo: one JSONObject per offer, as sent. advList is empty, never null, without one. */
public class ResultAdvList extends Result {
    public ArrayList<JSONObject> advList = new ArrayList<JSONObject>();

    public ResultAdvList(JSONObject o) throws JSONException {
        super(o);
        JSONArray a = o.optJSONArray("advList");
        for (int i = 0; a != null && i < a.length(); i++) advList.add(a.getJSONObject(i));
    }
}
