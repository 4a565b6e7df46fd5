/*
 * Shows a native ad from the shared NativeSplashAdOwner inside a dialog that subclasses build
 * through doBuildDialog. openDialog inflates the layout and either fills the placeholder right
 * away with an ad that is already loaded or starts a load. onAdLoadFinish fills the placeholder
 * later if a load succeeds while no ad view exists. While an ad is shown, onOrientationChange
 * stays registered on the fragment's layoutChangedEvent so the ad view is rebuilt when the layout
 * changes. Dismissing the dialog removes the listeners, destroys the ad view, reports the close
 * and preloads the next ad unless isFinishing is set. dispose removes the listeners without
 * dismissing the dialog and sets isFinishing.
 */
package yo.app.view.ads

import i18n.Localizer
import logging.Log
import device.Device
import ads.AdLoaderFactory
import ads.NativeAd2
import ads.NativeAdView2
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.ui2.MainFragment
import ads.AdLoadResult
import rs.core.event.EventListener
import rs.core.log
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.NativePopupAdController
import yo.lib.mp.model.ad.NativeSplashAdOwner

abstract class AndroidNativePopupAdController(protected var fragment: MainFragment, private val dialogLayoutId: Int, val adPlaceholderId: Int) : NativePopupAdController() {
    protected var dialog: AlertDialog? = null
    private var nativeAdView: NativeAdView2? = null
    private var nativeAd: NativeAd2? = null
    protected var isDialogCancellable = true
    /**
     * This is set by dispose, and after that load results are ignored and dismissal no longer
     * reloads.
     */
    protected var isFinishing = false
    /**
     * This is only stored; isOpen() is derived from dialog instead.
     */
    private var isOpen = false
    /**
     * The back key dismisses the dialog only while this is true.
     */
    protected var isBackClosing = true

    protected abstract fun doBuildDialog(dialogView: View): AlertDialog.Builder

    private val onOrientationChange: (Any?) -> Unit = lambda@{
        if (dialog == null) return@lambda
        handleOrientationChange()
    }
    private fun handleOrientationChange() {
        // The ad view is rebuilt after a layout change only when Device.canShowNativePopup()
        // allows it.
        if (!Device.canShowNativePopup()) {
            return
        }
        showAd()
    }

    private fun populateUnifiedNativeAdView(adView: NativeAdView2, nativeAd: NativeAd2) {
        // A view that is already bound just takes the new ad, and its text and visibility are left
        // as they are.
        if (adView.isBound()) {
            adView.bindNativeAd(nativeAd)
            return
        }
        if (adView.getHeadlineView() != null) {
            // The label stays "Ad" when the translation equals "Advertising", and it is prefixed
            // with the store name when one exists; for example, store "X" gives "X Ad".
            var headline = "Advertising"
            headline = Localizer.translate(headline)
            if ("Advertising" == headline) {
                headline = "Ad"
            }
            if (nativeAd.store != null) {
                headline = nativeAd.store + " " + headline
            }
            adView.getHeadlineView()?.text=headline
        }

        adView.getCallToActionView().text=(nativeAd.advertiser2)
        adView.getBodyView().text=(nativeAd.body)
        val ctaText = nativeAd.callToAction
        log("ctaText=\"$ctaText\"")
        // An empty callToAction falls back to the translated "Open".
        val ctaTextLocalized = if ("" == ctaText) Localizer.translate("Open") else ctaText
        adView.getCloseButton().text=(ctaTextLocalized)

        val icon = nativeAd.icon
        if (icon == null || icon.drawable == null) {
            adView.getIconView().visibility = View.GONE
        } else {
            adView.getIconView().setImageDrawable(icon.drawable)
            adView.getIconView().visibility = View.VISIBLE
        }
        if (nativeAd.price==null) {
            adView.getPriceView()?.visibility=View.GONE
        } else {
            adView.getPriceView()?.visibility=View.VISIBLE
            adView.getPriceView()?.text=nativeAd.price
        }
        val starRating = nativeAd.rating
        // Both a null rating and a rating of 0.0 hide the rating bar.
        if (starRating != null && starRating!=0.0) {
            adView.getRatingView().rating=(starRating.toFloat())
            adView.getRatingView().visibility = View.VISIBLE
        } else {
            adView.getRatingView().visibility = View.GONE
        }
        if (nativeAd.starRating2==0) {
            adView.getAdvertiserView()?.visibility=(View.GONE)
        } else {
            adView.getAdvertiserView()?.text=(nativeAd.starRating2.toString())
            adView.getAdvertiserView()?.visibility=(View.VISIBLE)
        }
        val mediaText = nativeAd.headline2
        if (mediaText == null) {
            adView.getMediaView()?.visibility=(View.GONE)
        } else {
            (adView.getMediaView() as TextView?)?.text=(mediaText)
            adView.getMediaView()?.visibility=(View.VISIBLE)
        }
        adView.unbindNativeAd(nativeAd)
    }

    private val onAdLoadFinish = object:
        EventListener<AdLoadResult> {
        override fun onEvent(data: AdLoadResult) {
            log("NativeScreenOwner, onAdLoadFinish()")
            if (isFinishing) {
                return
            }
            // A non-zero errorCode means the load failed, so the dialog keeps whatever it shows;
            // an existing ad view is not replaced either.
            if (data.errorCode != 0) {
                return
            }
            if (nativeAdView != null) {
                return
            }
            showAd()
        }
    }

