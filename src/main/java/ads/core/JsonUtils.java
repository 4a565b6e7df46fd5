package ads.core;

import android.graphics.Color;
import android.text.TextUtils;

import org.json.JSONObject;

public abstract class JsonUtils {

    /**
     * Returns the fallback when the key is missing or empty, and also when the value cannot be
     * parsed as a color, logging the bad value.
     */
    public static int optColor(JSONObject json, String key, int fallback) {
        String colorHex = json.optString(key);

        if (TextUtils.isEmpty(colorHex)) {
            return fallback;
        }

        try {
            return Color.parseColor(colorHex);
        } catch (Throwable e) {
            AuthState.error("JsonParser: Error parsing color " + colorHex);
            return fallback;
        }
    }
}
