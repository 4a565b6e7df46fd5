/*
 * Connects the app's billing service interface to the RuStore pay SDK: it loads product details,
 * starts one-step purchases, restores and confirms purchases, and reports progress through flags
 * and an event signal. Each SDK call runs inside an RsTask or behind a user-authorization check.
 * SDK success and failure listeners post their results to the task's thread controller before the
 * task finishes. The shared purchases and skuDetails lists are filled by those tasks and read by
 * the BillingService accessors, and updateEvents is dispatched after purchases change.
 * setProductIds must be called before a details task starts, because that task reads the lateinit
 * id list.
 */
package rustore.billing

import analytics.Analytics
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import app.system.SystemContext
import app.billing2.CouponsListDto
import app.billing2.ProductDetailsInfo
import app.billing2.Purchase2
import app.billing2.SkuDetails
import app.billing2.BillingService
import helpers.RuStoreHelper
import java.util.ArrayList
import java.util.UUID
import i18n.Localizer
import ru.rustore.sdk.pay.RuStorePayClient
import platform.Platform
import platform.Store
import rs.core.RsError
import rs.core.event.EventSignal
import rs.core.log
import rs.core.task.RsTask
import rs.core.task.TaskEvent
import store.BillingRequest
import ru.rustore.sdk.pay.model.DeveloperPayload
import ru.rustore.sdk.pay.model.OrderId
import ru.rustore.sdk.pay.model.PreferredPurchaseType
import ru.rustore.sdk.pay.model.Product
import ru.rustore.sdk.pay.model.ProductId
import ru.rustore.sdk.pay.model.ProductPurchase
import ru.rustore.sdk.pay.model.ProductPurchaseParams
import ru.rustore.sdk.pay.model.ProductPurchaseResult
import ru.rustore.sdk.pay.model.ProductPurchaseStatus
import ru.rustore.sdk.pay.model.Purchase
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.RuStorePaymentException
import ru.rustore.sdk.pay.model.SubscriptionPurchase
import ru.rustore.sdk.pay.model.SubscriptionPurchaseStatus
import ru.rustore.sdk.pay.model.UserAuthorizationStatus
import yo.core.options.GeneralOptions
import yo.host.billing.RustoreError
import yo.lib.mp.model.billing.BillingModel

class RuStoreBillingManager : BillingService {
    companion object {
        /**
         * When false, a purchase starts right away, without the RuStore installation and authorization checks.
         */
        private var legacyMode = true
    }

    /**
     * Purchases as Purchase2 records. RequestPurchasesTask replaces the whole contents,
     * PurchaseProductTask appends one entry, and setPurchases overwrites the list from outside.
     */
    override val purchases = ArrayList<Purchase2>()
    /**
     * Product details matched by sku. RequestSkuDetailsTask replaces an entry with the same sku in
     * place or appends a new one, so repeated loads do not duplicate entries.
     */
    private val skuDetails = ArrayList<SkuDetails>()

    /**
     * Fixed at true, so isAvailable reports the service as usable whether or not RuStore is
     * installed. Installation and sign-in are checked later, in purchase and checkAuthorization.
     */
    private val available = true

    /** Indicates if SKU details is loaded or not, see [getSkuDetails] */
    private var skuDetailsLoaded = false

    /**
     * Set after a purchase list or a successful purchase has been stored; isReady and onReady
     * report it.
     */
    private var purchasesLoaded = false

    /**
     * Set as soon as the SDK returns a purchase list, before any filtering; isInitialized reports
     * it.
     */
    private var purchasesFetched = false

    /**
     * Dispatched after purchases change; listeners are added through setListener.
     */
    private val updateEvents = EventSignal()
    /**
     * lateinit: reading it before setProductIds throws. skus guards with isInitialized, but
     * RequestSkuDetailsTask reads it directly.
     */
    private lateinit var productIds: ArrayList<String>

