package ads;

import android.content.Context;
import android.view.LayoutInflater;

import ads.core.BannerSize;

/**
 * Creates the loaders and views that one ad source needs; release() frees what this factory holds.
 */
public interface AdLoaderFactory extends AdProvider {
    BannerAd createNativeLoader(Context context);

    AdInterstitial createInterstitialLoader(Context context);

    NativeAdView2 createNativeView(LayoutInflater inflater);

    NativeAdView2 createBannerView(LayoutInflater inflater);

    /** The network's standard banner size, used where no adaptive size applies. */
    BannerSize getBannerSize();

    /**
     * Releases resources held by this factory.
     */
    void release();
}
