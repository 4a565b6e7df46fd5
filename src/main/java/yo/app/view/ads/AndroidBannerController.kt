/*
 * Connects the shared BannerController to an Android view tree by finding the ads container and
 * its remove-ads text inside androidView, sizing that container, and creating, attaching and
 * tearing down a BannerAd from the current provider. doLoadBanner first runs doUpdateBanner so
 * that bannerSize and the container width are current. It then builds a loader, registers
 * adListener, builds an AdRequest and starts the load. onAdLoaded adds the loaded view to the
 * container, and doDeleteBanner detaches and destroys it and shows the stub again. The stub shares
 * onNoAdsClick, which opens the store and reports the tap through onAdClicked.
 */
package yo.app.view.ads

import display.DisplayUtil
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.hud.DeviceType
import app.hud.DeviceTypes
import app.location.LocationInfoCache
import app.subscription.StoreLauncher
import ads.AdListener
import ads.AdLoaderFactory
import ads.BannerAd
import ads.core.AdRequest
import ads.core.AdRequestBuilder
import ads.core.BannerSize
import geo.GeoLocation
import analytics.Analytics
import rs.core.log
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.BannerController
import platform.MpContext
import debug.DebugFlags
import adui.AdStubIds

class AndroidBannerController(private val adUnitId: String, private val context: Context, private val androidView: View): BannerController(MpContext(context)) {
    private var banner: BannerAd? = null
    var fragment: Fragment? = null
    /**
     * Looked up on every access rather than cached, so it always reflects the current content of
     * androidView; removeAdsTextView depends on it the same way.
     */
    private val adsContainer: ViewGroup
        get() = androidView.findViewById(R.id.ads_container)

    private val removeAdsTextView: TextView
        get() = adsContainer.findViewById(R.id.ads_remove_text)

    /**
     * In sale mode this opens the unlimited store; otherwise it starts the subscription screen
     * with FLAG_ACTIVITY_NEW_TASK, which startActivity needs when context is not an Activity. Both
     * paths dispatch onAdClicked.
     */
    private val onNoAdsClick = View.OnClickListener {
        if (YoModel.licenseManager.isSaleMode) {
            StoreLauncher.openUnlimitedStore(context, false)
            onAdClicked.dispatch()
            return@OnClickListener
        }
        val intent = StoreLauncher.getSubscriptionIntent(context, 0)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        onAdClicked.dispatch()
    }

    override fun doResume() {
        // The stub's listener is attached on resume, so the stub becomes clickable only after
        // doResume has run.
        adsContainer.findViewById<View>(AdStubIds.stub).setOnClickListener(onNoAdsClick)
    }

    override fun doPause() {}

    override fun doDeleteBanner() {
        // With no banner there is nothing to detach, and the stub keeps its current visibility.
        val banner = this.banner ?: return
        // The listener is cleared before destroy so that late callbacks cannot reach a banner that
        // is being removed.
        banner.setAdListener(null)
        adsContainer.removeView(banner.view)
        banner.destroy()
        this.banner = null
        adsContainer.findViewById<View>(AdStubIds.stub).visibility = View.VISIBLE
    }

    override fun doGetBanner(): BannerAd? {
        return banner
    }

    override fun doGetWindowWidth(): Int {
        // Returns the window width in dp, truncated; for example, 1080 px at density 2.625 gives
        // 411.43 and then 411.
        return (context.resources.displayMetrics.widthPixels/ context.resources.displayMetrics.density).toInt()
    }