    /**
     * Shows one dialog: an install prompt when RuStore is missing, otherwise a sign-in prompt.
     * forMessage is appended to the body text, and the positive button hands the activity to
     * RuStoreHelper to open the matching page.
     */
    private fun showAuthOrInstallDialog(activity: Activity, forMessage: String) {
        // A dialog cannot be shown on a finishing or destroyed activity, so the call returns
        // without showing anything.
        if (activity.isFinishing || activity.isDestroyed) {
            return
        }

        val builder = AlertDialog.Builder(activity)

        if (!RuStoreHelper.isInstalled(SystemContext.requireInstance().appContext)) {
            builder.setTitle("Установите RuStore")
                .setMessage("Пожалуйста, установите RuStore, $forMessage")
                .setCancelable(true)
                .setPositiveButton(Localizer.translate("Перейти в RuStore")) { _, _ ->
                    RuStoreHelper.openInstallPage(activity)
                }
        } else {
            builder.setTitle("Авторизуйтесь")
                .setMessage("Пожалуйста, авторизуйтесь в RuStore, $forMessage")
                .setCancelable(true)
                .setPositiveButton(Localizer.translate("Перейти в RuStore")) { _, _ ->
                    RuStoreHelper.openAuthorizationPage(activity)
                }
        }

        builder.create().show()
    }

    /**
     * Install-only prompt used by purchase before any SDK call. Its message is fixed rather than
     * supplied by the caller.
     */
    private fun showInstallRuStoreDialog(activity: Activity) {
        if (activity.isFinishing || activity.isDestroyed) {
            return
        }
        val builder = AlertDialog.Builder(activity)
        builder
            .setTitle("Установите RuStore")
            .setMessage("Пожалуйста, установите RuStore, затем возвращайтесь в YoWindow, чтобы оформить покупку")
            .setCancelable(true)
            .setPositiveButton(Localizer.translate("Скачать RuStore")) { di: DialogInterface, i: Int ->
                RuStoreHelper.openInstallPage(activity)
            }
        builder.create().show()
    }

    /**
     * Maps the SDK status to the callback's flag: AUTHORIZED gives false and UNAUTHORIZED gives
     * true. The when covers both values, so hasErrorFlag is always assigned before the call.
     */
    private fun notifyAuthorizationStatus(callback: (Boolean) -> Unit, userAuthorizationStatus: UserAuthorizationStatus) {
        val hasErrorFlag: Boolean
        when (userAuthorizationStatus) {
            UserAuthorizationStatus.AUTHORIZED -> {
                hasErrorFlag = false
            }

            UserAuthorizationStatus.UNAUTHORIZED -> {
                hasErrorFlag = true
            }
        }

        callback.invoke(hasErrorFlag)
    }

    /**
     * Any failure of the status query is reported as true, the same as UNAUTHORIZED; the throwable
     * is not inspected.
     */
    private fun notifyAuthorizationError(
        callback: (Boolean) -> Unit,
        throwable: Throwable
    ): Unit {
        callback.invoke(true)
    }

    /**
     * Wraps an SDK throwable so a task can finish with an RsError that carries the throwable's
     * localized message.
     */
    private fun toRustoreError(e: Throwable): RustoreError {
        return RustoreError(e, e.localizedMessage)
    }

    override val id: String
        get() {
        // The same literal is written into serviceId of each Purchase2 built in this class.
        return "rustore_new"
    }

    override fun isAvailable(): Boolean {
        return available
    }

