// Stand-in for myTarget SDK (com.my.target:mytarget-sdk), not served here: loads no ad.
// Only the members the project's code calls.
package com.my.target.common.models;

import android.os.Handler;
import android.os.Looper;

/** The "no ad" error every load of this stand-in reports, posted to the main thread. */
public final class NoFill implements IAdLoadingError {
    /** The SDK's code for a request answered without an ad. */
    public static final int CODE = 1000;

    private NoFill() {
    }

    @Override
    public int getCode() {
        return CODE;
    }

    @Override
    public String getMessage() {
        return "No ad";
    }

    public static void post(final Callback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onNoAd(new NoFill());
            }
        });
    }

    public interface Callback {
        void onNoAd(IAdLoadingError error);
    }
}
