/*
 * Holds the app's billing state (current subscription purchase, temporary unlock, license-key
 * coupon, cached product details and a pending-change flag) and picks which product ids to offer.
 * The purchase, temporary-unlock and coupon setters each mark the model invalid, call apply() to
 * save options, update the license manager and dispatch onSubscriptionChange. readJson restores
 * this state from a JsonObject by writing the backing fields, and writeJson stores it back under
 * the same keys. findRuStoreSdkUpgradeInfo turns an active "rustore" subscription into a
 * RuStoreSdkUpgradeInfo that names a transition product and its free months.
 */
package yo.lib.mp.model.billing

import analytics.Analytics
import logging.Log
import time.Clock
import platform.Platform
import platform.Store
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import app.billing2.Purchase2
import app.billing2.SkuDetails
import app.billing2.SkuDetailsJson
import rs.core.MpLogger
import rs.core.event.EventSignal
import rs.core.json.JsonHelper
import rs.core.log
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.BillingOptions

class BillingModel {
    /**
     * Set from whether a purchase is held, by readJson and updateUnlimitedSubscribed; being a
     * public var, other code can also write it.
     */
    var isUnlimitedSubscribed: Boolean = false

    var isTemporaryUnlocked: Boolean
        get() = _isTemporaryUnlocked
        set(value) {
            // The early return on an unchanged value avoids a needless save and a duplicate
            // onSubscriptionChange dispatch.
            if (_isTemporaryUnlocked == value) {
                return
            }
            _isTemporaryUnlocked = value

            // Only switching the unlock on flags a pending change; switching it off still saves
            // and notifies but leaves the flag as it was.
            if (value) {
                isSubscriptionChangePending = true
                log("isSubscriptionChangePending=true, 2")
            }

            // Order matters: invalidate() sets the flag that apply() checks, so without it apply()
            // would not save.
            invalidate()
            apply()
            YoModel.licenseManager.updateUnlimited()
            onSubscriptionChange.dispatch()
        }

    /**
     * True only for a temporary unlock with no paid subscription and no license-key coupon, so
     * either of those takes precedence.
     */
    val isTemporaryUnlimitedUser: Boolean
        get() = _isTemporaryUnlocked && !isUnlimitedSubscribed && licenseKeyCoupon == null

    @JvmName("temporaryUnlimitedUser")
    fun isTemporaryUnlimitedUser(): Boolean = isTemporaryUnlimitedUser

    @JvmName("temporaryUnlocked")
    fun isTemporaryUnlocked(): Boolean = isTemporaryUnlocked


    val lifetimeSku: String
        get() {
            // MpLogger.rd switches to a test product id; otherwise this is the same value as
            // UNLIMITED_LIFETIME.
            return if (MpLogger.rd) "test_inapp_40" else "unlimited_lifetime"
        }

    val monthlySku: String
        get() {
            // A non-null "month_sku" remote-config value overrides the default monthly id.
            val remoteConfigSku = YoModel.remoteConfig.getString("month_sku")
            if (remoteConfigSku != null) return remoteConfigSku
            return "unlimited_monthly"
        }

    /**
     * Resolved in priority order. The promo coupon picks a fixed 40%-off id. Otherwise the
     * remote-config "year_sku" is used, or a test id on Store.APPBAZAR in rd mode, falling back to
     * UNLIMITED_YEARLY. Finally, any nonzero licenseManager.discountPercent replaces all of that
     * with yearDiscountId or YEARLY_40_OFF. Example: remote config returns a value,
     * discountPercent is 40 and yearDiscountId is null, so the result is YEARLY_40_OFF.
     */
    val yearlySku: String
        get() {
            val isPromoCoupon = coupon == HUAWEI_PROMO_40_OFF_FIRST_YEAR_COUPON
            if (isPromoCoupon) {
                if (MpLogger.rd) {
                    return YEARLY_40_OFF
                }
                return HUAWEI_ONE_YEAR_40_OFF_SUBSCRIPTION_ID
            }
            val model = YoModel
            var result = model.remoteConfig.getString("year_sku")
            if (Platform.store == Store.APPBAZAR && MpLogger.rd) {
                result = "test_day_16"
            }
            if (result == null) {
                result = UNLIMITED_YEARLY
            }
            val percentOff = model.licenseManager.discountPercent
            val discountSubId = model.licenseManager.yearDiscountId
            if (percentOff != 0) {
                result = discountSubId ?: YEARLY_40_OFF
            }
            return result
        }

