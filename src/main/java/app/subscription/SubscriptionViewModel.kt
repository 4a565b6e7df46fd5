/*
 * Drives the subscription screen. It reads products and prices either from the billing model's
 * product details or from the products of the attached billing service, and turns them into
 * selectable subscription variants. It publishes a ViewState through stateEvent, and sends one-off
 * commands for the UI (purchase flow, dialogs, errors, close) through actionEvent. The host must
 * call onViewCreated with arguments before anything that reads mode or the mock flag, wrap
 * visibility in onStart/onStop, and finish with onViewDestroyed and onDispose. Product loads run
 * as an RsTask whose finish callback rebuilds variants through loadVariantsFromModel, which also
 * runs on billing service changes and always ends in updateViewState.
 */
package app.subscription

import analytics.Analytics
import logging.Log
import args.Arguments
import app.billing2.BillingService
import billing.OfferDetail
import billing.PriceDetail
import app.billing2.Purchase2
import billing.ServiceProduct
import app.billing2.SkuDetails
import billing.SkuType
import state.ButtonState
import state.DialogState
import controls.ShowAgain
import i18n.Localizer
import platform.Platform
import platform.Store
import rs.core.RsError
import rs.core.event.BooleanSignal
import rs.core.event.ObservableValue
import rs.core.event.add
import rs.core.event.remove
import rs.core.log
import rs.core.task.RsTask
import rs.core.task.TaskEvent
import rs.lib.mp.ui.ViewModelBase
import app.thread.Clock
import yo.core.options.Options
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.billing.BillingModel
import yo.lib.mp.model.billing.RuStoreSdkUpgradeInfo
import yo.lib.mp.model.ui.BillingServiceDialogViewModel

class SubscriptionViewModel : ViewModelBase() {
    companion object {}

    /**
     * Snapshot rendered by the view. Its var flags are normally changed only on the copy made
     * inside updateViewState, before that copy is published. onViewCreated is the exception: it
     * writes pagerItems, coupon and rustoreSdkUpgrade on the current value. copy() is shallow, so
     * the Coupon and RuStoreSdkUpgrade objects are shared by every later state.
     */
    data class ViewState(
        var pagerItems: List<TitledOption>,
        var showAnnouncementRu: Boolean,
        var showLoader: Boolean,
        var showErrorSection: Boolean,
        var showVariantsSection: Boolean,
        val variants: List<SubscriptionVariant>,
        val selectedVariant: BillingPeriod?,
        val buyButton: ButtonState?,
        val restoreButton: ButtonState?,
        val sale: String? = null,
        val coupon: Coupon = Coupon(),
        val rustoreSdkUpgrade: RuStoreSdkUpgrade = RuStoreSdkUpgrade(),
        val showAgain: ShowAgain = ShowAgain().apply {
            /**
             * updateViewState sets the next ShowAgain's availability from this visible flag, not
             * from its availability. Since the initial control is hidden, the first rebuild yields
             * an unavailable control.
             */
            setAvailable(true)
            visible = false
        }
    ) {
        companion object {
            /**
             * Starts with three pager pages, every section hidden, and no variants or buttons; the
             * first updateViewState fills in the buttons.
             */
            fun createInitial():ViewState {
                return ViewState(
                    pagerItems = listOf(
                        TitledOption(0, Localizer.get("Remove ads"), Localizer.get("Get rid of these pesky ads")),
                        TitledOption(1, Localizer.get("All landscapes available"), Localizer.get("No limits!")),
                        TitledOption(2, Localizer.get("No limits!"), Localizer.get("Forecast in notification area"))
                    ),
                    showAnnouncementRu = false,
                    showLoader = false,
                    showErrorSection = false,
                    showVariantsSection = false,
                    variants = emptyList(),
                    selectedVariant = null,
                    buyButton = null,
                    restoreButton = null,
                    coupon = Coupon()
                )
            }
        }

        data class Coupon(
            val applyButton: String? = Localizer.get("Apply"),
            val hint: String? = Localizer.get("Coupon"),
            var visible: Boolean = false
        )

        // visible is set only by onViewCreated in mode 2 once upgrade info is found. The same flag
        // serves as isRustoreUpgrade, which reroutes the buy button to startRuStoreUpgrade.
        data class RuStoreSdkUpgrade(
            var visible: Boolean = false,
            val title: String? = "\u041f\u0435\u0440\u0435\u043d\u043e\u0441\u0438\u043c \u043f\u043e\u0434\u043f\u0438\u0441\u043a\u0443 YoWindow",
        ) {
            /**
             * Assigned only together with visible = true. nextButtonTitle, freeMonthsText and
             * startRuStoreUpgrade throw UninitializedPropertyAccessException if used before that.
             */
            lateinit var info: RuStoreSdkUpgradeInfo

            fun nextButtonTitle(): String {
                // Chooses between two fixed labels depending on whether the upgrade info reports a
                // yearly plan.
                return "\u0414\u0430\u043b\u0435\u0435 " + (if (info.isYearly()) "299 \u20bd/\u0433\u043e\u0434" else "59 \u20bd/\u043c\u0435\u0441")
            }

            fun freeMonthsText(): String {
                val freeMonths = info.newSubFreeMonths
                // trimIndent drops the leading blank line and the trailing whitespace-only line.
                // That leaves two lines: the free-month count with the word from
                // Localizer.monthWord, then a fixed line.
                return ("\n\u0411\u0435\u0441\u043f\u043b\u0430\u0442\u043d\u043e " + freeMonths + " " + Localizer.monthWord(freeMonths)
                        + "\n+1 \u043c\u0435\u0441\u044f\u0446 \u0432 \u043f\u043e\u0434\u0430\u0440\u043e\u043a\n            ").trimIndent()
            }

            fun description(): String {
                return "\u041d\u0430\u0436\u043c\u0438\u0442\u0435 \"\u0414\u0430\u043b\u0435\u0435\", \u0447\u0442\u043e\u0431\u044b \u043f\u0435\u0440\u0435\u0439\u0442\u0438 \u043a \u043f\u0435\u0440\u0435\u043e\u0444\u043e\u0440\u043c\u043b\u0435\u043d\u0438\u044e \u043f\u043e\u0434\u043f\u0438\u0441\u043a\u0438 \u0432 \u041d\u041e\u0412\u041e\u0419 \u0441\u0438\u0441\u0442\u0435\u043c\u0435 \u043f\u043b\u0430\u0442\u0435\u0436\u0435\u0439 RuStore."
            }
        }
    }

