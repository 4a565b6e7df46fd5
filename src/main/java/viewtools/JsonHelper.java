package viewtools;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON descriptions of views for the view-tree traversers.
 */
public final class JsonHelper {
    private JsonHelper() {
    }

    /** A rectangle as {"x", "y", "width", "height"}. */
    public static JSONObject rectJson(int x, int y, int width, int height) {
        JSONObject json = new JSONObject();
        try {
            json.put("x", x);
            json.put("y", y);
            json.put("width", width);
            json.put("height", height);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    /** Copies each of info's values into json. */
    public static void putInfo(JSONObject json, JSONObject info) {
        java.util.Iterator<String> keys = info.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            put(json, key, info.opt(key));
        }
    }

    static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
