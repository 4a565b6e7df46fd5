/*
 * Loads native ads for each string id and renders each one into the view bound to that id.
 * Whenever an id has no ad, it shows a "Remove ads" panel that opens the subscription screen.
 * bindView registers a view and either renders a cached ad or calls start, which requests one
 * through loadAd. The loaded ad arrives in onNativeAdLoaded2, is stored, and is drawn by renderAd,
 * inflateAd and bindNativeAdViews. The views, adRequests and nativeAds maps share the same id
 * keys. A single stopped flag covers every id: an ad that arrives while the flag is set is
 * destroyed instead of stored.
 */
package app.sylefen

import ads.AdLoaderFactory
import ads.NativeAd2
import ads.NativeAdView2
import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.R
import app.location.LocationInfoCache
import app.location.LocationManager
import app.subscription.StoreLauncher
import ads.AdListener
import ads.NativeAd
import ads.core.AdLoader
import geo.GeoLocation
import i18n.Localizer
import debug.DebugFlags
import platform.MpContext
import rs.core.log as debugLog
import yo.lib.mp.model.YoModel

/**
 * When personalizedOnly is false, every request built in loadAd is marked non-personalized.
 */
class AdmobNativeBannerController (private val personalizedOnly: Boolean) {
    private var logEnabled = false
    /**
     * Shared by all ids: stop and stopAll set it, and start on any id clears it for all of them.
     */
    private var stopped = false
    private var tag: String = ""
    private val views = HashMap<String, View>()
    private val adRequests = HashMap<String, AdLoader>()
    private val nativeAds = HashMap<String, NativeAd2>()
    /**
     * Attached to each id's no-ads panel, so tapping the panel launches the subscription intent
     * from that view's context.
     */
    private val noAdsClickListener = View.OnClickListener { view ->
        log("onNoAdsClick")
        val context = view.context
        val intent = StoreLauncher.getSubscriptionIntent(context, 0)
        view.context.startActivity(intent)
    }

    private val adService: AdLoaderFactory
        get() = AndroidAdvertisingHolder.advertising

    private val locationManager: LocationManager
        get() = YoModel.locationManager

    private fun log(s: String) {
        if (this.logEnabled) {
            debugLog("NativeBannerViewController($tag)", s)
        }
    }

    /**
     * Destroys any ad already held for the id before storing the new one. If the controller is
     * stopped, the new ad is destroyed too and the id is left without an ad.
     */
    private fun onNativeAdLoaded2(id:String, nativeAd: NativeAd) {
        if (DebugFlags.adsLogEnabled) debugLog("Admob.onUnifiedNativeAdLoaded()")
        log("onNativeAdLoaded: $id, stopped=$stopped")
        val existingAd = this.nativeAds.remove(id)
        existingAd?.destroy()

        if (stopped) {
            nativeAd.destroy()
            return
        }
        // The cast expects the loader to deliver NativeAd2 instances; any other type throws
        // ClassCastException.
        nativeAds[id] = nativeAd as NativeAd2

        renderAd(id)
    }

        /**
         * Precondition: canRequestAds must be true and a view must be bound for the id, or check
         * and checkNotNull throw. If a request for the id is still loading, this returns early, so
         * repeated start calls do not stack requests.
         */
        private fun loadAd(id:String) {
            val yoAd = YoModel.ad
            check(yoAd.canRequestAds)

            log("loadAd: $id")
            val adRequest = adRequests[id]
            if (adRequest != null && adRequest.isLoading) {
                return
            }

            val view = checkNotNull(views[id])
            val adLoaderBuilder = adService
                .createNativeLoaderBuilder(MpContext(view.context), id)
                .withNativeAdLoadedListener { nativeAd: NativeAd ->
                        onNativeAdLoaded2(id, nativeAd)
                }
                .withAdListener(object : AdListener{
                    override fun onAdClicked() {
                        log("onAdClicked: $id")
                    }

                    override fun onAdClosed() {
                    }

                    override fun onAdFailedToLoad(errorCode: Int, message: String) {
                        debugLog("Admob.native.onAdFailedToLoad(), errorCode=$errorCode")
                        log("onAdFailedToLoad: $id")
                        if (stopped) {
                            return
                        }
                    }
                })

        val requestBuilder = this.adService.createRequestBuilder(id)

        // A location is attached only when the ad_set_location remote flag is on and the cache
        // holds info for the resolved selected location. Its accuracy is fixed at 1000.
        val remoteConfig = YoModel.remoteConfig
        val setLocation = remoteConfig.getBoolean("ad_set_location")
        val lastLocationInfo = LocationInfoCache.get(locationManager.resolveId(locationManager.selectedId))
        if (lastLocationInfo != null && setLocation) {
            val location = lastLocationInfo.getEarthPosition()
            val request = GeoLocation()
            request.latitude = location.latitude
            request.longitude = location.longitude
            request.accuracy = 1000f
            requestBuilder.setLocation(request)
        }

        // Either condition alone is enough to mark the request non-personalized.
        if (!yoAd.personizedAdsAllowed) {
            requestBuilder.setNonPersonalized()
        }
        if (!this.personalizedOnly) {
            requestBuilder.setNonPersonalized()
        }
        val adLoader = adLoaderBuilder.build()
        adLoader.loadAd(requestBuilder.build())

        // Stored so that a later loadAd for the same id can tell whether this loader is still
        // loading.
        adRequests[id] = adLoader
    }