    /**
     * One-shot commands for the view, all sent through actionEvent. The view model never runs a
     * purchase or closes the screen itself.
     */
    sealed class Action() {
        object SubscriptionChanged : Action()
        data class BuyLifetimeWhileSubscribedDialog(val dialog: DialogState) : Action()
        /**
         * Built only by startPurchase, after it has checked that the sku is not the active
         * purchase; skuType is one of the SkuType constants.
         */
        data class PurchaseFlow(val sku: String, val skuType: String) : Action()
        data class RequestPurchases(val isUiAllowed: Boolean) : Action()
        object BackToFree : Action()
        object CouponUnlocked : Action()
        object TemporaryUnlimited : Action()
        object Close: Action()
        object RuStoreUnavailable: Action()
        /**
         * showEmbedded is computed in onTaskFinish as "no product details available", using the
         * mock list in mock mode.
         */
        data class ShowProductListError(val message: String?, val retry: String?, val internalMessageTitle: String?, val internalMessage: String?, val error: RsError, val showEmbedded: Boolean) : Action()
    }

    /**
     * Non-null while a load started by attachAndStartTask is pending. onTaskFinish and
     * cancelSkuDetailsLoad clear it, and startSkuDetailsLoad checks it to avoid starting a second
     * load.
     */
    private var skuDetailsTask: RsTask? = null
    /**
     * Set by onVariantSelected and by loadVariantsFromModel (the coupon variant, or a year variant
     * under the one-entry rule). While null, onButtonClick throws when it reaches checkNotNull.
     */
    private var selectedVariant: SubscriptionVariant? = null
    /**
     * Set in onViewCreated. mode, isMockSku, isSale and isReminder read it and throw if used
     * earlier.
     */
    private lateinit var arguments: Arguments
    val stateEvent = ObservableValue(ViewState.createInitial())
    val actionEvent = BooleanSignal()
    /**
     * Last list built by loadVariantsFromModel; every updateViewState copies it into
     * ViewState.variants.
     */
    private var variants: List<SubscriptionVariant> = emptyList()
    val dialogViewModel by lazy { BillingServiceDialogViewModel() }
    private val billingModel: BillingModel
        get() = YoModel.billingModel
    /**
     * 0 is the default screen, 1 the sale screen (isSale), 2 the RuStore upgrade screen.
     */
    val mode: Int
        get() = arguments.getInt("mode", 0)
    /**
     * Added to the current billing service's onChange in subscribeToBilling, so every service
     * update rebuilds the variants and their prices.
     */
    private val onServiceUpdate: () -> Unit = {
        loadVariantsFromModel()
    }
    private val onSubscriptionChange: () -> Unit = {
        log("Subscriptions", "ViewMode.onSubscriptionChange")
        actionEvent.dispatch(Action.SubscriptionChanged)
    }
    /**
     * Receives the end of the product-details task attached in attachAndStartTask.
     */
    private val onTaskFinish = object : RsTask.FinishCallback {
        override fun onFinish(e: TaskEvent) {
            skuDetailsTask = null
            val task = e.task
            log("Subscriptions", "onRequestSkuDetailsFinish(): error=${task.error}")
            // Runs before the cancellation check, so the loader is hidden even when the task was
            // cancelled.
            updateViewState { it: ViewState -> it.showLoader = false }

            // Detached here so the finished task holds no reference back to this view model.
            task.onFinishCallback = null
            if (task.isCancelled) return
            // In mock mode, errors are ignored and the mock products are shown instead.
            if (isMockSku) {
                loadVariantsFromModel()
                return
            }

            val error = task.error
            if (error != null) {
                val message = error.userMessage ?: Localizer.get("Error")
                // showEmbedded is true only when no product details exist at all. For example, a
                // first load failing with an empty cache gives true, while a refresh failing after
                // earlier success gives false.
                actionEvent.dispatch(Action.ShowProductListError(
                    message,
                    Localizer.get("Retry"),
                    Localizer.get("Error"),
                    error.details,
                    error,
                    skuDetailsList2.isEmpty()
                ))
                return
            }

            onSkuDetailsLoaded()
        }
    }
    /**
     * True only in mode 2 after onViewCreated found RuStore upgrade info.
     */
    private val isRustoreUpgrade:Boolean get() {
        return stateEvent.value.rustoreSdkUpgrade.visible
    }
    private val isMockSku: Boolean get() {
        return arguments.getBoolean("arg_mock_sku", false)
    }
    /**
     * Rebuilt on each access: a fresh mock list in mock mode, otherwise the billing model's list.
     */
    private val skuDetailsList2: List<SkuDetails> get() {
        return if (isMockSku) createMockVariants() else billingModel.skuDetailsList
    }
    /**
     * Products of the currently attached service. Call sites cast each entry to ServiceProduct, so
     * any other element type throws ClassCastException.
     */
    private val serviceSkus: List<*> get() {
        return billingService.products
    }
    private val isSale: Boolean get() {
        return this.mode == 1
    }
    private val isReminder: Boolean get() {
        return arguments.getBoolean("reminder", false)
    }