    protected fun loadAd() {
        val splashOwner: NativeSplashAdOwner = YoModel.ad.nativeSplashOwner

        // A new load is skipped while one is already in progress or while ads may not be
        // requested.
        if (splashOwner.isLoading || !YoModel.ad.canRequestAds) {
            return
        }
        splashOwner.load()
    }

    override fun isOpen(): Boolean {
        return dialog != null
    }

    override fun setOpen(value: Boolean) {
        isOpen = value
    }

    override fun dispose() {
        // Only the listeners and the placeholder are cleared; the dialog itself is not dismissed
        // here.
        val dialog = this.dialog ?: return
        val frameLayout = dialog.findViewById<ViewGroup>(adPlaceholderId)
        frameLayout.removeAllViews()
        val owner: NativeSplashAdOwner = YoModel.ad.nativeSplashOwner
        owner.onLoadFinish.remove(onAdLoadFinish)
        if (fragment.layoutChangedEvent.has(onOrientationChange)) fragment.layoutChangedEvent.remove(onOrientationChange)
        isFinishing = true
        this.dialog = null
    }

    override fun openDialog(onClosed: (() -> Unit)?) {
        // When a dialog already exists, onClosed runs immediately so that the caller's
        // continuation still happens.
        if (isOpen()) {
            Log.info("Dialog is already open, ad skipped")
            if (onClosed != null) {
                onClosed()
                return
            }
            return
        }
        // Without an activity the method returns without showing anything and without invoking
        // onClosed.
        val activity = fragment.activity ?: return

        val inflater = View.inflate(activity, dialogLayoutId, null)
        val builder = doBuildDialog(inflater)
        builder.setView(inflater)
        builder.setCancelable(isDialogCancellable)
        val dialog = builder.create()
        this.dialog = dialog
        val owner: NativeSplashAdOwner = YoModel.ad.nativeSplashOwner
        dialog.setOnDismissListener {
              val placeholder = inflater.findViewById<ViewGroup>(adPlaceholderId)
              placeholder.removeAllViews()
              destroyNativeAdView()
              owner.onLoadFinish.remove(onAdLoadFinish)
              if (fragment.layoutChangedEvent.has(onOrientationChange)) fragment.layoutChangedEvent.remove(onOrientationChange)
              // After dispose, isFinishing skips the close report and the reload; otherwise the
              // next ad is requested as soon as the popup closes.
              if (!isFinishing) {
                  if (owner.wasShown) {
                      owner.onAdClosed()
                  }
                loadAd()
           }
            fragment.onAfterNativePopupClosed()
           // dialog is cleared before onClosed runs, so isOpen() is already false if the callback
           // opens another popup.
           this@AndroidNativePopupAdController.dialog = null
            onClosed?.invoke()
        }
        // Every key event is consumed, and back is routed to doBackPressed so that subclasses
        // decide whether it closes the dialog.
        dialog.setOnKeyListener(DialogInterface.OnKeyListener { di, keyCode, event ->
               if (keyCode == KeyEvent.KEYCODE_BACK) {
                doBackPressed()
               }
                true
        })
        if (owner.isLoaded) {
            val ad = checkNotNull(owner.ad)
            // An ad that has already been shown is reused once, and a fresh one is requested right
            // away for the next popup.
            if (owner.wasShown) loadAd()
            val placeholder = inflater.findViewById<ViewGroup>(adPlaceholderId)
            nativeAdView = showAd(placeholder, ad as NativeAd2)
            owner.wasShown = true
        } else {
            if (!owner.isLoading) {
                loadAd()
            }
        }

        // Registered after the initial fill so that a load finishing while the dialog is open can
        // still populate it.
        owner.onLoadFinish.add(onAdLoadFinish)
        log("openDialog(), before native-window open")
        fragment.onBeforeNativeWindowOpen()
        setOpen(true)
        dialog.show()
    }

    protected open fun doBackPressed() {
        if (isBackClosing) {
            dialog?.dismiss()
        }
    }

    protected fun showAd(layout: ViewGroup, nativeAd: NativeAd2): NativeAdView2 {
        // Removing the listener before adding it keeps exactly one registration, even when showAd
        // runs again.
        if (fragment.layoutChangedEvent.has(onOrientationChange)) {
            fragment.layoutChangedEvent.remove(onOrientationChange)
        }
        fragment.layoutChangedEvent.add(onOrientationChange)
        val adProvider = YoModel.ad.nativeSplashOwner.adProvider as AdLoaderFactory
        val inflater = fragment.layoutInflater
        val adView: NativeAdView2 = adProvider.createNativeView(inflater)
        this.nativeAd = nativeAd
        populateUnifiedNativeAdView(adView, nativeAd)
        // The ad view replaces the placeholder content only when it is visible after being
        // populated, but it is returned either way.
        if (adView.getView().visibility == View.VISIBLE) {
            layout.removeAllViews()
            layout.addView(adView.getView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        return adView
    }

    protected fun showAd() {
        val owner: NativeSplashAdOwner = YoModel.ad.nativeSplashOwner
        // checkNotNull throws if the owner has no ad, so callers use this only after a load has
        // succeeded.
        val ad = checkNotNull(owner.ad)
        var dialog = dialog ?: return
        val placeholder = dialog.findViewById<ViewGroup>(adPlaceholderId)
        // The previous ad view is destroyed before the new one is built, so only one is held at a
        // time.
        destroyNativeAdView()
        nativeAdView = showAd(placeholder, ad as NativeAd2)
        owner.wasShown = true
    }

    protected fun destroyNativeAdView() {
        nativeAdView?.destroy()
        nativeAdView = null
    }

}