    override fun doStubVisibleChange(visible: Boolean) {
        adsContainer.findViewById<View>(AdStubIds.stub).visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun doUpdateBanner() {
        val deviceMode = DeviceTypes.getDeviceType(isPortraitOrientation,androidView.width, androidView.height)
        bannerSize = computeBannerSize()
        adsContainer.visibility = if (isVisible) View.VISIBLE else View.GONE
        // View.findViewById matches the view's own id first, so this resolves to adsContainer
        // itself.
        val adsContainerView = adsContainer.findViewById<View>(R.id.ads_container)
        // Tablets and landscape phones get a fixed 320 dp container (SIMPLE_BANNER_WIDTH); only
        // portrait phones stretch it to the full width.
        val horizontal = deviceMode !== DeviceType.PHONE || !this.isPortraitOrientation
        val simpleBannerWidthPx = DisplayUtil.dpToPx(SIMPLE_BANNER_WIDTH)
        adsContainerView.layoutParams.width = if (horizontal) simpleBannerWidthPx else ViewGroup.LayoutParams.MATCH_PARENT
    }

    override fun doUpdateBannerContainerHeight(height: Int) {
        val deviceMode = DeviceTypes.getDeviceType(isPortraitOrientation,androidView.width, androidView.height)
        val adsContainerView = adsContainer.findViewById<View>(R.id.ads_container)
        adsContainerView.layoutParams.height = height
    }

    override fun doUpdateStub(text: String, promoText: String) {
        var textSizeSp = 16
        // Landscape uses 14 sp, and portrait keeps 16 sp.
        if (!isPortraitOrientation) {
            textSizeSp = 14
        }
        // The text is indented and wrapped in newlines before trimIndent; the bold orange span
        // assumes promoText still starts at index 0 after trimming.
        val clearText = "\n    $promoText\n    $text\n    "
        // trimIndent drops the blank first and last lines and the common four-space indent, so
        // promoText "Sale" and text "No ads" become "Sale\nNo ads".
        val clearText2 = clearText.trimIndent()

        val promotionalText = SpannableString(clearText2)
        // When promoText is empty, no spans are applied and only text is shown, which drops the
        // leading newline that trimming would leave.
        if ("" != promoText) {
            promotionalText.setSpan(StyleSpan(Typeface.BOLD), 0, promoText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            promotionalText.setSpan(ForegroundColorSpan(0xffffa70d.toInt()), 0, promoText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            removeAdsTextView.setText(promotionalText, TextView.BufferType.SPANNABLE)
        } else {
            removeAdsTextView.text = text
        }
        removeAdsTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp.toFloat())
    }

    private val adListener = object: AdListener {
        override fun onAdClicked() {
            this@AndroidBannerController.onAdClicked.dispatch()
            Analytics.logEvent("banner_ad_clicked", null)
        }

        override fun onAdLoaded() {
            // Callbacks that arrive while the controller is being disposed are ignored, so no view
            // is added to a container that is going away.
            if (isDisposing) return
            // banner is assigned in doLoadBanner before loadAd, so it is expected to be set here;
            // checkNotNull throws if it was cleared.
            val ad = checkNotNull(banner)
            if (ad.view.parent != null) {
                // It is possible ad container is already assigned.
                // So, we do not create layout params.
                return
            }
            // The base class is told about the load before the view is attached, and the view then
            // fills the whole container.
            adLoaded()
            val layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            adsContainer.addView(ad.view, layoutParams)
            log(DebugFlags.logTag, "AndroidBannerController.onAdLoaded(), provider=${currentAdProvider.id}, mediationAdapter=${ad.mediationAdapter}")
        }

        override fun onAdOpened() {
        }

        override fun onAdFailedToLoad(errorCode: Int, errorMessage: String) {
            if (isDisposing) return
            log(DebugFlags.logTag, "onAdFailedToLoad, provider=${currentAdProvider.id}, mediationAdapter=${banner?.mediationAdapter}, $errorMessage")
            // The failure is passed to the base class, which owns the retry and provider-switch
            // decisions; the banner itself is not removed here.
            adFailedToLoad()
        }

        override fun onAdClosed() {
        }

        override fun onAdLeftApplication() {
        }
    }

    /**
     * A location is attached only when the cache holds info for the resolved selected location and
     * the remote flag ad_set_location is true; the coordinates are copied into a new GeoLocation
     * with accuracy 1000.
     */
    private fun buildAdRequest(unitId: String): AdRequest {
        val adProvider = (currentAdProvider as AdLoaderFactory)
        val requestBuilder: AdRequestBuilder = adProvider.createRequestBuilder(unitId)
        val locationId = YoModel.remoteConfig.getBoolean("ad_set_location")
        val locationManager = YoModel.locationManager
        val info = LocationInfoCache.get(locationManager.resolveId(locationManager.selectedId))
        if (info != null) {
            val geoLocation = info.getEarthPosition()
            if (locationId) {
                val adLocation = GeoLocation()
                adLocation.latitude = geoLocation.latitude
                adLocation.longitude = geoLocation.longitude
                adLocation.accuracy = 1000f
                requestBuilder.setLocation(adLocation)
            }
        }
        // When personalized ads are not allowed, the request is marked non-personalized.
        if (!YoModel.ad.personizedAdsAllowed) {
            requestBuilder.setNonPersonalized()
        }
        return requestBuilder.build()
    }

    private fun computeBannerSize(): BannerSize? {
        return computeBannerSize(currentAdProvider as AdLoaderFactory)
    }

    /**
     * Tablets always use the provider's size. On phones the adaptive size wins unless the phone is
     * in landscape and the provider has a size; for example, a landscape phone with a provider
     * size gets that size, and a portrait phone with adaptiveBannerSize set gets the adaptive
     * size.
     */
    private fun computeBannerSize(provider: AdLoaderFactory): BannerSize? {
        val deviceMode = DeviceTypes.getDeviceType(isPortraitOrientation,androidView.width, androidView.height)
        if (deviceMode == DeviceType.TABLET) return provider.bannerSize

        //revert to default size if phone and landscape
        var result = provider.bannerSize
        var isDefaultSize = false
        if (!this.isPortraitOrientation && provider.bannerSize != null) {
            isDefaultSize = true
        }
        if (adaptiveBannerSize != null && !isDefaultSize) {
            result = adaptiveBannerSize
        }
        return result ?: provider.bannerSize
    }

    /**
     * doUpdateBanner runs first so that bannerSize is fresh before setAdSize. banner is stored
     * before loadAd so that the listener's checkNotNull finds it, and the loading flags are set
     * just before the request starts.
     */
    override fun doLoadBanner() {
        doUpdateBanner()
        log(DebugFlags.logTag, "loading ad... provider=${currentAdProvider.id}")
        val loader: BannerAd = (currentAdProvider as AdLoaderFactory).createNativeLoader(context)
        // The loader's unit id is resolved for its adType, while buildAdRequest receives the
        // unresolved adUnitId.
        loader.setUnitId(YoModel.ad.resolveUnitId(loader.adType, adUnitId))
        loader.setAdSize(bannerSize)
        loader.setRefreshRate(1)
        loader.setAdListener(adListener)
        banner = loader
        isLastRequestFailed = false
        val request = buildAdRequest(adUnitId)
        isLoaded = false
        isLoading = true
        loader.loadAd(request)
    }

    companion object {
        private const val SIMPLE_BANNER_WIDTH = 320
    }
}