    /**
     * Purchasing is blocked while the RuStore announcement is showing, or when the license manager
     * reports temporary unlimited with no way to pay.
     */
    val isPurchaseAvailable: Boolean get() {
        if (stateEvent.value.showAnnouncementRu) return false

        return !YoModel.licenseManager.isTemporaryUnlimitedUnableToPayRu()
    }

    /**
     * The rebuild picks up billingModel.coupon. For a license-key coupon it yields the single
     * unlock variant, and CouponUnlocked is also dispatched straight away.
     */
    fun onApplyCoupon() {
        log("Subscriptions", "onApplyCouponClick")
        loadVariantsFromModel()
        if (BillingModel.isLicenseKeyCoupon(billingModel.coupon)) {
            emitCouponUnlocked()
        }
    }

    /**
     * Returns true only the first time it reveals the announcement on the upgrade screen. It
     * returns false if the announcement is already up or this is not the upgrade screen.
     */
    fun tryShowRustoreUpgrade():Boolean {
        if (isRustoreUpgrade && !stateEvent.value.showAnnouncementRu) {
            updateViewState { it.showAnnouncementRu = true }
            return true
        }
        return false
    }

    /**
     * Checks run in a fixed order: announcement dismissal, RuStore upgrade, temporary-unlimited,
     * then the selected variant. An earlier match returns before the later ones run.
     */
    fun onButtonClick() {
        log("Subscriptions", "onButtonClick: $selectedVariant")

        // While the announcement is shown, a press only hides it, logging the event on the upgrade
        // screen; a second press is needed to act.
        if (stateEvent.value.showAnnouncementRu) {
            if (stateEvent.value.rustoreSdkUpgrade.visible) {
                Analytics.logEvent("rustore_sdk_upgrade_subscribe", null)
            }
            updateViewState { it.showAnnouncementRu = false }
            return
        }

        // The upgrade screen buys the new-SDK sku from the upgrade info, whatever variant is
        // selected.
        if (stateEvent.value.rustoreSdkUpgrade.visible) {
            startRuStoreUpgrade()
            return
        }

        if (YoModel.licenseManager.isTemporaryUnlimitedUnableToPayRu()) {
            emitTemporaryUnlimited()
            return
        }

        // checkNotNull throws IllegalStateException when no variant has been selected.
        when (checkNotNull(this.selectedVariant).type) {
            BillingPeriod.MONTH -> onBuyMonth()
            BillingPeriod.YEAR -> onBuyYear()
            BillingPeriod.LIFETIME -> onBuyLifetime()
            BillingPeriod.TEMPORARY_UNLIMITED -> emitTemporaryUnlimited()
            BillingPeriod.BACK_TO_FREE -> emitBackToFree()
            BillingPeriod.UNLOCK_FOR_COUPON -> emitCouponUnlocked()
        }
    }
    /**
     * True if either source of products has entries: the model or mock details, or the attached
     * service's products.
     */
    private fun hasSkuDetails():Boolean {
        return skuDetailsList2.isNotEmpty() || serviceSkus.isNotEmpty()
    }
    /**
     * Rebuilds the buttons, sale text and ShowAgain from the current fields on every call, then
     * lets block adjust the new copy before it is published.
     */
    private fun updateViewState(block: ((ViewState) -> Unit)? = null) {
        // stateEvent and the billing objects are only touched on the main thread; the assertion
        // catches calls from task or service threads.
        Clock.mainThread().assertThread()

        val billingModel = YoModel.billingModel
        val state = stateEvent.value
        val variants = this.variants
        val selected = this.selectedVariant
        val buyButton = ButtonState(true, Localizer.get("Next"))
        // Example: on the regular screen with products loaded, a year variant that is the active
        // purchase has enabled = false, so the button is hidden unless an override flag holds.
        buyButton.visible = YoModel.licenseManager.isTemporaryUnlimitedUnableToPayRu()
                || state.showAnnouncementRu
                || state.rustoreSdkUpgrade.visible
                || ((hasSkuDetails()) && (selected?.enabled == true))
        // Restore stays enabled until the billing model reports purchases as updated.
        val restoreButton = ButtonState(!billingModel.werePurchasesUpdated, Localizer.get("Restore purchases"))
        // With discountPercent 30, the {0} placeholder becomes 30; outside the sale screen there
        // is no sale text.
        val saleText = if (isSale) Localizer.format("Sale! {0}% off", YoModel.licenseManager.discountPercent.toString()) else null
        val showAgain = ShowAgain()
        // The remind-later control appears only on a sale screen opened as a reminder.
        showAgain.visible = isSale && isReminder
        showAgain.setAvailable(state.showAgain.visible)

        showAgain.title = Localizer.get("Remind Me Later")
        // showLoader is forced false on every rebuild, so a caller that wants the spinner must set
        // it in block, as startSkuDetailsLoad does.
        var newState = state.copy(showLoader = false, variants = variants, selectedVariant = selected?.type, buyButton = buyButton, restoreButton = restoreButton,
            sale = saleText, showAgain = showAgain)

        // block runs after the derived fields are set, so its changes win over them.
        block?.invoke(newState)

        stateEvent.value = newState
    }