    /**
     * The callback receives true when RuStore is not installed, when billing is bypassed in the
     * general options, when the SDK reports UNAUTHORIZED, or when the status query fails. Only an
     * AUTHORIZED answer yields false.
     */
    fun checkAuthorization(callback: (Boolean) -> Unit) {
        if (!RuStoreHelper.isInstalled(SystemContext.requireInstance().appContext)) {
            callback.invoke(true)
            return
        }

        // With billing bypassed, the SDK is never queried.
        if (GeneralOptions.isBillingBypassed()) {
            callback.invoke(true)
            return
        }

        RuStorePayClient.instance.getUserInteractor().getUserAuthorizationStatus()
            .addOnSuccessListener { userAuthorizationStatus ->
                notifyAuthorizationStatus(callback, userAuthorizationStatus)
            }
            .addOnFailureListener { throwable -> notifyAuthorizationError(callback, throwable)}
    }

    fun onIntent(intent: Intent) {
        // do nothing
    }

    override fun fetchPurchases(
        activityHolder: BillingRequest?,
        forceRefresh: Boolean,
        callback: ((List<Purchase2>?, RsError?) -> Unit)?
    ) {
        // Restores purchases only for an authorized user. When the user is unauthorized or the
        // status query fails, it instead shows the install or sign-in dialog on the request's
        // activity, if there is one. In both of those branches the callback is never invoked.
        RuStorePayClient.instance.getUserInteractor().getUserAuthorizationStatus()
            .addOnSuccessListener { userAuthorizationStatus ->
                notifyRestoreResult(
                    forceRefresh,
                    activityHolder,
                    callback,
                    "чтобы мы могли восстановить покупки",
                    userAuthorizationStatus
                )
            }
            .addOnFailureListener { throwable ->
                showRestoreErrorDialog(
                    activityHolder,
                    this,
                    "чтобы мы могли восстановить покупки",
                    throwable
                )
            }
    }

    /**
     * In legacy mode, two gates run before the SDK purchase starts: RuStore must be installed,
     * then the user must be authorized. A failed gate shows a dialog and does not call
     * errorCallback.
     */
    fun purchase(
        activity: Activity,
        requestCode: Int,
        skuId: String,
        sku_details_id: String?,
        billingType: String,
        errorCallback: (RsError) -> Unit
    ) {
        if (!legacyMode) {
            startPurchaseTask(skuId, errorCallback)
            return
        }

        if (!RuStoreHelper.isInstalled(SystemContext.requireInstance().appContext)) {
            showInstallRuStoreDialog(activity)
            return
        }

        // The status query is asynchronous; the purchase task starts only from its success
        // listener.
        RuStorePayClient.instance.getUserInteractor().getUserAuthorizationStatus()
            .addOnSuccessListener { userAuthorizationStatus ->
                handleAuthorizationForPurchase(
                    skuId,
                    errorCallback,
                    activity,
                    "затем возвращайтесь в YoWindow, чтобы оформить покупку",
                    userAuthorizationStatus
                )
            }
            .addOnFailureListener { throwable ->
                showPurchaseErrorDialog(
                    activity,
                    "затем возвращайтесь в YoWindow, чтобы оформить покупку",
                    throwable
                )
            }
    }

    /**
     * AUTHORIZED starts the purchase task. UNAUTHORIZED shows the dialog, which checks
     * installation again and so may show either prompt.
     */
    private fun handleAuthorizationForPurchase(
        skuId: String,
        errorCallback: (RsError) -> Unit,
        activity: Activity,
        forMessage: String,
        userAuthorizationStatus: UserAuthorizationStatus
    ) {
        when (userAuthorizationStatus) {
            UserAuthorizationStatus.AUTHORIZED -> {
                startPurchaseTask(skuId, errorCallback)
            }

            UserAuthorizationStatus.UNAUTHORIZED -> {
                showAuthOrInstallDialog(activity, forMessage)
            }
        }
    }

    private fun showPurchaseErrorDialog(
        activity: Activity,
        forMessage: String,
        throwable: Throwable
    ) {
        // The failure text goes in parentheses after forMessage: for example, forMessage "A" and
        // message "B" give "A (B)".
        showAuthOrInstallDialog(activity, "$forMessage (${throwable.localizedMessage})")
    }

