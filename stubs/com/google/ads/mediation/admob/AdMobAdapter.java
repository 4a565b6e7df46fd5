// Stand-in for Google Mobile Ads SDK (com.google.android.gms:play-services-ads), not served here: loads no ad.
// Only the members the project's code calls.
package com.google.ads.mediation.admob;

/** Key class for AdMob network extras in an AdRequest. */
public final class AdMobAdapter {
}