    private fun onBuyMonth(){
        log("onBuyMonth()")
        // startPurchase throws if this sku is already the active purchase.
        startPurchase(YoModel.billingController.model.monthlySku, SkuType.SUBS)
    }

    private fun onBuyYear(){
        log("onBuyYear()")
        startPurchase(YoModel.billingController.model.yearlySku, SkuType.SUBS)
    }

    private fun onBuyLifetime(){
        log("onBuyLifetime()")
        val controller = YoModel.billingController
        val model = controller.model
        val purchase = model.purchase
        // An active subscription blocks the lifetime purchase; the user gets a dialog instead.
        if (purchase != null && purchase.isActive) {
            handlePurchaseWhileSubscribed(purchase)
            return
        }

        val service = checkNotNull(controller.service)
        // The lifetime purchase goes ahead when the platform allows it or when either RuStore
        // service is attached; otherwise RuStoreUnavailable is dispatched.
        if (Platform.isLifetimePurchaseAllowed() || service.id == "rustore_new" || service.id == "rustore") {
            startPurchase(model.lifetimeSku, SkuType.SUBS_NONE)
        } else {
            actionEvent.dispatch(Action.RuStoreUnavailable)
        }
    }

    /**
     * Called when the service picker in dialogViewModel changes. A null or unchanged id is
     * ignored.
     */
    private fun onDialogServiceChange(id:String?) {
        if (id == null) return
        val controller =  YoModel.billingController
        if (controller.service.id == id) return
        controller.attach(id)
        // force=false, so if a load is still pending no new load starts for the newly attached
        // service.
        startSkuDetailsLoad(true, false)
    }

    /**
     * Two fake products for the arg_mock_sku argument. Index 1 is the monthly sku and any other
     * index the yearly one. Price and introductory price are both index*100 as text, so index 2
     * gives "200". The introductory amount is always 0.
     */
    private class MockSkuDetails(private val index: Int) : SkuDetails {
        override val currency: String get() = "RU"

        override val priceAmountMicros: Long get() = 30L * 24 * 3600 * 1000

        override val sku: String get() = if (index == 1) "unlimited_monthly" else "unlimited_yearly"

        /**
         * Because this text is never empty, the YEAR branch of updateVariantPrice takes the
         * introductory path. For index 2, priceMicros becomes 0 and price and oldPrice both become
         * "200", provided the model's yearly sku matches.
         */
        override val introductoryPrice: String? get() = (index * 100).toString()

        override val introductoryPriceAmountMicros: Long get() {
            return 0L
        }

        override val price: String = (index * 100).toString()
    }

    private fun createMockVariants(): ArrayList<SkuDetails> {
        val result = ArrayList<SkuDetails>()
        for (i in 1..2) {
            result.add(MockSkuDetails(i))
        }
        return result
    }

    private fun onSkuDetailsLoaded() {
        log("Subscriptions", "onSkuDetailsLoaded")
        loadVariantsFromModel()
    }

    private fun emitCouponUnlocked() {
        actionEvent.dispatch(Action.CouponUnlocked)
    }

    private fun emitTemporaryUnlimited() {actionEvent.dispatch(Action.TemporaryUnlimited)
    }

    private fun emitBackToFree() {
        actionEvent.dispatch(Action.BackToFree)
    }