    /**
     * errorCallback fires only when the task finishes with an error. A successful purchase is
     * reported through purchases and updateEvents instead.
     */
    private fun startPurchaseTask(productId: String, errorCallback: (RsError) -> Unit) {
        val task = PurchaseProductTask(productId)
        task.onFinishCallback = {
            val error = task.error
            if (error != null) {
                errorCallback.invoke(error)
            }
        }
        task.start()
    }

    fun onNewIntent(intent: Intent) {
        log("RuStoreBillingManager.onNewIntent(intent)")
        // Hands an intent delivered to the activity to the SDK's intent interactor.
        RuStorePayClient.instance.getIntentInteractor().proceedIntent(intent)
    }

    override fun skuDetailsTask(forceRefresh: Boolean): RsTask {
        // Each call returns a new task that has not been started; the caller starts it.
        return RequestSkuDetailsTask()
    }

    override val skuDetailsList: List<SkuDetails>
        get() {
        // Returns the live list rather than a copy, so later task updates are visible through it.
        return skuDetails
    }

    fun isPurchasesLoaded(): Boolean {
        return purchasesLoaded
    }

    fun findSkuDetailsId(skuId: String): String? {
        return null
    }

    fun buy(
        activity: Activity,
        skuDetails: ProductDetailsInfo,
        requestCode: Int,
        purchasePackIdentifier: String?,
        errorCallback: (RsError) -> Unit
    ) {
        TODO("Not yet implemented")
    }

    fun getPurchaseTypes(): List<String> {
        return emptyList()
    }

    override val events: EventSignal
        get() {
        return updateEvents
    }

    /**
     * Loads product details for the ids given to setProductIds and merges them into skuDetails.
     */
    private inner class RequestSkuDetailsTask : RsTask() {

        override fun doStart() {
            // Wraps each raw id in the SDK's ProductId type. An empty id list still results in one
            // SDK query.
            val productIds = ArrayList<ProductId>()
            for (productId in this@RuStoreBillingManager.productIds) {
                productIds.add(ProductId(productId))
            }

            // Runs from the SDK listener. The loaded flag is set there, while the list merge and
            // done() are posted to the task's thread controller, so skuDetails is changed on that
            // thread.
            fun onSkuDetailsReceived(products: List<Product>) {
                setSkuDetailsLoaded(true)
                setLegacySkuFlag()

                threadController.post {
                    for (product in products) {
                        val sku = RuStoreSkuDetails(product)
                        // Merges by sku. For example, with details for A and B loaded and a result
                        // of B and C, B's entry is replaced in place and C is appended, giving A,
                        // B, C.
                        val skuIndex = app.billing2.BillingService.indexOfSku(skuDetails, sku.sku)
                        if (skuIndex != -1) {
                            skuDetails[skuIndex] = sku
                        } else {
                            skuDetails.add(sku)
                        }
                    }
                    log("RequestSkuDetailsTask.onSuccess()")
                    done()
                }
            }

            // A failure becomes a RustoreError, and the task finishes with it on the controller
            // thread; skuDetails stays unchanged.
            fun onSkuDetailsError(throwable: Throwable) {
                log("RequestSkuDetailsTask.onFailure(), throwable=" + throwable)
                val rustoreError = toRustoreError(throwable)
                threadController.post { errorFinish(rustoreError) }
            }

            RuStorePayClient.instance.getProductInteractor().getProducts(productIds)
                .addOnSuccessListener { products -> onSkuDetailsReceived(products) }
                .addOnFailureListener { throwable -> onSkuDetailsError(throwable) }
        }

        override fun doFinish(e: TaskEvent) {
        }
    }

