/*
 * Picks one billing service from several that are created on demand and cached by id, builds the
 * list of product ids to sell, and keeps the shared billing model's current purchase up to date.
 * start attaches the user-selected or preferred service, subscribes onPurchasesUpdated to service
 * events, and starts purchase and product-detail loads once the service reports readiness. When
 * the license manager's toCheckRustorePurchasesInPlay flag is set, the "play", "rustore_new" and
 * "rustore" services are queried together and their purchases are merged. A currency or
 * user-origin change re-runs the preferred-service choice and swaps the attached service unless
 * the user has selected one. attach must run before service is read.
 */
package yo.lib.mp.model.billing

import analytics.Analytics
import logging.Log
import platform.Platform
import platform.Store
import device.Device
import download.Downloads
import app.billing2.BillingService
import app.billing2.CouponsListDto
import billing.PricingPhase
import store.BillingRequest
import app.billing2.Purchase2
import rs.core.MpLogger
import rs.core.RsError
import rs.core.event.EventSignal
import rs.core.log
import rs.core.severe
import rs.core.task.CompositeTask
import rs.core.task.RsTask
import time.units.DelegateFactory
import yo.lib.mp.model.YoModel

class BillingController() {
    private var _service: BillingService? = null
    /**
     * checkNotNull throws IllegalStateException while no service is attached, that is before the
     * first attach and between detach and attach.
     */
    val service: BillingService
        get() = checkNotNull(_service)
    val model: BillingModel
        get() = YoModel.billingModel

    /**
     * requestService fills this map, so each id keeps one instance across detach and attach, and
     * identity checks such as the one in onPurchasesUpdated can hold.
     */
    private val serviceMap = mutableMapOf<String, BillingService>()
    val onStart: EventSignal = EventSignal()
    /**
     * Setting isStarted notifies onStart listeners through the observable delegate; start assigns
     * it last, after the service and listeners are wired.
     */
    var isStarted by DelegateFactory.observable(false) { onStart.dispatch() }

    fun isServiceAttached() = _service != null

    // The last matching purchase in the list wins
    private fun findPurchase(list: List<Purchase2>): Purchase2? = list.findLast { purchase ->
        val productId = purchase.sku
        // Accepts any sku containing "monthly" or "yearly", the lifetime sku only on Play Store or
        // RuStore, and three fixed test ids; for [unlimited_monthly, unlimited_yearly] the result
        // is unlimited_yearly because findLast keeps the last match.
        productId.contains("monthly") || productId.contains("yearly") ||
            (productId == "unlimited_lifetime" && (Platform.store == Store.PLAY_STORE || Platform.store == Store.RUSTORE)) ||
            productId == "test_inapp_40" || productId == "test_day_2" || productId == "test_day_16"
    }

    /**
     * Order is month, year, lifetime, sale year, Huawei sale. A null config value falls back to a
     * default, while an empty string drops the entry: month_sku null adds "unlimited_monthly",
     * month_sku "" adds nothing.
     */
    private fun collectProductIds(): ArrayList<String> {
        val skus = ArrayList<String>()
        val yoModel = YoModel
        val rc = yoModel.remoteConfig
        val monthSku: String = rc.getString("month_sku") ?: "unlimited_monthly"
        if (monthSku != "") {
            skus.add(monthSku)
        }

        var yearSku: String? = rc.getString("year_sku")
        // When MpLogger.rd is set, RuStore and AppBazar builds replace the year id with test ids
        // that findPurchase also accepts.
        if (Platform.store == Store.RUSTORE && MpLogger.rd) yearSku = "test_day_2"
        if (Platform.store == Store.APPBAZAR && MpLogger.rd) yearSku = "test_day_16"
        // Unlike the month id, a null year id is logged as an error before the default is used.
        if (yearSku == null) {
            Log.error(IllegalStateException("yearSku is null"))
            yearSku = "unlimited_yearly"
        }
        if (yearSku != "") {
            skus.add(yearSku)
        }

        // Reads service, so the caller must have set _service first; attach does this before
        // calling here.
        if (Platform.store == Store.RUSTORE || service.id == "rustore" || service.id == "rustore_new") {
            skus.add(YoModel.billingModel.lifetimeSku)
        }

        val saleYearSku = rc.getString("sale_year_sku") ?: "yearly_40_off"
        if (saleYearSku != "") {
            skus.add(saleYearSku)
        }

        if (Platform.store == Store.HUAWEI) {
            skus.add("one_year_40_off")
        }

        return skus
    }