    var purchase: Purchase2?
        get() {
            return _purchase
        }
        set(value) {
            log("purchase.set(), value=" + value)
            val oldValue = _purchase
            // Clearing a purchase that is already empty is a no-op.
            if (oldValue == null && value == null) return
            if (value != null) {
                log(
                    "estimatedExpirationTime=" + Clock.format(value.estimatedExpirationTime) +
                            ", sku=" + value.sku + ", service=" + value.serviceId
                )
            }
            if (oldValue != null) {
                log(
                    "oldValue.estimatedExpirationTime=" + oldValue.estimatedExpirationTime +
                            ", oldValue.sku=" + oldValue.sku + ", oldValue.service=" + oldValue.serviceId
                )
            }
            // Only a change in presence, sku or estimated expiration time goes on to replace the
            // stored purchase; an identical purchase leaves state and listeners untouched.
            if (value == null || oldValue == null || oldValue.sku != value.sku
                || oldValue.estimatedExpirationTime != value.estimatedExpirationTime
            ) {
                // The guard below blocks only a clear of an unexpired "rustore" purchase; a
                // non-null new value, no old value, or an old purchase that is expired or from
                // another service all pass.
                log("time to set sub pending...")
                // don't reset RuStore subscriptions that have not expired yet
                if (value != null
                    || oldValue == null
                    || oldValue.serviceId != "rustore"
                    || isPurchaseExpired(oldValue)
                ) {
                    // Ids listed in DUMMY_PURCHASE_IDS are never stored. A null value has a null
                    // id, which is not in that list, so clearing still proceeds.
                    if (!isDummyPurchase(value?.purchaseId)) {
                        _purchase = value
                        invalidate()
                        apply()

                        // This call must follow the assignment to _purchase because it reads
                        // purchase; listeners are notified last so they see the saved state and
                        // the pending flag.
                        updateUnlimitedSubscribed()
                        isSubscriptionChangePending = true
                        log("isSubscriptionChangePending=true, 3")
                        onSubscriptionChange.dispatch()
                    }
                }
            }
        }
    /**
     * writeJson persists this as it is, and readJson maps a stored "rustore" to "rustore_new".
     */
    var selectedServiceId: String? = null

    /**
     * Set to true by each subscription-related change and cleared only by
     * applyPendingSubscriptionChange; persisted under "changePending".
     */
    var isSubscriptionChangePending = false
        private set

    private var _isTemporaryUnlocked = false
    private var storedSkuDetailsList: List<SkuDetails> = emptyList()
    var onSubscriptionChange = EventSignal()
    /**
     * Dirty flag set by invalidate(); apply() saves only while it is true.
     */
    private var isInvalid: Boolean = false
    private var _licenseKeyCoupon: String? = null
    @JvmField
    var werePurchasesUpdated = false
    /**
     * Tells that user tried introductory price to subscribe.
     */
    var hasUserTriedIntroductorySubscription = false

    private var _purchase: Purchase2? = null

    /**
     * Recognises subscriptions by the three known ids or by a "yearly_" or "monthly_" prefix, so
     * the transition ids built from the templates also count, while a lifetime purchase does not.
     */
    val purchaseIsSubscription: Boolean
        get() {
            val purchase = this.purchase ?: return false
            val sku = purchase.sku
            return sku == UNLIMITED_YEARLY || sku == UNLIMITED_MONTHLY || sku == YEARLY_40_OFF
                    || sku.startsWith("yearly_") || sku.startsWith("monthly_")
        }