    /**
     * Purchase products by SKU ID.
     */
    private inner class PurchaseProductTask(
        private val productId: String
    ) : RsTask() {
        /**
         * A new random order id is made for each task. It is sent as the purchase's OrderId and
         * logged at start.
         */
        private val pendingOrderId = UUID.randomUUID().toString()

        override fun doStart() {
            log("PurchaseProductTask, purchaseProduct(), pendingOrderId=" + pendingOrderId)

            // Purchases whose ids count as dummy are not recorded, yet the loaded flag and the
            // event still fire for them. For any other purchase, the result must carry an orderId,
            // or checkNotNull throws inside the success listener.
            fun onPurchaseSuccess(result: ProductPurchaseResult) {
                setLegacySkuFlag()
                log("purchase().onSuccess(), result=$result")
                if (!BillingModel.isDummyPurchase(result.purchaseId.value)) {
                    val purchase2 = Purchase2()
                    purchase2.serviceId = "rustore_new"
                    purchase2.orderId = checkNotNull(result.orderId).value
                    purchase2.sku = result.productId.value
                    purchase2.purchaseId = result.purchaseId.value
                    // Matches the purchaseState value RequestPurchasesTask writes for restored
                    // purchases.
                    purchase2.purchaseState = -1
                    Analytics.logEvent("new_rustore_purchased", null)
                    // A second analytics event is logged when the build's store is the Play Store.
                    if (Platform.store == Store.PLAY_STORE) {
                        Analytics.logEvent("play_rustore_purchased", null)
                    }
                    // Appended directly in the listener, before done() is posted. The list is not
                    // cleared here, so earlier entries remain until the next restore replaces
                    // them.
                    purchases.add(purchase2)
                }
                setPurchasesLoaded(true)
                events.dispatch()

                threadController.post { done() }
            }

            fun onPurchaseError(throwable: Throwable) {
                // Both branches finish the task with an RsError whose code is "cancelled". The
                // second branch takes the cause's message when there is one and falls back to the
                // throwable's own.
                when (throwable) {
                    is RuStorePaymentException.ProductPurchaseCancelled -> {
                        log("Payment cancelled")
                        val cancelledError: RsError = RsError("cancelled", throwable.localizedMessage)
                        threadController.post { errorFinish(cancelledError) }
                        return
                    }

                    else -> {
                        log(
                            "RequestSkuDetailsTask.onFailure(), throwable=" +
                                    (throwable.cause?.localizedMessage ?: throwable.localizedMessage)
                        )
                        val error = RsError("cancelled", throwable.cause?.localizedMessage ?: throwable.localizedMessage)
                        threadController.post { errorFinish(error) }
                    }
                }
            }

            // Passes the product id, the generated order id and a payload naming the store; for
            // example, PLAY_STORE gives "{store=PLAY_STORE}". The null arguments leave the other
            // parameters unset.
            val purchaseProductParams =
                ProductPurchaseParams(
                    ProductId(productId),
                    null,
                    OrderId(pendingOrderId),
                    DeveloperPayload("{store=${Platform.store}}"),
                    null,
                    null
                )
            RuStorePayClient.instance.getPurchaseInteractor().purchase(
                purchaseProductParams,
                PreferredPurchaseType.ONE_STEP
            )
                .addOnSuccessListener { result -> onPurchaseSuccess(result) }
                .addOnFailureListener { throwable ->  onPurchaseError(throwable)}
        }
    }