    fun requestPurchases(pr: BillingRequest?, force: Boolean) {
        // Nothing is fetched when Downloads disallows it.
        if (!Downloads.isAllowed()) return
        if (YoModel.licenseManager.toCheckRustorePurchasesInPlay) {
            // Throws IllegalStateException when combined mode runs on any store other than Play
            // Store, except when rd is set and the store is not RuStore.
            check(Platform.store == Store.PLAY_STORE || MpLogger.rd && Platform.store != Store.RUSTORE)

            val play = requestService("play")
            val rustoreNew = requestService("rustore_new")
            val rustore = requestService("rustore")
            play.fetchPurchases(pr, force)
            // Play is fetched at once, but both RuStore services are fetched only when forced or
            // when rustore_new was not yet ready.
            rustoreNew.onReady { isReady: Boolean ->
                if (force || !isReady) {
                    rustoreNew.fetchPurchases(pr, force)
                    rustore.fetchPurchases(pr, force)
                }
            }
            return
        }
        service.onReady { isReady: Boolean ->
            service.fetchPurchases(pr, force || !isReady) { list: List<Purchase2>?, error: RsError? ->
                if (error != null) severe("Purchases load error: " + error.message)
            }
            // An attached "rustore_new" service also pulls older "rustore" purchases with the same
            // force rule.
            if (service.id == "rustore_new") {
                val af: Boolean = if (force || !isReady) true else false
                val service2 = requestService("rustore")
                service2.fetchPurchases(pr, af) { list: List<Purchase2>?, error: RsError? ->
                    if (error != null) severe("Purchases load error: " + error.message)
                }
            }
        }
    }

    /**
     * Outside combined mode the callback gets the attached service's task directly. Otherwise it
     * gets a CompositeTask holding play's task, plus rustore_new's task when forced or not ready.
     * The callback runs inside onReady and must start the task itself.
     */
    fun requestSkuDetailsTask(force: Boolean, callback: (RsTask) -> Unit) {
        if (!YoModel.licenseManager.toCheckRustorePurchasesInPlay) {
            callback(service.skuDetailsTask(force))
            return
        }
        val result = CompositeTask()

        val service1 = requestService("play")
        val service3 = requestService("rustore_new")

        // Product ids are set before skuDetailsTask so the task queries the current list.
        service1.setProductIds(collectProductIds())
        result.add(service1.skuDetailsTask(force))

        service3.onReady { isReady: Boolean ->
            if (force || !isReady) {
                service3.setProductIds(collectProductIds())
                result.add(service3.skuDetailsTask(force))
            }
            callback(result)
        }
    }

    fun start() {
        attach(model.selectedServiceId ?: findPreferredServiceId())

        val yoModel = YoModel
        // attach skips its own listener in combined mode, so all three services are subscribed
        // here; on RuStore-billing platforms the "rustore" service is added next to the attached
        // one.
        if (yoModel.licenseManager.toCheckRustorePurchasesInPlay) {
            requestService("play").events.add(onPurchasesUpdated)
            requestService("rustore_new").events.add(onPurchasesUpdated)
            requestService("rustore").events.add(onPurchasesUpdated)
        } else if (Platform.usesRustoreBilling()) {
            requestService("rustore").events.add(onPurchasesUpdated)
        }
        // When ready, only Play Store builds load anything: the play service's purchases and
        // details, without forcing. When not ready, full loads run.
        service.onReady { isReady: Boolean ->
            if (isReady) {
                if (Platform.store == Store.PLAY_STORE) {
                    val service2 = requestService("play")
                    service2.fetchPurchases(null, false)
                    service2.setProductIds(collectProductIds())
                    val task: RsTask = service2.skuDetailsTask(false)
                    task.start()
                }
                return@onReady
            }
            requestPurchases(null, false)
            requestSkuDetailsTask(false) { task: RsTask -> task.start() }
        }

        // Both changes can alter findPreferredServiceId's answer, so both re-evaluate the attached
        // service.
        yoModel.licenseManager.playCurrency.onChange { value: String? ->
            this.onPlayCurrencyRubChange(value)
        }
        yoModel.licenseManager.onUserOriginChange.add { this.onUserOriginChange() }

        isStarted = true
    }

    /**
     * Removes the listener only where attach added it, and resets and applies the model's purchase
     * state before _service is cleared.
     */
    private fun detach() {
        if (!YoModel.licenseManager.toCheckRustorePurchasesInPlay) {
            service.events.remove(onPurchasesUpdated)
        }
        model.purchase = null
        model.hasUserTriedIntroductorySubscription = false
        model.werePurchasesUpdated = false
        model.apply()
        _service = null
    }

    /**
     * Returns true when no "yearly_40_off" coupon exists. A single-phase coupon gives false;
     * otherwise the result is whether the first phase is "intro". For example [intro, regular]
     * gives true and [regular] gives false. A null phase list throws.
     */
    fun isDiscountStillGranted(): Boolean {
        val coupon: CouponsListDto? = service.coupons().find { it.productId == "yearly_40_off" }
        if (coupon != null) {
            val phases: List<PricingPhase> = checkNotNull(coupon.phases())
            return (if (phases.size == 1) false else phases[0].paymentMode() == "intro")
        } else {
            return true
        }
    }

