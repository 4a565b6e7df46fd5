/*
 * Turns the header's secondary button into an overflow-menu button and may start a highlight on it
 * once it first reaches the stage. setup sets the button's padding, width and icon, and registers
 * a click listener and a one-shot added-to-stage listener. That stage listener posts a check to
 * the Clock thread, and the check posts any highlight back to the header's thread controller. A
 * click stops a running highlight and posts a badge update. The stopped flag, set by stop, makes
 * both posted callbacks return early.
 */
package app.header

import app.hud.HighlightWidget
import app.hud.RsButton
import device.Device
import rs.core.event.EventListener
import rs.core.formatStackTrace
import rs.core.severe
import rs.lib.mp.pixi.SubTextureImage
import app.thread.Clock
import debug.DebugFlags
import weather2.WeatherStage
import yo.core.options.AppPrefs
import yo.lib.mp.model.YoModel

class HeaderMenuBinder(private val header: ScreenHeader) {
    /**
     * Set by stop and read by the posted callbacks; nothing here resets it to false.
     */
    private var stopped = false

    private val skin: RsButton
        get() = header.secondaryButton

    fun stop() {
        stopped = true
        // Returns early when the button is off stage; stopped is already set, so pending callbacks
        // still bail out.
        if (skin.stage == null) return
        val highlightWidget = skin.defaultSkin as HighlightWidget
        if (highlightWidget.highlighting) {
            try {
                highlightWidget.stopHighlight()
            } catch (e: Exception) {
                val message = """
                        Unexpected crash, cause...
                        ${e.formatStackTrace()}
                        """.trimIndent()
                // Debug builds turn the failure into a crash, while other builds only log it
                // through severe.
                if (DebugFlags.isDebug) {
                    throw IllegalStateException(message)
                }
                severe(message)
            }
        }
    }

    fun setup() {
        val dpr = header.getRootController().stage2.touchSystem.scale
        val textures = WeatherStage.instance.requireTexturePool()
        // Screen mode 2 hides the button, but the rest of setup still runs and both listeners are
        // still registered.
        if (header.getRootController().window.screenMode == 2) {
            skin.isVisible = false
        }
        // Padding is the font size times the touch scale, e.g. font 14 at scale 2 gives 28 on each
        // side.
        skin.paddingLeft = header.fontSize * dpr
        skin.paddingRight = header.fontSize * dpr
        skin.width = header.buttonWidth.toFloat()
        skin.pendingTextSkin = SubTextureImage(textures.getRequiredTextureRegion("ic_more_vert_white_24dp"))
        skin.alphaKey = "alpha"
        skin.onClick.add(skinChangeListener)
        skin.onAddedToStage.add(addedToStageListener)
    }

    private val addedToStageListener: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            // Removing itself first means the check runs only on the first add to stage.
            skin.onAddedToStage.remove(this)
            Clock.threadController.post { scheduleUpgradeIcon(this@HeaderMenuBinder) }
        }

        // Highlights the menu button when a RuStore SDK upgrade is due or a sale offer applies
        private fun scheduleUpgradeIcon(binder: HeaderMenuBinder) {
            val model = YoModel
            val isSaleLicenseActive = model.licenseManager.isSaleMode &&
                    (model.licenseManager.discountSaleFeatureId?.let { AppPrefs.isFeatureActive(it) } ?: true)

            var shouldHighlight = false

            // Stays -1 unless the upgrade block matches, so a highlight from the advert block
            // alone passes -1 as the override.
            var highlightColor = -1

            run {
                val upgradeInfo = YoModel.billingModel.findRuStoreSdkUpgradeInfo()
                // Notifies if the reminder pref is on or fewer than 31 days remain, e.g. 30
                // qualifies but 31 does not.
                val shouldNotify = (AppPrefs.isRemindRustoreSubUpgrade
                        || YoModel.billingModel.daysLeftToBillingSdkShutdown < 31)
                val isUpgradeNeeded = upgradeInfo != null && shouldNotify
                if (isUpgradeNeeded) {
                    shouldHighlight = true
                    val upgradeColor = 0xAA0000
                    highlightColor = upgradeColor
                }
            }

            run {
                val shouldRequestAds = AppPrefs.shouldRequestAds()
                val rsDebug = DebugFlags.isDebug
                val isForcedAdvert = YoModel.licenseManager.isSaleMode && !isSaleLicenseActive
                val isFree = YoModel.licenseManager.isFree
                // All four conditions must hold, so this block only ever highlights in debug
                // builds.
                if (isFree && shouldRequestAds && rsDebug && isForcedAdvert) shouldHighlight = true
            }

            if (shouldHighlight) {
                // The widget is changed on the header's thread controller, not on the Clock thread
                // that ran the checks.
                header.threadController.post { applyIconColor(binder, highlightColor) }
            }
        }

        private fun applyIconColor(binder: HeaderMenuBinder, color: Int) {
            // Skips the highlight if stop ran between posting and execution.
            if (binder.stopped) return
            val highlightWidget = binder.skin.defaultSkin as HighlightWidget
            highlightWidget.highlightColorOverride = color
            highlightWidget.startHighlight()
        }
    }

    private val skinChangeListener = object : EventListener<RsButton> {
        override fun onEvent(value: RsButton) {
            val highlightWidget = skin.defaultSkin as HighlightWidget
            if (highlightWidget.highlighting) {
                highlightWidget.stopHighlight()
            }
            Clock.threadController.post { setBadgeState(this@HeaderMenuBinder) }
        }
    }

    private fun setBadgeState(binder: HeaderMenuBinder) {
        if (binder.stopped) return
        // Badge value is 1 on iOS and 2 elsewhere, applied after a click unless stop has run.
        binder.header.getRootController().badgeState.setValue(if (Device.isIos()) 1 else 2)
    }
}