    val skuDetailsList: List<SkuDetails>
        get() {
            // Live product details from the billing service take priority, and the list restored
            // by readJson is the fallback while the service has none.
            val service = YoModel.billingController.service
            return if (service.skuDetailsList.isNotEmpty()) service.skuDetailsList else this.storedSkuDetailsList
        }

    var coupon: String? = null

    var licenseKeyCoupon: String?
        get() = _licenseKeyCoupon
        set(value) {
            // Behaves like the temporary-unlock setter: equal values return early and only a
            // non-null coupon flags a pending change, but every real change saves, updates the
            // license manager and notifies.
            if (_licenseKeyCoupon == value) return
            _licenseKeyCoupon = value
            if (value != null) {
                isSubscriptionChangePending = true
            }
            invalidate()
            apply()

            YoModel.licenseManager.updateUnlimited()
            onSubscriptionChange.dispatch()
        }

    /**
     * Writes backing fields directly rather than using the setters, so restoring state neither
     * saves nor dispatches onSubscriptionChange.
     */
    fun readJson(json: JsonObject) {
        isSubscriptionChangePending = JsonHelper.getBoolean(json, "changePending", false)
        log("isSubscriptionChangePending=" + this.isSubscriptionChangePending + ", 1")
        _isTemporaryUnlocked = JsonHelper.getBoolean(json, "unlockedForPeople", false)

        val coupon = JsonHelper.getString(json, "licenseKeyCoupon")
        // A stored coupon is kept only if it still matches the key format and is not compromised;
        // otherwise _licenseKeyCoupon keeps its previous value.
        if (isLicenseKeyCoupon(coupon)) {
            _licenseKeyCoupon = coupon
        }

        hasUserTriedIntroductorySubscription =
            JsonHelper.getBoolean(json, "hasUserTriedIntroductorySubscription", false)

        selectedServiceId = JsonHelper.getString(json, "selectedServiceId")
        if (selectedServiceId == "rustore") {
            // back compatibility
            selectedServiceId = "rustore_new"
        }

        val subscriptionJson = JsonHelper.getObjectAtPath(json, "subscription")
        val serviceId = JsonHelper.getString(subscriptionJson, "serviceId")

        val purchaseJson = JsonHelper.getObjectAtPath(subscriptionJson, "purchase")
        if (purchaseJson != null) {
            // Outside the two listed stores, a purchase from no named service or from either
            // listed service must carry a signature. When it lacks one, the error is logged and
            // reading stops here, so the purchase, isUnlimitedSubscribed and the product list are
            // not loaded.
            if (Platform.store != Store.RUSTORE && Platform.store != Store.APPBAZAR
                && (serviceId == null || serviceId == "play" || serviceId == "huawei")
            ) {
                val signature = JsonHelper.getString(subscriptionJson, "signature")
                if (signature == null) {
                    Log.error(IllegalStateException("Purchase signature is null"))
                    return
                }
            }
            // Cleared first so that a dummy purchase leaves no purchase rather than the earlier
            // one.
            _purchase = null
            val purchase = Purchase2()
            purchase.parseSubscription(json)
            if (!isDummyPurchase(purchase.purchaseId)) {
                _purchase = purchase
            }
        } else {
            _purchase = null
        }
        // Derived from the restored purchase without notifying the license manager.
        isUnlimitedSubscribed = this.purchase != null

        val productsArray = JsonHelper.getArray(json, "products")
        val skuDetailsList = ArrayList<SkuDetails>()
        if (productsArray != null) {
            for (element in productsArray) {
                // Each element is cast to JsonObject, so a non-object element throws
                // ClassCastException; entries that SkuDetailsJson cannot parse are skipped.
                val details = SkuDetailsJson.fromJson(element as JsonObject)
                if (details != null) {
                    skuDetailsList.add(details)
                }
            }
        }
        this.storedSkuDetailsList = skuDetailsList
    }