    /**
     * Must be called first: it stores the arguments, which every mode and flag getter reads.
     */
    fun onViewCreated(bundle: Arguments) {
        arguments = bundle

        // Mode 2 offers moving a RuStore subscription to the new payment SDK
        if (mode == 2) {
            Analytics.logEvent("rustore_sdk_upgrade_description", null)
            val billingModel = YoModel.billingModel
            val purchase = billingModel.purchase
            // Only purchases from the legacy rustore service that have not expired and have an
            // official interval qualify for the upgrade.
            if (purchase != null && purchase.serviceId == "rustore") {
                if (!BillingModel.isPurchaseExpired(purchase)
                    && BillingModel.getOfficialSubscriptionIntervalMs(purchase.sku) != null) {
                    val info = billingModel.findRuStoreSdkUpgradeInfo()
                    // Without upgrade info the upgrade panel stays hidden, but the pager is still
                    // replaced below.
                    if (info != null) {
                        stateEvent.value.rustoreSdkUpgrade.run {
                            visible = true
                            this.info = info
                        }
                    }
                    // Written straight into the current state; the updateViewState call below
                    // carries it into the first published copy.
                    stateEvent.value.pagerItems = listOf(
                        TitledOption(1, "\u0412\u0430\u0448\u0430 \u043f\u043e\u0434\u043f\u0438\u0441\u043a\u0430 \u043d\u0430 YoWindow", "")
                    )
                }
            }
        }

        // The coupon field never shows in mode 2. Otherwise it shows on Huawei or RuStore builds,
        // or when Play Billing is estimated to be blocked.
        stateEvent.value.coupon.visible = mode != 2 && (Platform.store == Store.HUAWEI || Platform.store == Store.RUSTORE
                || YoModel.licenseManager.isPlayBillingBlockedEstimation())

        log("Subscriptions", "onViewCreated: mockSku=$isMockSku, sale=$isSale")
        // Listeners added here are removed in onViewDestroyed and again in onDispose.
        subscribeToBilling()
        // On the upgrade screen the announcement shows at once, so the first button press only
        // dismisses it.
        updateViewState { it.showAnnouncementRu = isRustoreUpgrade }

        actionEvent.dispatch(Action.RequestPurchases(true))

        if (isSale) {
            Analytics.logEvent("sale_screen_opened", null)
        }
    }

    /**
     * Reads info, which onViewCreated set along with the visible flag that routes onButtonClick
     * here.
     */
    private fun startRuStoreUpgrade() {
        val info = stateEvent.value.rustoreSdkUpgrade.info
        Analytics.logEvent("rustore_sdk_upgrade_pay", null)
        startPurchase(info.newSdkSku, SkuType.SUBS)
    }

    /**
     * Stores the "sale" option as the int 2 when the remind-later control is both visible and
     * available, and otherwise as the long -1.
     */
    fun onViewDestroyed() {
        log("Subscriptions", "onViewDestroyed")

        unsubscribeFromBilling()

        val reminder = stateEvent.value.showAgain
        if (reminder.visible && reminder.isAvailable()) {
            Options.setInt("sale", 2)
        }
        else {
            Options.setLong("sale", -1L)
        }
    }

    /**
     * force=true, but if a task is still pending, startSkuDetailsLoad reports an error and
     * returns; a new load starts only once the previous one has finished or been cancelled.
     */
    fun retry() {
        log("Subscriptions", "retry")
        startSkuDetailsLoad(true, true)
    }

    /**
     * Only month and year variants get billing rules text; every other type gets an empty string.
     */
    private fun updateVariantDescription(variant: SubscriptionVariant) {
        val description = when (variant.type) {
            BillingPeriod.MONTH -> Localizer.get("Cancel anytime") + ".\n" + Localizer.format("You will be billed {0} for a 1 month subscription that will renew automatically at {1}, billed monthly.", variant.price, variant.oldPrice)
            BillingPeriod.YEAR -> Localizer.get("Cancel anytime") + ".\n" + Localizer.format("You will be billed {0} for a 1 year subscription that will renew automatically at {1}, billed yearly.", variant.price,  variant.oldPrice)
            else -> ""
        }
        variant.rules = description
    }

    /**
     * Only stores the choice and republishes; no purchase starts until onButtonClick.
     */
    fun onVariantSelected(variant: SubscriptionVariant) {
        log("Subscriptions", "onVariantSelected: $variant")
        selectedVariant = variant
        updateViewState()
    }

    /**
     * The callback is attached before start(), so a finish that happens inside start() still
     * reaches onTaskFinish.
     */
    private fun attachAndStartTask(task: RsTask) {
        skuDetailsTask = task
        task.onFinishCallback = onTaskFinish
        task.start()
    }

    /**
     * A load already pending from an earlier start is kept, because force is false.
     */
    fun onStart() {
        startSkuDetailsLoad(true, false)
        dialogViewModel.selectedId.addListener(::onDialogServiceChange)
    }

    /**
     * Cancels and forgets the pending load so that its result is not applied while stopped.
     */
    fun onStop() {
        cancelSkuDetailsLoad()
        dialogViewModel.selectedId.removeListener(::onDialogServiceChange)
    }