    /**
     * Retrieves a list of purchases.
     */
    inner class RequestPurchasesTask : RsTask() {

        /**
         * Fetches every purchase from the SDK, starts confirmation for paid ones, and replaces
         * purchases with the filtered result.
         */
        override fun doStart() {

            // confirm purchase first if not yet confirmed
            // Then update list of confirmed purchases
            fun onPurchasesReceived(result: List<Purchase>) {
                val finalValidPurchases = ArrayList<Purchase> ()

                // Marked fetched as soon as the SDK answers, even if every purchase is then
                // filtered out.
                setPurchasesFetched(true)
                for (purchase in result) {
                    // A PAID purchase gets its own confirmation task. It is not listed now,
                    // because PAID falls into the else branch below; it shows up once the
                    // confirmation triggers a reload.
                    if (purchase.status == ProductPurchaseStatus.PAID) {
                        ConfirmPurchaseTask(purchase.purchaseId).start()
                    }

                    var shouldAddPurchase = true
                    // Keeps only confirmed product purchases and active or paused subscriptions.
                    // Among those, dummy ids are dropped. For example, CONFIRMED "premium" is
                    // kept, CONFIRMED "premium_test" is dropped, and a PAID entry is skipped.
                    when (purchase.status) {
                        ProductPurchaseStatus.CONFIRMED,
                        SubscriptionPurchaseStatus.ACTIVE,
                        SubscriptionPurchaseStatus.PAUSED -> {
                            if (BillingModel.isDummyPurchase(purchase.purchaseId.value)) {
                                continue
                            }
                            // The "test" substring check applies only to one-time products, not to
                            // subscriptions.
                            if ((purchase is ProductPurchase) && purchase.productId.value.contains("test")) {
                                continue
                            }
                        }
                        else -> {
                            shouldAddPurchase = false
                        }
                    }

                    if (!shouldAddPurchase) {
                        continue
                    }

                    finalValidPurchases.add(purchase)
                }

                // On the controller thread, the filtered list fully replaces purchases. Then the
                // loaded flag is set, the event is dispatched and the task finishes, in that
                // order.
                threadController.post {
                    purchases.clear()
                    for (purchase in finalValidPurchases) {
                        val purchase2 = Purchase2()
                        purchase2.serviceId = "rustore_new"
                        // Each kept purchase must carry an orderId, or checkNotNull throws.
                        purchase2.orderId = checkNotNull(purchase.orderId).value
                        // The sku comes from whichever purchase subtype applies; any other type
                        // gets an empty string.
                        purchase2.sku =
                            if (purchase is ProductPurchase) purchase.productId.value
                            else if (purchase is SubscriptionPurchase) purchase.productId.value
                            else ""
                        log(
                            "purchaseId=" + (purchase.purchaseId.value)
                        )
                        purchase2.purchaseId = purchase.purchaseId.value
                        purchase2.purchaseState = -1
                        // purchaseTime is copied only when present; otherwise Purchase2 keeps its
                        // default value.
                        purchase.purchaseTime?.let {
                            purchase2.purchaseTime = it.getTime()
                        }
                        purchases.add(purchase2)
                    }
                    setPurchasesLoaded(true)
                    events.dispatch()
                    done()
                }
                setLegacySkuFlag()
            }

            fun onPurchasesError(throwable: Throwable) {
                // On failure, purchases and the flags keep their previous values.
                threadController.post { errorFinish(toRustoreError(throwable)) }
            }

            RuStorePayClient.instance.getPurchaseInteractor().getPurchases()
                .addOnSuccessListener { result -> onPurchasesReceived(result) }
                .addOnFailureListener { throwable -> onPurchasesError(throwable) }
        }
    }

    /**
     * Confirms a paid purchase.
     */
    private inner class ConfirmPurchaseTask(private val purchaseId: PurchaseId) : RsTask() {
        /**
         * Confirms one PAID purchase, and on success starts a new purchase request so the list
         * picks up the now-confirmed entry. Each PAID purchase found in a reload starts its own
         * confirmation, so three paid purchases lead to three more reloads.
         */
        override fun doStart() {
            log("confirmTwoStepPurchase()")

            fun onConfirmSuccess(result: Unit) {
                log("confirmTwoStepPurchase() SUCCESS")
                threadController.post {
                    requestPurchases(false)
                    done()
                }
            }

            fun onConfirmError(throwable: Throwable) {
                threadController.post { errorFinish(toRustoreError(throwable)) }
            }

            RuStorePayClient.instance.getPurchaseInteractor().confirmTwoStepPurchase(purchaseId, null)
                .addOnSuccessListener { result -> onConfirmSuccess(result) }
                .addOnFailureListener { throwable -> onConfirmError(throwable) }
        }
    }