    /**
     * Uses the same keys readJson reads, and the purchase writes its own fields through writeInto.
     * Products are written only when an attached service is ready and at least one detail exists,
     * with live details preferred over stored ones.
     */
    fun writeJson(parent: MutableMap<String, JsonElement>) {
        JsonHelper.putBoolean(parent, "changePending", this.isSubscriptionChangePending)
        JsonHelper.putBoolean(parent, "unlockedForPeople", _isTemporaryUnlocked)
        JsonHelper.putString(parent, "licenseKeyCoupon", _licenseKeyCoupon)
        JsonHelper.putBoolean(
            parent, "hasUserTriedIntroductorySubscription",
            hasUserTriedIntroductorySubscription
        )
        JsonHelper.putString(parent, "selectedServiceId", selectedServiceId)
        if (purchase != null) {
            purchase!!.writeInto(parent)
        }
        val billingController = YoModel.billingController
        if (billingController.isServiceAttached()) {
            val service = billingController.service
            if (service.isReady()) {
                val array = ArrayList<JsonElement>()
                val skuDetails = service.skuDetailsList
                    .ifEmpty { storedSkuDetailsList }
                for (details in skuDetails) {
                    array.add(SkuDetailsJson.toJson(details))
                }
                if (array.isNotEmpty()) {
                    JsonHelper.putArray(parent, "products", JsonArray(array))
                }
            }
        }
    }

    private fun invalidate() {
        isInvalid = true
    }

    /**
     * Recomputes the flag from purchase and calls the license manager only when the value actually
     * flips.
     */
    private fun updateUnlimitedSubscribed() {
        var unlimited = purchase != null
        if (isUnlimitedSubscribed == unlimited) return
        isUnlimitedSubscribed = unlimited
        YoModel.licenseManager.updateUnlimited()
    }

    /**
     * Public so that callers can flush changes, but it saves only after an invalidate().
     */
    fun apply() {
        if (!isInvalid) return
        BillingOptions.invalidate()
        YoModel.options.save()
    }

    /**
     * Precondition: a change must be pending, otherwise check throws IllegalStateException; the
     * cleared flag is then saved.
     */
    fun applyPendingSubscriptionChange() {
        check(isSubscriptionChangePending) { "isSubscriptionChangePending is false" }
        isSubscriptionChangePending = false
        invalidate()
        apply()
    }

