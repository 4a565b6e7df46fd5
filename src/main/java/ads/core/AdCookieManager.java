/*
 * Keeps one process-wide CookieManager backed by AdCookieStore and uses it to move cookies between
 * URL connections and that store. getInstance builds the singleton lazily. storeCookies saves
 * cookies from a connection's response headers. loadCookies adds stored cookies to an outgoing
 * request through applyHeaders. Errors from the cookie handler are logged through AuthState.debug
 * and never rethrown.
 */
package ads.core;

import android.content.Context;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Cookie manager for synchronizing ad cookies.
 */

public final class AdCookieManager {

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built manager to
     * other threads.
     */
    public static volatile AdCookieManager instance;

    public final CookieHandler cookieHandler;

    public AdCookieManager(CookieManager cookieManager) {
        this.cookieHandler = cookieManager;
    }

    public static AdCookieManager getInstance(Context context) {
        AdCookieManager local = instance;
        if (local == null) {
            synchronized (AdCookieManager.class) {
                local = instance;
                if (local == null) {
                    // Uses the application context, since the singleton outlives any Activity that
                    // may be passed in.
                    AdCookieStore myTargetCookieStore = new AdCookieStore(context.getApplicationContext());
                    // A null policy makes CookieManager fall back to its default, which accepts
                    // cookies only from the original server.
                    CookieManager internalManager = new CookieManager(myTargetCookieStore, null);

                    local = new AdCookieManager(internalManager);
                    instance = local;
                }
            }
        }

        return local;
    }

    public void storeCookies(URLConnection urlConnection) {
        Map<String, List<String>> urlHeaders = urlConnection.getHeaderFields();
        URI uri = URI.create(urlConnection.getURL().toString());

        try {
            cookieHandler.put(uri, urlHeaders);
        } catch (Throwable t) {
            AuthState.debug("MyTargetCookieManager: Unable to set cookies from urlconnection - " + t.getMessage());
        }
    }

    /**
     * Adds every value of each header as its own request property; each value must be a List of
     * Strings or the casts throw.
     */
    public final void applyHeaders(URLConnection urlConnection, Map headers) {
        for (Map.Entry entry : (Set<Map.Entry>) headers.entrySet()) {
            String key = (String) entry.getKey();
            List<String> headerValues = (List<String>) entry.getValue();
            for (String headerValue : headerValues) {
                urlConnection.addRequestProperty(key, headerValue);
            }
        }
    }

    public void loadCookies(URLConnection urlConnection) {
        Map<String, List<String>> urlHeaders = new HashMap<>();
        URI uri = URI.create(urlConnection.getURL().toString());

        try {
            // Adding the returned cookie headers fails once the connection is already connected,
            // and that failure is only logged.
            urlHeaders = cookieHandler.get(uri, urlHeaders);
            applyHeaders(urlConnection, urlHeaders);
        } catch (Throwable t) {
            AuthState.debug("MyTargetCookieManager: Unable to set cookies to urlconnection - " + t.getMessage());
        }
    }
}
