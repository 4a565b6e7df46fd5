// Stand-in for Yandex Mobile Ads SDK (com.yandex.android:mobileads), not served here: loads no ad.
// Only the members the project's code calls.
package com.yandex.mobile.ads.common;

public class AdRequestError {
    /** Code the SDK reports when no ad was found for the request. */
    public static final int CODE_NO_FILL = 4;

    private final int code;
    private final String description;

    public AdRequestError(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    /** Posts a "no fill" error to the main thread; every load of this stand-in ends here. */
    public static void postNoFill(final Callback callback) {
        new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onError(new AdRequestError(CODE_NO_FILL, "Ad request completed successfully, but there are no ads available."));
            }
        });
    }

    public interface Callback {
        void onError(AdRequestError error);
    }
}