    /**
     * Returns null unless the purchase is an unexpired "rustore" subscription with a known
     * interval, a yearly or monthly id and a known expiration time, and the old SDK shutdown falls
     * within one interval. The numbered analytics events record how far each call got.
     */
    fun findRuStoreSdkUpgradeInfo(): RuStoreSdkUpgradeInfo? {
        val purchase = this.purchase ?: return null
        Analytics.logEvent("rustore_sdk_upgrade_1", null)

        if (purchase.serviceId != "rustore") return null
        Analytics.logEvent("rustore_sdk_upgrade_2", null)

        if (isPurchaseExpired(purchase)) return null
        Analytics.logEvent("rustore_sdk_upgrade_3", null)

        val now = createLocalTime()
        val sub = purchase.sku
        val expirationTime = purchase.estimatedExpirationTime
        val subIntervalMs = getOfficialSubscriptionIntervalMs(sub)
        if (subIntervalMs == null) return null

        val subIntervalDays = subIntervalMs / Clock.DAY
        log("subIntervalDays ".toString() + subIntervalDays + "/" + daysLeftToBillingSdkShutdown)
        // Example: with a yearly interval of 365 days, 400 days left to shutdown returns null,
        // while 200 days left continues.
        if (daysLeftToBillingSdkShutdown > subIntervalDays) {
            // ignore subscriptions expiring long time before old SDK shutdown
            return null
        }

        Analytics.logEvent("rustore_sdk_upgrade_4", null)

        val isYearly = sub == UNLIMITED_YEARLY || sub == YEARLY_40_OFF
        val isMonthly = sub == UNLIMITED_MONTHLY
        if (!(isYearly || isMonthly)) {
            Log.warning("Unexpected sub sku=" + sub)
            return null
        }

        Analytics.logEvent("rustore_sdk_upgrade_5", null)

        if (Clock.isNaN(expirationTime)) {
            Log.warning("expirationTime time missing")
            return null
        }
        Analytics.logEvent("rustore_sdk_upgrade_6", null)

        if (isMonthly) {
            Analytics.logEvent("rustore_sdk_upgrade_6_1", null)
            // Whole days left are truncated; negative counts become 1 and counts above 31 become
            // 31. Monthly always maps to one fixed product with one free month.
            var oldSubDaysLeft = ((expirationTime - now + 1)/ Clock.DAY).toInt()
            if (oldSubDaysLeft < 0) oldSubDaysLeft = 1
            if (oldSubDaysLeft > 31) oldSubDaysLeft = 31
            return RuStoreSdkUpgradeInfo(
                MONTHLY_RUSTORE_TRANSITION,
                false,
                oldSubDaysLeft,
                1,
                daysLeftToBillingSdkShutdown
            )
        }

        check(isYearly)
        Analytics.logEvent("rustore_sdk_upgrade_6_2", null)
        // Yearly uses the same calculation, clamped to at most 365 days.
        var oldSubDaysLeft = ((expirationTime - now + 1)/ Clock.DAY).toInt()
        log("oldSubDaysLeft=" + oldSubDaysLeft)

        if (oldSubDaysLeft < 0) oldSubDaysLeft = 1
        if (oldSubDaysLeft > 365) oldSubDaysLeft = 365

        // Each full 31 days left counts as a month, plus one free month, and the product label
        // adds one month more. Example: 100 days gives 3 months, 4 free months and label 5, so the
        // id is "yearly_5_months_free". The 365-day cap keeps free months at most 12 (11 + 1), so
        // the require checks, which throw IllegalArgumentException, hold.
        val oldSubMonths = oldSubDaysLeft / 31
        val newSubFreeMonths = oldSubMonths + 1
        require(newSubFreeMonths in 1..<13)

        val newSubMonths = newSubFreeMonths + 1
        val newSubMonthsLabel = newSubMonths.toString()
        require(newSubMonths in 1..<14)

        val newSdkSku = YEARLY_RUSTORE_TRANSITION_TEMPLATE.replace("@", newSubMonthsLabel)
        log("newSdkSku=" + newSdkSku)

        return RuStoreSdkUpgradeInfo(
            newSdkSku,
            true,
            oldSubDaysLeft,
            newSubFreeMonths,
            daysLeftToBillingSdkShutdown
        )
    }

    /**
     * Whole days from now until RUSTORE_OLD_SDK_SHUTDOWN_DATE, truncated toward zero and negative
     * once that time has passed.
     */
    val daysLeftToBillingSdkShutdown: Int
        get() {
            return ((RUSTORE_OLD_SDK_SHUTDOWN_DATE - createLocalTime()) / Clock.DAY).toInt()
        }

