/*
 * Backs the ad cookies with java.net's in-memory store. Each cookie that has a lifetime is also
 * mirrored into the ad_cookies preferences as JSON with an absolute expiry time. The constructor
 * loads the saved cookies that are still live back into memory and deletes expired or unreadable
 * ones. Reads go to memory only, while add, remove and removeAll write to both.
 */
package ads.core;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * The ad cookies (AdCookieManager): kept in java.net's own in-memory store, and those with a
 * lifetime also in the app's preferences, so they outlive the process; session cookies do not.
 */
public final class AdCookieStore implements CookieStore {
    private final CookieStore memory = new CookieManager().getCookieStore();
    private final SharedPreferences prefs;

    public AdCookieStore(Context context) {
        this.prefs = context.getSharedPreferences("ad_cookies", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            try {
                JSONObject json = new JSONObject(String.valueOf(entry.getValue()));
                // Expiry is stored in ms and the time left becomes whole seconds. So 90,500 ms
                // left gives a max-age of 90, while under 1000 ms left gives 0 and the cookie is
                // dropped.
                long secondsLeft = (json.getLong("expires") - now) / 1000;
                if (secondsLeft > 0) {
                    HttpCookie cookie = new HttpCookie(json.getString("name"), json.getString("value"));
                    cookie.setDomain(json.optString("domain", null));
                    cookie.setPath(json.optString("path", null));
                    cookie.setMaxAge(secondsLeft);
                    // There is no uri key when the uri was null, since JSONObject.put with a null
                    // value removes the key.
                    memory.add(json.has("uri") ? URI.create(json.getString("uri")) : null, cookie);
                    continue;
                }
            } catch (Exception e) {
                AuthState.error("AdCookieStore: unreadable cookie " + entry.getKey());
            }
            // Reached only for expired or unreadable entries; live ones skip it through continue.
            prefs.edit().remove(entry.getKey()).apply();
        }
    }

    private static String keyOf(HttpCookie cookie) {
        // Domain, path and name make the key, so a cookie with the same three replaces its saved
        // copy; a null part appears as "null".
        return cookie.getDomain() + "|" + cookie.getPath() + "|" + cookie.getName();
    }

    @Override
    public void add(URI uri, HttpCookie cookie) {
        memory.add(uri, cookie);
        // Session cookies (max-age below 0) and deleting cookies (0) stay in memory only, and any
        // saved copy is removed.
        if (cookie.getMaxAge() <= 0) {
            prefs.edit().remove(keyOf(cookie)).apply();
            return;
        }
        try {
            JSONObject json = new JSONObject()
                    .put("name", cookie.getName())
                    .put("value", cookie.getValue())
                    .put("domain", cookie.getDomain())
                    .put("path", cookie.getPath())
                    .put("expires", System.currentTimeMillis() + cookie.getMaxAge() * 1000)
                    .put("uri", uri == null ? null : uri.toString());
            prefs.edit().putString(keyOf(cookie), json.toString()).apply();
        } catch (Exception e) {
            AuthState.error("AdCookieStore: unable to keep cookie " + cookie.getName());
        }
    }

    @Override
    public List<HttpCookie> get(URI uri) {
        return memory.get(uri);
    }

    @Override
    public List<HttpCookie> getCookies() {
        return memory.getCookies();
    }

    @Override
    public List<URI> getURIs() {
        return memory.getURIs();
    }

    @Override
    public boolean remove(URI uri, HttpCookie cookie) {
        prefs.edit().remove(keyOf(cookie)).apply();
        return memory.remove(uri, cookie);
    }

    @Override
    public boolean removeAll() {
        prefs.edit().clear().apply();
        return memory.removeAll();
    }
}
