/*
 * Background entry with an integer id, a text and a link, built either from plain values or from a
 * JSON object.
 */
package cc.readio.readiowidgetc;

import org.json.JSONException;
import org.json.JSONObject;

public class BgInfo {
    public int id = -1;
    public String text = "";
    public String link = "";

    BgInfo(int _id, String _text, String _link)
    {
        id = _id;
        text = _text;
        link = _link;
    }

    /**
     * Each key is read in its own try, so a missing or mistyped key only prints a trace and keeps
     * that field's default of -1 or "".
     */
    BgInfo(JSONObject jObj)
    {
        try {
            id = jObj.getInt("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            text = jObj.getString("text");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            link = jObj.getString("link");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
