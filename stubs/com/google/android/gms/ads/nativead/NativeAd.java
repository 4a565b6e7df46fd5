// Stand-in for Google Mobile Ads SDK (com.google.android.gms:play-services-ads), not served here: loads no ad.
// Only the members the project's code calls.
package com.google.android.gms.ads.nativead;

/** Never created: no native ad is loaded. */
public abstract class NativeAd {
    public abstract void destroy();
}