    fun setSkuDetailsLoaded(value: Boolean) {
        skuDetailsLoaded = value
    }

    fun setPurchasesFetched(value: Boolean) {
        purchasesFetched = value
    }

    fun setPurchasesLoaded(value: Boolean) {
        purchasesLoaded = value
    }

    private fun setLegacySkuFlag() {
        // Only writes a log line; it is called after each successful SDK response in the tasks
        // above.
        log("onApiSuccessResponse()")
    }

    private fun notifyRestoreResult(
        refreshOnSuccess: Boolean,
        activityHolder: BillingRequest?,
        callback: ((List<Purchase2>?, RsError?) -> Unit)?,
        forMessage: String,
        userAuthorizationStatus: UserAuthorizationStatus
    ) {
        // For an authorized user, the callback receives the purchases list itself together with
        // the task's error, which is null on success. When the request has no activity, the
        // unauthorized case returns with neither a dialog nor a callback.
        when (userAuthorizationStatus) {
            UserAuthorizationStatus.AUTHORIZED -> {
                requestPurchases(refreshOnSuccess) {
                    callback?.invoke(purchases, it.error)
                }
            }

            UserAuthorizationStatus.UNAUTHORIZED -> {
                val activity = activityHolder?.activity ?: return
                showAuthOrInstallDialog(activity, forMessage)
            }
        }
    }

    private fun showRestoreErrorDialog(
        activityHolder: BillingRequest?,
        manager: RuStoreBillingManager,
        forMessage: String,
        throwable: Throwable
    ) {
        // Without an activity nothing is shown. Otherwise the failure message is appended in
        // parentheses to forMessage.
        val activity = activityHolder?.activity ?: return
        manager.showAuthOrInstallDialog(activity, "$forMessage (${throwable.localizedMessage})")
    }

    private fun requestPurchases(refreshOnSuccess: Boolean, callback: ((RequestPurchasesTask) -> Unit)? = null) {
        log("RustoreBillingManager.requestPurchases()")

        // The optional callback runs from onFinishCallback whether the task succeeds or fails; the
        // caller reads task.error to tell which.
        val task = RequestPurchasesTask()

        fun notifyPurchasesReceived() {
            callback?.invoke(task)
        }

        // Set before start(), so the callback is in place by the time the task finishes.
        task.onFinishCallback = { notifyPurchasesReceived() }
        task.start()
    }

    /** The user's purchases have been asked for at least once. */
    override fun isInitialized(): Boolean = purchasesFetched

    /** The user's purchases have been loaded. */
    override fun isReady(): Boolean = purchasesLoaded

    /** RuStore needs no connection set up: calls back at once, with whether the purchases were loaded. */
    override fun onReady(callback: (Boolean) -> Unit) {
        callback(isReady())
    }

    override fun setProductIds(ids: List<String>) {
        // Copies the ids into a new list, so later changes to the caller's list do not affect
        // detail requests.
        productIds = ArrayList(ids)
    }

    override val skus: List<String>
        get() = if (::productIds.isInitialized) productIds else emptyList()

    /**
     * Linear search; returns null while the details for sku are not loaded.
     */
    override fun findPrice(sku: String): String? = skuDetails.find { it.sku == sku }?.price

    /** RuStore products carry no introductory offers. */
    override fun coupons(): List<CouponsListDto> = emptyList()

    override fun subscriptionUrl(productId: String): String? = null

    override fun setListener(listener: (task: Any?) -> Unit) {
        updateEvents.add(listener)
    }

    override fun setPurchases(purchases: ArrayList<Purchase2>) {
        // Replaces the contents rather than the list object, so anyone holding purchases sees the
        // new entries; then dispatches the update event.
        this.purchases.clear()
        this.purchases.addAll(purchases)
        updateEvents.dispatch()
    }
}