    companion object {
        /**
         * Coupons that isLicenseKeyCoupon rejects even though they match the key format.
         */
        private val COMPROMISED_COUPONS: Array<String> =
            arrayOf("000E-7981-83C4-22D1-457F", "0076-9513-373F-962A-564F")

        const val HUAWEI_PROMO_40_OFF_FIRST_YEAR_COUPON = "yo2021"
        const val HUAWEI_ONE_YEAR_40_OFF_SUBSCRIPTION_ID = "one_year_40_off"
        const val UNLIMITED_MONTHLY = "unlimited_monthly"
        const val UNLIMITED_LIFETIME = "unlimited_lifetime"
        const val UNLIMITED_YEARLY = "unlimited_yearly"
        const val YEARLY_40_OFF = "yearly_40_off"
        const val MONTHLY_RUSTORE_TRANSITION = "monthly_1_month_free"
        const val YEARLY_RUSTORE_TRANSITION_TEMPLATE = "yearly_@_months_free"
        const val TEST_DAY_SUBSCRIPTION_ID = "test_day_2"
        const val PAR_DUMMY_RUSTORE_PURCHASE_ID = "c40c5697-12f5-434a-9fbb-04d875a63e92"
        const val PAR_DUMMY_RUSTORE_PURCHASE_2_ID = "304a6bf1-e9c8-48f3-ad96-40bdce694aa1"
        const val PAR_DUMMY_RUSTORE_PURCHASE_3_ID = "d306f463-2786-4210-bd68-bae476a247f3"

        /**
         * Purchase ids that the purchase setter and readJson refuse to store.
         */
        private val DUMMY_PURCHASE_IDS: Array<String> = arrayOf(
            PAR_DUMMY_RUSTORE_PURCHASE_ID,
            PAR_DUMMY_RUSTORE_PURCHASE_2_ID,
            PAR_DUMMY_RUSTORE_PURCHASE_3_ID,
            // test devices
            "11fa8ef3-6a19-4ea8-a3f2-a3e3372080ae",
            "90511dd3-2fb3-44c1-a600-35742b435d69",
            "6470f17d-91b7-48bd-ad7a-0cab97303a72",
            "6a868a71-b260-477f-a474-d248afce8878",
            "9c40b4ab-d9db-4970-b95f-e817ff5b0bbd",
            "5fcdd66f-db21-4125-81a8-5e3a5df8eb13",
            "b0803764-d5bf-46e6-824e-305f4c7e1e41",
        )

        /**
         * Computed once when the companion initialises, and compared against createLocalTime() for
         * the days-left count.
         */
        val RUSTORE_OLD_SDK_SHUTDOWN_DATE: Long = Clock.makeTime(2026, 8, 1, 0, 0, 0)

        fun isDummyPurchase(purchaseId: String?): Boolean {
            return DUMMY_PURCHASE_IDS.contains(purchaseId)
        }

        /**
         * Measures the shutdown window: 31 days for monthly, 365 for both yearly ids, and null for
         * any other id, which makes findRuStoreSdkUpgradeInfo return null.
         */
        fun getOfficialSubscriptionIntervalMs(subId: String): Long? {
            when (subId) {
                UNLIMITED_MONTHLY -> {
                    return (31 * Clock.DAY).toLong()
                }
                UNLIMITED_YEARLY -> {
                    return 365 * Clock.DAY
                }
                YEARLY_40_OFF -> {
                    return 365 * Clock.DAY
                }
                else -> {
                    return null
                }
            }
        }


        /**
         * Five hyphen-separated groups of four hex digits, case-insensitive, with optional
         * surrounding whitespace allowed because matches() must cover the whole string.
         */
        private val LICENSE_KEY_REGEXP = Regex(
            "\\s*[a-f\\d]{4}-[a-f\\d]{4}-[a-f\\d]{4}-[a-f\\d]{4}-[a-f\\d]{4}\\s*",
            RegexOption.IGNORE_CASE
        )

        fun isLicenseKeyCoupon(coupon: String?): Boolean {
            if (coupon == null) return false
            return LICENSE_KEY_REGEXP.matches(coupon)
                    && !isLicenseKeyCouponCompromised(coupon)
        }

        private fun isLicenseKeyCouponCompromised(coupon: String): Boolean {
            return COMPROMISED_COUPONS.contains(coupon)
        }

        /**
         * A purchase with a NaN expiration time counts as not expired; otherwise it is expired
         * strictly after that moment.
         */
        fun isPurchaseExpired(purchase: Purchase2): Boolean {
            val expirationTime = purchase.estimatedExpirationTime
            log("isPurchaseExpired() expirationTime=" + Clock.format(expirationTime))
            if (Clock.isNaN(expirationTime)) return false
            val now = createLocalTime()
            var expired = now > expirationTime
            log("expired=" + expired)
            return expired
        }

        /**
         * The single source of the current time for the expiry and shutdown calculations.
         */
        fun createLocalTime(): Long {
            return Clock.now()
        }
    }

}