    fun openSubscriptionPage(subscription: Purchase2) {
        val url: String? = service.subscriptionUrl(subscription.sku)
        // Throws if the service has no page for this sku.
        Device.openUrl(checkNotNull(url))
    }

    private fun onPlayCurrencyRubChange(value: String?) {
        log("onPlayCurrencyRubChange(), value=" + value + ", preferred serviceId=" + findPreferredServiceId())
        updateService()
    }

    private fun onUserOriginChange() {
        updateService()
    }

    fun attach(serviceId: String) {
        // The new service is fetched or created before the old one is detached;
        // werePurchasesUpdated starts as the new service's isAvailable().
        val service = requestService(serviceId)
        if (isServiceAttached()) {
            detach()
        }
        _service = service
        service.setProductIds(collectProductIds())
        model.werePurchasesUpdated = service.isAvailable()

        if (!YoModel.licenseManager.toCheckRustorePurchasesInPlay) {
            service.events.add(onPurchasesUpdated)
        }
    }

    private fun updateService() {
        // A user-selected service is never replaced, and a matching preferred id causes no swap.
        val selectedServiceId = model.selectedServiceId
        if (selectedServiceId != null) return

        val preferredServiceId = findPreferredServiceId()
        if (service.id == preferredServiceId) return

        detach()
        attach(preferredServiceId)
    }

    private fun findPreferredServiceId(): String = when {
        // Play Store and beta builds use "rustore_new" only when Play billing is estimated blocked
        // and RuStore billing is available.
        Platform.store == Store.PLAY_STORE || Platform.store == Store.BETA -> {
            if (YoModel.licenseManager.isPlayBillingBlockedEstimation() && Platform.isRustoreBillingAvailable()) {
                "rustore_new"
            } else {
                "play"
            }
        }

        Platform.usesRustoreBilling() -> "rustore_new"
        Platform.store == Store.HUAWEI -> "huawei"
        else -> "play"
    }

    private fun requestService(serviceId: String): BillingService {
        val result: BillingService
        val cached = serviceMap[serviceId]
        if (cached != null) {
            result = cached
        } else {
            val serviceFactory = YoModel.billingServiceFactory
            // Throws if no factory has been set on YoModel when an uncached id is first requested.
            checkNotNull(serviceFactory)
            val service = serviceFactory.createBillingService(serviceId)
            serviceMap[serviceId] = service
            result = service
        }
        return result
    }

    private val onPurchasesUpdated: (Any?) -> Unit = {
        if (YoModel.licenseManager.toCheckRustorePurchasesInPlay) {
            check(Platform.store == Store.PLAY_STORE || MpLogger.rd)
            val play = requestService("play")
            val rustoreNew = requestService("rustore_new")
            val rustore = requestService("rustore")
            val purchase = findPurchase(play.purchases)
            val purchaseNew = findPurchase(rustoreNew.purchases)
            val purchaseRustore = findPurchase(rustore.purchases)

            // rustore_new wins over rustore, and both win over play. The purchase is cleared only
            // when all three services are available, so an unavailable service keeps the previous
            // purchase rather than wiping it. For example, play holding unlimited_yearly with no
            // RuStore match sets unlimited_yearly.
            val p = purchaseNew ?: purchaseRustore ?: purchase
            if (p != null) {
                model.purchase = p
            } else if (play.isAvailable() && rustoreNew.isAvailable() && rustore.isAvailable()) {
                model.purchase = null
            }
        } else if (Platform.store == Store.RUSTORE) {
            val rustoreNew = requestService("rustore_new")
            // Throws unless the attached service is the cached rustore_new instance.
            check(this.service == rustoreNew)
            val rustore = requestService("rustore")
            val purchaseNew = findPurchase(rustoreNew.purchases)
            val purchaseRustore = findPurchase(rustore.purchases)
            val purchase = purchaseNew ?: purchaseRustore

            if (purchase != null) {
                model.purchase = purchase
            } else if (rustoreNew.isAvailable() && rustore.isAvailable()) {
                model.purchase = null
            }
        } else {
            // Other stores take the attached service's last match, or null when nothing matches.
            model.purchase = findPurchase(service.purchases)
        }

        val purchase = model.purchase
        if (purchase != null && purchase.sku != "unlimited_lifetime") {
            if (purchase.serviceId == "rustore") {
                Analytics.logEvent("rustore_sub_billing")
            } else if (purchase.serviceId == "rustore_new") {
                Analytics.logEvent("rustore_sub_pay")
            }
        }

        val yearDetails = service.skuDetailsList.find { it.sku == YoModel.billingModel.yearlySku }
        var introPrice: String? = yearDetails?.introductoryPrice

        model.hasUserTriedIntroductorySubscription = (introPrice == null || introPrice == "") && !MpLogger.rd
        model.apply()
        model.werePurchasesUpdated = true
    }
}
