/*
 * Keeps one recorder per process, built on first use from the application context, which writes an
 * int of flags into the private "ad_flags" preferences under the key "flags".
 */
package ads.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Records the ad code's platform flags (PlatformFlags) in the app's preferences; one per
 * application.
 */
public final class FlagsReporter {
    private static volatile FlagsReporter instance;

    private final SharedPreferences prefs;

    private FlagsReporter(Context context) {
        this.prefs = context.getSharedPreferences("ad_flags", Context.MODE_PRIVATE);
    }

    public static FlagsReporter getInstance(Context context) {
        FlagsReporter local = instance;
        if (local == null) {
            // The volatile field is read again inside the lock, so threads that race past the
            // first null check still build only one instance.
            synchronized (FlagsReporter.class) {
                local = instance;
                if (local == null) {
                    local = new FlagsReporter(context.getApplicationContext());
                    instance = local;
                }
            }
        }
        return local;
    }

    public void setFlags(int flags) {
        // apply() writes asynchronously; a later call replaces the stored value.
        prefs.edit().putInt("flags", flags).apply();
    }
}
