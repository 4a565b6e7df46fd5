package ads;

import android.content.Context;
import android.view.LayoutInflater;

import adkit.AdFactory;
import adkit.FullscreenAd;

/**
 * Creates the loaders and views that one ad source needs; release() frees what this factory holds.
 */
public interface AdLoaderFactory extends AdFactory {
    NativeAdLoader createNativeLoader(Context context);

    FullscreenAd createInterstitialLoader(Context context);

    NativeAdView2 createNativeView(LayoutInflater inflater);

    NativeAdView2 createBannerView(LayoutInflater inflater);

    /**
     * Releases resources held by this factory.
     */
    void release();
}