    /**
     * Prices come from skuDetails when in mock mode or when the service lists no products, and
     * otherwise from ServiceProduct offers. Fields stay unchanged when no matching product exists.
     */
    private fun updateVariantPrice(variant: SubscriptionVariant) {
        val model = billingModel
        val skuDetails2 = skuDetailsList2
        when (variant.type) {
            BillingPeriod.MONTH -> {
                val skuDetails: SkuDetails?
                val serviceProduct: ServiceProduct?
                if (isMockSku || serviceSkus.isEmpty()) {
                    skuDetails = skuDetails2.find { it.sku == model.monthlySku }
                }
                else {
                    // A matching service product ends the method here with its first price detail.
                    // If there is no match, skuDetails is null and the variant is left untouched.
                    serviceProduct = serviceSkus.find { (it as ServiceProduct).productId == model.monthlySku } as ServiceProduct?
                    skuDetails = null
                    if (serviceProduct != null) {
                        val offerPriceDetail = ServiceProduct.firstPriceDetail(serviceProduct)
                        // A product without price details gives an empty price.
                        variant.price = offerPriceDetail?.formattedPrice ?: ""
                        variant.oldPrice = variant.price
                        return
                    }
                }

                if (skuDetails != null) {
                    variant.price = skuDetails.price ?: ""
                    variant.oldPrice = variant.price
                }
            }
            BillingPeriod.YEAR -> {
                // Defaults when no matching product is found
                var priceMicros = 0L
                var currency = "USD"
                var price: String? = null
                var oldPrice: String? = null
                if (isMockSku || serviceSkus.isEmpty()) {
                    val skuDetails = skuDetails2.find { it.sku == model.yearlySku }
                    if (skuDetails != null) {
                        priceMicros = skuDetails.priceAmountMicros
                        price = skuDetails.price
                        // An introductory price makes that the current price, and the regular
                        // price is shown as the old one.
                        if (skuDetails.introductoryPrice != "" && skuDetails.introductoryPrice != null) {
                            priceMicros = skuDetails.introductoryPriceAmountMicros
                            price = skuDetails.introductoryPrice
                            oldPrice = skuDetails.price
                        } else {
                            oldPrice = price
                        }
                        currency = skuDetails.currency
                    }
                }
                else {
                    val serviceProduct = serviceSkus.find { (it as ServiceProduct).productId == model.yearlySku } as ServiceProduct?
                    if (serviceProduct != null) {
                        val offerDetails = checkNotNull(serviceProduct.offerDetails)
                        // One offer means no discount, so price and old price are equal. Any count
                        // other than one or two throws.
                        when (offerDetails.size) {
                            1 -> {
                                val offerDetail = offerDetails[0] as OfferDetail
                                val priceDetail = offerDetail.pricing.phases[0] as PriceDetail
                                price = priceDetail.formattedPrice
                                priceMicros = priceDetail.priceMicros
                                currency = priceDetail.currency
                                oldPrice = price
                            }
                            // The first offer's first phase is the price charged now and the
                            // second offer's is shown as the old price. Currency comes from the
                            // second offer.
                            2 -> {
                                val offerDetail0 = offerDetails[0] as OfferDetail
                                val priceDetail0 = offerDetail0.pricing.phases[0] as PriceDetail
                                val offerDetail1 = offerDetails[1] as OfferDetail
                                val priceDetail1 = offerDetail1.pricing.phases[0] as PriceDetail
                                price = priceDetail0.formattedPrice
                                priceMicros = priceDetail0.priceMicros
                                oldPrice = priceDetail1.formattedPrice
                                currency = priceDetail1.currency
                            }
                            else -> throw IllegalStateException("Unexpected number of details = ${offerDetails.size}")
                        }
                    }
                }

                val description: String
                // On the sale screen the summary is just the regular-price label with its
                // placeholder removed.
                if (isSale) description = Localizer.get("Regular price {0}").replace(" {0}", "") else {
                    // Monthly equivalent of the yearly price: 12,000,000 micros a year gives
                    // 1,000,000 micros a month, formatted in the product's currency.
                    val yearPriceMicros = priceMicros / 12.0
                    val monthAmount = Clock.formatPrice(currency, yearPriceMicros.toLong())
                    val details = StringBuilder(monthAmount).append("/").append(Localizer.get("Month"))

                    // Savings are always compared against skuDetails2, even when the yearly price
                    // came from service products. They are skipped when that list has no monthly
                    // entry or its price is 0.
                    val monthlySkuDetails = skuDetails2.find { it.sku == model.monthlySku }
                    if (monthlySkuDetails != null) {
                        val priceMicro = monthlySkuDetails.priceAmountMicros
                        if (priceMicro != 0L) {
                            val economy = SubscriptionPriceUtil.formatSavings(priceMicro, priceMicros)
                            details.append(" - ").append(economy)
                        }
                    }
                    description = details.toString()
                }

                variant.price = price ?: ""
                variant.oldPrice = oldPrice ?: ""
                variant.summary = description
            }
            else -> {
                // Only the lifetime variant reaches this branch.
                val store = Platform.store
                // Outside RuStore, the variant keeps the price that loadVariantsFromModel took
                // from remote config.
                if (store != Store.RUSTORE && billingService.id != "rustore_new" && billingService.id != "rustore") return
                val skuDetails2Item = skuDetails2.find { it.sku == model.lifetimeSku }
                if (skuDetails2Item != null) {
                    variant.price = skuDetails2Item.price
                    variant.oldPrice = variant.price
                }
            }
        }
    }

