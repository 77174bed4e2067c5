package tw.renlevik.hsrc.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Reply of Api.search: the matching offer ids. advIdList is empty, never null, without one. */
public class ResultSearch extends Result {
    public ArrayList<String> advIdList = new ArrayList<String>();

    public ResultSearch(JSONObject o) throws JSONException {
        super(o);
        JSONArray a = o.optJSONArray("advIdList");
        for (int i = 0; a != null && i < a.length(); i++) advIdList.add(a.getString(i));
    }
}