    /**
     * Builds the banner view, fills it from the ad, then empties the container before adding the
     * banner so it fills the parent (-1, -1 means match parent in both directions).
     */
    private fun inflateAd(frameLayout: ViewGroup, nativeAd: NativeAd2) {
        val inflater = frameLayout.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // Inflate a layout and add it to the parent ViewGroup.
        val adView = this.adService.createBannerView(inflater)

        // Set other ad assets.
        if (adView.headlineView != null) {
            // The headline is the store name followed by "Ad": a store of "Store" gives "Store
            // Ad", and no store gives just "Ad".
            val store = nativeAd.store
            var headline = "Ad"
            if (store != null) {
                headline = nativeAd.store + " " + headline
            }
            adView.headlineView?.setText(headline)
        }

        bindNativeAdViews(adView, nativeAd)

        // Ensure that the parent view does not already contain an ad view.
        frameLayout.removeAllViews()

        // Place the AdView into the parent.
        frameLayout.addView(adView.view, -1, -1)
    }

    private fun bindNativeAdViews(bannerView: NativeAdView2, nativeAd: NativeAd2) {
        bannerView.callToActionView.text = nativeAd.advertiser2

        val advertiserView = bannerView.bodyView
        val bodyText = nativeAd.body

        // Longer body text gets a smaller font
        var textSize = 18f
        // The checks run in order, so the last match wins: 30 chars gives 18sp, 60 gives 14sp, 100
        // gives 12sp, and a null body also gets 12sp.
        if (bodyText != null) {
            if (bodyText.length > 40) {
                textSize = 14f
            }
            if (bodyText.length > 80) {
                textSize = 12f
            }
        } else {
            textSize = 12f
        }
        advertiserView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize)
        var s = bodyText ?: ""
        advertiserView.text = s

        s = nativeAd.callToAction
        debugLog("ctaText=\"${s}\"")
        // An empty call-to-action falls back to the translated "Open".
        if (s == "") {
            s = Localizer.translate("Open")
        }
        bannerView.closeButton.text = s

        val icon = nativeAd.icon
        // INVISIBLE keeps the icon's space in the layout, while the price, rating and star views
        // below use GONE and collapse.
        if (icon?.drawable == null) {
            bannerView.iconView.visibility = View.INVISIBLE
        } else {
            bannerView.iconView.setImageDrawable(icon.drawable)
            bannerView.iconView.visibility = View.VISIBLE
        }
        if (nativeAd.price == null) {
            bannerView.priceView?.visibility = View.GONE
        } else {
            bannerView.priceView?.visibility = View.VISIBLE
            bannerView.priceView?.text = nativeAd.price
        }

        val rating = nativeAd.rating
        // A rating of null or exactly 0.0 hides the rating bar.
        if (rating == null || rating == 0.0)
            {
                bannerView.ratingView.visibility = View.GONE
            }
        else
        {
            bannerView.ratingView.rating = rating.toFloat()
            bannerView.ratingView.visibility = View.VISIBLE
        }