    /**
     * Rebuilds the whole variant list from the billing model and the attached service, then
     * publishes it. Runs after loads, on service changes and after coupon input.
     */
    private fun loadVariantsFromModel() {
        log("Subscriptions", "loadSubscriptionVariantsFromModel")

        val model = billingModel
        val purchase = model.purchase
        val variants = ArrayList<SubscriptionVariant>()

        variants.clear()

        // The upgrade screen lists no variants; the empty list is published at the end.
        if (mode == 2 /*rustore*/) {
            updateViewState { it.showVariantsSection = true }
        }
        else if (BillingModel.isLicenseKeyCoupon(model.coupon)) {
            // A license-key coupon replaces every product variant with this one and selects it.
            val couponVariant = SubscriptionVariant(BillingPeriod.UNLOCK_FOR_COUPON, false)
            couponVariant.duration = Localizer.get("Remove limitations")
            couponVariant.summary = Localizer.get("No ads, no limitations, all landscapes available")
            couponVariant.price = ""
            couponVariant.enabled = true
            variants.add(couponVariant)
            this.selectedVariant = couponVariant
        }
        else {
            val isYearAvailable = isVariantAvailable(model.yearlySku)
            var isYearEnabled = isYearAvailable
            // A product that is already the active purchase is listed but disabled, which hides
            // the buy button when it is selected.
            if (purchase != null && purchase.sku == model.yearlySku && purchase.isActive) {
                isYearEnabled = false
            }

            // Sale mode offers only the yearly variant
            if (mode == 1) {
                val yearOnly = SubscriptionVariant(BillingPeriod.YEAR, false)
                yearOnly.duration = Localizer.get("1 Year")
                yearOnly.enabled = isYearEnabled
                updateVariantPrice(yearOnly)
                // The new variant becomes the selection only when the list from the previous
                // rebuild held exactly one entry; otherwise the earlier selection object stays.
                if (this.variants.size == 1) this.selectedVariant = yearOnly
                variants.add(yearOnly)
                this.variants = variants
                updateViewState { it.showVariantsSection = true }
            }
            else {
                val yearVariant = SubscriptionVariant(BillingPeriod.YEAR, false)
                yearVariant.duration = Localizer.get("1 Year")
                yearVariant.enabled = isYearEnabled
                updateVariantPrice(yearVariant)
                if (this.variants.size == 1) this.selectedVariant = yearVariant
                variants.add(yearVariant)
                var isMonthEnabled = isVariantAvailable(model.monthlySku)
                if (purchase != null && purchase.sku == model.monthlySku && purchase.isActive) {
                    isMonthEnabled = false
                }

                val monthVariant = SubscriptionVariant(BillingPeriod.MONTH, false)
                monthVariant.duration = Localizer.get("1 Month")
                monthVariant.enabled = isMonthEnabled
                updateVariantPrice(monthVariant)
                variants.add(monthVariant)

                val store = Platform.store
                // No lifetime variant is offered on Huawei or AppBazar builds.
                if (store != Store.HUAWEI && store != Store.APPBAZAR) {
                    var isLifetimeEnabled = isVariantAvailable(model.monthlySku)
                    if (purchase != null && purchase.sku == model.monthlySku && purchase.isActive) {
                        isLifetimeEnabled = false
                    }
                    // Remote-config text is the default price, and "?" is used when it is null.
                    // updateVariantPrice overrides it only on RuStore.
                    val price = YoModel.remoteConfig.getString("full_version_price")
                    val lifetimeVariant = SubscriptionVariant(BillingPeriod.LIFETIME, false)
                    lifetimeVariant.duration = Localizer.get("Lifetime")
                    lifetimeVariant.summary = Localizer.get("One time payment")
                    lifetimeVariant.price = price ?: "?"
                    lifetimeVariant.enabled = isLifetimeEnabled
                    updateVariantPrice(lifetimeVariant)
                    variants.add(lifetimeVariant)
                }
            }

            // The temporary-unlimited and back-to-free entries exclude each other, and one of them
            // can be appended on both the sale and regular screens.
            if (YoModel.licenseManager.isTemporaryUnlimitedRu() && !model.isTemporaryUnlocked()) {
                val temporaryUnlimited = SubscriptionVariant(BillingPeriod.TEMPORARY_UNLIMITED, false)
                temporaryUnlimited.duration = "Временно снять ограничения"
                temporaryUnlimited.price = ""
                temporaryUnlimited.enabled = true
                variants.add(temporaryUnlimited)
            }
            else if (model.isTemporaryUnlimitedUser()) {
                val backToFree = SubscriptionVariant(BillingPeriod.BACK_TO_FREE, false)
                backToFree.duration = Localizer.get("Бесплатная версия")
                backToFree.summary = Localizer.get("Вернуться к версии с рекламой")
                backToFree.price = ""
                backToFree.enabled = true
                variants.add(backToFree)
            }
        }

        for (variant in variants) {
            updateVariantDescription(variant)
        }

        this.variants = variants
        // Also runs in sale mode, which already published once above; the second call republishes
        // the same list.
        updateViewState { it.showVariantsSection = true }
    }

    private val billingService: BillingService
        get() = YoModel.billingController.service

    /**
     * Listeners go to the service attached at this moment.
     */
    private fun subscribeToBilling() {
        val controller = YoModel.billingController
        val model = YoModel.billingModel

        val service = controller.service

        model.onSubscriptionChange.add(onSubscriptionChange)
        service.onChange.add(onServiceUpdate)
    }

    /**
     * Removes from whichever service is attached when this is called.
     */
    private fun unsubscribeFromBilling() {
        val controller = YoModel.billingController
        val model = YoModel.billingModel

        val service = controller.service

        model.onSubscriptionChange.remove(onSubscriptionChange)
        service.onChange.remove(onServiceUpdate)
    }

