/*
 * Builds a JSON object of the screen's pixel width, pixel height and density; each put rethrows a
 * JSON error as IllegalStateException.
 */
package viewtools;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import org.json.JSONObject;

/** The screen's size and density, as JSON for the view-tree traversers. */
public final class ScreenInfo {
    private ScreenInfo() {
    }

    public static JSONObject getInfo() {
        // System resources need no Context, so this works from any static caller.
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        JSONObject json = new JSONObject();
        JsonHelper.put(json, "screenWidth", metrics.widthPixels);
        JsonHelper.put(json, "screenHeight", metrics.heightPixels);
        JsonHelper.put(json, "density", metrics.density);
        return json;
    }
}