        // A zero starRating2 hides advertiserView; any other value is shown as its number text.
        if (nativeAd.starRating2 == 0) {
            bannerView.advertiserView?.visibility = View.GONE
        } else {
            bannerView.advertiserView?.text = nativeAd.starRating2.toString()
            bannerView.advertiserView?.visibility = View.VISIBLE
        }

        bannerView.unbindNativeAd(nativeAd)
    }

    /**
     * Requires a bound view for the id. It draws the cached ad if there is one, then switches
     * between the ad container and the no-ads panel either way.
     */
    private fun renderAd(id:String) {
        log("renderAd: $id")
        val frameLayout = checkNotNull(views[id]).findViewById<ViewGroup>(R.id.ad_container)
        val nativeAd = nativeAds[id]
        if (nativeAd != null) {
            inflateAd(frameLayout, nativeAd)
        }
        updateNoAdsView(id)
    }

    /**
     * Returns silently when no view is bound. Otherwise exactly one of the no-ads panel and the ad
     * container is visible, chosen by whether nativeAds holds an ad for the id.
     */
    private fun updateNoAdsView(id:String) {
        val hasAds = nativeAds[id] != null
        val view = views[id] ?: return
        log("update: $id")
        val noAdsView = view.findViewById<ViewGroup>(R.id.no_ads_view)
        noAdsView.visibility = if (hasAds) View.GONE else View.VISIBLE
        noAdsView.setOnClickListener(noAdsClickListener)
        if (!hasAds) {
            setRemoveAdsText(id)
        }
        val adView = view.findViewById<ViewGroup>(R.id.ad_container)
        adView.visibility = if (hasAds) View.VISIBLE else View.GONE
    }

    /**
     * Each lookup is null-checked, so layouts without the panel or its text view are skipped
     * quietly.
     */
    private fun setRemoveAdsText(id:String) {
        val view = this.views[id]
        if (view != null) {
            val noAdsView = view.findViewById<View>(R.id.no_ads_view)
            if (noAdsView != null) {
                val removeText = noAdsView.findViewById<TextView>(R.id.remove_ads_text)
                if (removeText != null) {
                    removeText.text = Localizer.translate("Remove ads")
                }
            }
        }
    }

    /**
     * A new view replaces any earlier one for the id. If an ad is already cached, it is rendered
     * into the new view without a new request; otherwise start requests one.
     */
    fun bindView(id: String, view:View) {
        this.log("bindView: " + id + ", " + view)
        this.views.put(id, view)
        if (!this.nativeAds.containsKey(id)) {
            this.start(id)
        } else {
            this.renderAd(id)
        }
    }

    /**
     * stopAll runs first, while the views are still in the map, so each cached ad is destroyed and
     * its container emptied before the maps are cleared. The stopped flag stays set afterwards.
     */
    fun dispose() {
        this.log("dispose")
        this.stopAll()
        this.views.clear()
        this.adRequests.clear()
        this.nativeAds.clear()
    }

    fun setLogEnabled(logEnabled: Boolean) {
        this.logEnabled = logEnabled
    }

    fun setTag(tag: String) {
        this.tag = tag
    }

    /**
     * Shows the no-ads panel right away until an ad arrives. A request is made only when
     * canRequestAds is true and the ad service id differs from the single excluded value.
     */
    fun start(id:String) {
        this.log("start: $id")
        this.stopped = false
        this.updateNoAdsView(id)
        if (YoModel.ad.canRequestAds) {
            val serviceId = this.adService.id
            if (serviceId != "yandex") {
                this.loadAd(id)
            }
        }
    }

    /**
     * If an ad is cached for the id, a view must also be bound, or checkNotNull throws. The
     * stopped flag is set even when the id has no ad.
     */
    fun stop(id:String) {

        this.log("stop: $id")
        val nativeAd = this.nativeAds[id]
        if (nativeAd != null) {
            val view = checkNotNull(this.views[id])
            val adView = view.findViewById<ViewGroup>(R.id.ad_container)
            adView.removeAllViews()
            nativeAd.destroy()
            this.nativeAds.remove(id)
        }
        this.updateNoAdsView(id)
        this.stopped = true
    }

    /**
     * Stops every bound id from a snapshot of the keys. It sets stopped even when no views are
     * bound.
     */
    fun stopAll() {
        val keys = ArrayList<String>(views.keys)
        log("stopAll: " + keys.size)
        for (id in keys) {
            stop(id)
        }
        this.stopped = true
    }
}