    /**
     * Starts at most one tracked load. force only decides whether a pending task is reported as an
     * error instead of being silently skipped.
     */
    private fun startSkuDetailsLoad(isUiAllowed: Boolean, force:Boolean) {
        log("Subscriptions", "startSkuDetailsLoadTask: isUiAllowed=$isUiAllowed, force=$force")
        // Example: onStart while a load is pending returns here silently, but retry (force=true)
        // passes and reaches the error report below.
        if (skuDetailsTask != null && !force) return
        log("Subscriptions", "startSkuDetailsLoadTaskIfNeeded: starting ...")

        if (skuDetailsTask != null) {
            Log.reportError(IllegalStateException("Sku details load task already started"))
            return
        }

        // Shows the spinner and hides both sections until results arrive.
        updateViewState {
            it.showErrorSection = false
            it.showVariantsSection = false
            it.showLoader = true
        }
        val controller =  YoModel.billingController
        // Cached details are shown at once. That rebuild's updateViewState sets showLoader back to
        // false, so the spinner is hidden during the refresh.
        if (billingModel.skuDetailsList.isNotEmpty()) {
            loadVariantsFromModel()
        }

        // Mock mode never asks the controller; it shows the mock products directly.
        val isMockSku = isMockSku
        if (isMockSku) {
            updateViewState { it.showLoader = false }
            loadVariantsFromModel()
            return
        }

        // The controller hands the task back through the callback, which tracks and starts it.
        controller.requestSkuDetailsTask(isUiAllowed) { task -> attachAndStartTask(task) }
    }

    /**
     * Uses the same source choice as updateVariantPrice: the model's details when in mock mode or
     * when the service has no products, otherwise the service products.
     */
    private fun isVariantAvailable(sku: String): Boolean {
        val controller =  YoModel.billingController
        val service = controller.service

        if (isMockSku || service.products.isEmpty()) {
            val model = YoModel.billingModel
            val skuDetails: SkuDetails? = model.skuDetailsList.find { it.sku == sku }
            return skuDetails != null
        }
        else {
            val serviceProduct = service.products.find { (it as ServiceProduct).productId == sku } as ServiceProduct?
            return serviceProduct != null
        }
    }

    fun onCloseClick() {
        log("Subscriptions", "onCloseClick")
        actionEvent.dispatch(Action.Close)
    }

    fun onRestorePurchases() {
        log("Subscriptions", "onRestorePurchases")
        val controller = YoModel.billingController
        actionEvent.dispatch(Action.RequestPurchases(true))
        // This task is started without a finish callback and is not stored in skuDetailsTask, so
        // onTaskFinish does not run for it and startSkuDetailsLoad does not see it.
        controller.requestSkuDetailsTask(true) { task -> task.start() }
    }

    private fun handlePurchaseWhileSubscribed(purchase: Purchase2) {
        val dialog = DialogState()
        dialog.title = Localizer.get("YoWindow Weather")
        dialog.message = Localizer.get("You have an active subscription. Please cancel the subscription before buying the Lifetime license.")
        dialog.setPositiveButton(Localizer.get("OK"))
        val controller = YoModel.billingController
        val management = controller.service.getSubscriptionManagement(purchase.sku)
        // The "Stop subscription" button is offered only when the service provides management for
        // that sku.
        if (management != null) {
            dialog.setNegativeButton(Localizer.get("Stop subscription"))
            dialog.onNegativeButtonClick = { controller.openSubscriptionPage(purchase) }
        }
        actionEvent.dispatch(Action.BuyLifetimeWhileSubscribedDialog(dialog))
    }

    private fun startPurchase(sku: String, skuType: String) {
        val purchase = YoModel.billingModel.purchase
        // Sets two log keys, then throws instead of starting a purchase of the subscription that
        // is already active.
        if (purchase != null && purchase.isActive && purchase.sku == sku) {
            Log.setKey("currentSku", purchase.sku)
            Log.setKey("sku", sku)
            throw IllegalStateException("Attempting to buy the current subscription")
        }

        actionEvent.dispatch(Action.PurchaseFlow(sku, skuType))
    }

    private fun cancelSkuDetailsLoad() {
        val task = skuDetailsTask
        if (task != null) {
            // The callback is cleared before cancelling, so the cancellation never reaches
            // onTaskFinish.
            task.onFinishCallback = null
            if (task.isRunning) {
                log("Subscriptions", "cancelSkuDetailsLoad: canceled")
                task.cancel()
            }
            skuDetailsTask = null
        }
    }

    /**
     * After this, stateEvent and actionEvent are disposed, so nothing may publish state or
     * dispatch actions.
     */
    override fun onDispose() {
        log("Subscriptions", "onDispose")
        unsubscribeFromBilling()
        cancelSkuDetailsLoad()
        stateEvent.dispose()
        actionEvent.dispose()
    }

    /**
     * Keeps the current visibility and sets only availability from the argument, replacing the
     * state without the recomputation updateViewState does.
     */
    fun updateShowAgain(visible:Boolean) {
        val showAgain2 = ShowAgain()
        showAgain2.visible = stateEvent.value.showAgain.visible
        showAgain2.setAvailable(visible)
        showAgain2.title = Localizer.get("Remind Me Later")
        stateEvent.value = stateEvent.value.copy(
            showAgain = showAgain2
        )
    }
}
