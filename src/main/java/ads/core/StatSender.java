/*
 * Copies the stats, then on the runner's thread sends one GET per stat URL in list order. Each
 * request carries the AdCookieManager cookies out and stores the answer's cookies back. A failing
 * request is logged and the loop moves on to the next stat.
 */
package ads.core;

import android.content.Context;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends stats off the main thread: a GET of each stat's URL, with the ad cookies
 * (AdCookieManager) sent and the answer's cookies kept.
 */
public final class StatSender {
    private StatSender() {
    }

    public static void send(List<? extends Stat> stats, Context context) {
        AdCookieManager cookies = AdCookieManager.getInstance(context);
        // The copy is taken on the caller's thread, so later changes to the caller's list do not
        // change what is sent.
        List<Stat> toSend = new ArrayList<>(stats);
        AsyncRunner.run(() -> {
            for (Stat stat : toSend) {
                send(stat.url, cookies);
            }
        });
    }

    private static void send(String url, AdCookieManager cookies) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            cookies.loadCookies(connection);
            // Reading the response code makes the request, each phase limited to 10 s; only the
            // code and cookies are used.
            int code = connection.getResponseCode();
            cookies.storeCookies(connection);
            AuthState.debug("StatSender: " + url + " answered " + code);
        } catch (Throwable t) {
            AuthState.error("StatSender: unable to send " + url + " - " + t.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
