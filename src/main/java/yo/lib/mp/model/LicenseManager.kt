package yo.lib.mp.model

import platform.Platform
import rs.core.event.EventSignal
import rs.core.event.ObservableValue
import time.Clock
import yo.lib.mp.model.billing.BillingModel

/**
 * The user's licence, computed from the billing model's state: unlimited (a subscription or
 * purchase, a valid licence-key coupon, or a temporary unlock), else free, where the forecast is
 * limited to a few days. A trial (a prize: TRIAL_DAYS without ads, from a start time kept in the
 * preferences) frees a free licence from ads only; it stays free. Every change of the licence is dispatched on onChange.
 */
class LicenseManager(val billingModel: BillingModel) {
    val onChange = EventSignal()

    /** Dispatched when the user's origin (the Play account's currency) is first known or changes. */
    val onUserOriginChange = EventSignal()

    /** The currency of the Play account, null until the Play billing reports it. */
    val playCurrency = ObservableValue<String?>(null)

    var isUnlimited: Boolean = false
        private set

    init {
        playCurrency.onChange { onUserOriginChange.dispatch() }
        isUnlimited = computeUnlimited()
    }

    /** A trial runs for TRIAL_DAYS from its start; an unlimited licence is never a trial. */
    val isTrial: Boolean
        get() {
            if (isUnlimited) return false
            val start = Platform.prefs.getLong(TRIAL_START_KEY, 0L)
            if (start == 0L) return false
            val now = Clock.now()
            return now >= start && now - start < TRIAL_DAYS * Clock.DAY
        }

    val isFree: Boolean
        get() = !isUnlimited

    /**
     * The licence is sold in the app, by subscription through the store's billing (the picker,
     * StoreLauncher); otherwise the store's product page sells it.
     */
    val isSubscriptionPowered: Boolean
        get() = Platform.isIapSupported()

    /** Ads are paid off: a subscription or purchase. */
    val isNoAdsPurchased: Boolean
        get() = billingModel.isUnlimitedSubscribed

    val areAdsEnabled: Boolean
        get() = !isUnlimited && !isTrial

    val wasUserOriginDetected: Boolean
        get() = playCurrency.value != null

    val isRussiaAccountEstimation: Boolean
        get() = playCurrency.value == "RUB"

    val isBelarusAccountEstimation: Boolean
        get() = playCurrency.value == "BYN"

    /** Where Play billing can't take payments, purchases made in RuStore are looked up from the Play build. */
    val toCheckRustorePurchasesInPlay: Boolean
        get() = Platform.store == platform.Store.PLAY_STORE && isPlayBillingBlockedEstimation()

    /** The sale's discount on the yearly subscription, percent; 0 when there is no sale. */
    val discountPercent: Int
        get() = YoModel.remoteConfig.getLongParameter("sale_discount_percent").toInt()

    val isSaleMode: Boolean
        get() = discountPercent > 0

    /** The yearly subscription sold at the sale's discount. */
    val yearDiscountId: String?
        get() = if (isSaleMode) YoModel.remoteConfig.getString("sale_year_sku") else null

    /** The feature whose activity the sale is tied to, null for a sale of its own. */
    val discountSaleFeatureId: String?
        get() = if (isSaleMode) YoModel.remoteConfig.getString("sale_feature_id") else null

    fun isPlayBillingBlockedEstimation(): Boolean = isRussiaAccountEstimation || isBelarusAccountEstimation

    fun isTemporaryUnlimitedRu(): Boolean = billingModel.isTemporaryUnlimitedUser && isRussiaAccountEstimation

    fun isTemporaryUnlimitedUnableToPayRu(): Boolean = isTemporaryUnlimitedRu() && isPlayBillingBlockedEstimation()

    /** Days of forecast a free licence shows. */
    fun getLimitedDaysCount(): Int = FREE_DAYS

    /** Recomputes the licence from the billing model; dispatches onChange when it changed. */
    fun updateUnlimited() {
        val value = computeUnlimited()
        if (value == isUnlimited) return
        isUnlimited = value
        onChange.dispatch()
    }

    /** Starts the trial now. */
    fun resetTrialStart() {
        Platform.prefs.edit().putLong(TRIAL_START_KEY, Clock.now()).apply()
        onChange.dispatch()
    }

    /** Ends the running trial. */
    fun discardTrial() {
        Platform.prefs.edit().remove(TRIAL_START_KEY).apply()
        onChange.dispatch()
    }

    private fun computeUnlimited(): Boolean {
        val billing = billingModel
        return billing.isUnlimitedSubscribed || billing.isTemporaryUnlocked ||
            BillingModel.isLicenseKeyCoupon(billing.licenseKeyCoupon)
    }

    companion object {
        private const val TRIAL_START_KEY = "trial_start_gmt"
        const val TRIAL_DAYS = 7
        const val FREE_DAYS = 3
    }
}
