/*
 * Wraps the Play billing client behind BillingService: it keeps one connection, loads product or
 * SKU details, launches purchase and subscription flows, and loads, verifies and stores the user's
 * purchases. Anything that needs a connection goes through startSetup or runWhenReady. startSetup
 * queues callbacks in pendingCallbacks and starts only one connection at a time, and setupListener
 * drains that queue when setup finishes. Most query results are posted to
 * ThreadClock.threadController before they touch the stored lists. Purchase lists pass through
 * verifyNativePurchases, which checks signatures and acknowledges purchases, and then through
 * replacePurchases, which swaps the stored list and fires events. setProductIds must run before
 * skuDetailsTask.
 */
package rustore.billing

import android.app.Activity
import android.content.Intent
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.SkuDetailsParams
import logging.Log as CrashLog
import java.io.IOException
import i18n.Localizer
import app.thread.Clock as ThreadClock
import time.Clock
import rs.core.RsError
import rs.core.event.EventSignal
import rs.core.log
import rs.core.task.RsTask
import store.BillingRequest
import app.billing2.BillingService
import app.billing2.CouponsListDto
import app.billing2.ProductDetailsInfo
import app.billing2.Purchase2
import app.billing2.SkuDetails
import app.system.SystemContext
import yo.lib.mp.model.YoModel

/**
 * Registers itself as the client's purchases listener, so a finished purchase flow reports its
 * result in onPurchasesUpdated rather than at the launch call.
 */
class GoogleBillingManager: PurchasesUpdatedListener, BillingService {
    /**
     * Dispatched by replacePurchases after every change of the stored purchases; setListener adds
     * listeners here.
     */
    override val events = EventSignal()
    /**
     * Callbacks waiting for the connection in progress; the list is swapped out, not cleared, when
     * setup finishes.
     */
    private var pendingCallbacks = ArrayList<SetupCallback>()
    /**
     * True between startConnection and onBillingSetupFinished, so a second startSetup in that
     * window only queues its callback.
     */
    private var connecting = false
    /**
     * Verified purchased items from the last query or purchase update; replacePurchases replaces
     * the whole list.
     */
    override val purchases = mutableListOf<Purchase2>()
    /**
     * Filled by mergeSkuDetails; launchSkuPurchase looks SKUs up here and throws when one is
     * missing.
     */
    private val skuDetails = mutableListOf<SkuDetails>()
    /**
     * Filled by mergeProductDetails, with one entry per product id.
     */
    private val productDetails = mutableListOf<ProductDetailsInfo>()
    /**
     * Must be set before skuDetailsTask is called.
     */
    private lateinit var productIds: ArrayList<String>

    /**
     * Set by replacePurchases, so isReady turns true once the first purchase list is stored, even
     * an empty or null one.
     */
    private var inventoryLoaded = false

    init {
        Log.d(TAG, "Creating Billing client.")
    }

    /**
     * Built at construction with this object as listener; pending purchases are enabled, and
     * verifyNativePurchases leaves out purchases that are not in the PURCHASED state.
     */
    private val billingClient: BillingClient =
        BillingClient.newBuilder(SystemContext.requireInstance().appContext)
            .enablePendingPurchases()
            .setListener(this)
            .build()

    /**
     * Receives the setup result; startSetup calls it once per request, either at once or when the
     * connection finishes.
     */
    interface SetupCallback {
        fun onResult(result: BillingResult)
    }

    private val setupListener: BillingClientStateListener =
        object : BillingClientStateListener {
            // Clears connecting first, so a callback that calls startSetup again can start a new
            // connection if one is needed.
            override fun onBillingSetupFinished(result: BillingResult) {
                var responseCode = result.responseCode
                var debugMessage = result.debugMessage
                connecting = false
                log("Play billing connection finished. Response code: $responseCode, debugMessage: $debugMessage")
                // Records the code for isInitialized and isAvailable; any value other than -1
                // counts as initialized, even a failure.
                setupResponseCode = responseCode
                // The list is replaced rather than cleared, before the callbacks run: callers
                // arriving from a callback (a client that answers at once) start a fresh queue.
                val callbacks = pendingCallbacks
                pendingCallbacks = ArrayList<SetupCallback>()
                var size = callbacks.size
                // Every queued callback gets the result, OK or not, and each one decides what to
                // do on failure.
                for(i in 0 until size) {
                    callbacks[i].onResult(result)
                }
            }

            // A disconnect only makes isReady false; the next startSetup or runWhenReady sees that
            // and connects again.
            override fun onBillingServiceDisconnected() {}
        }

    /**
     * Runs the work at once when connected; otherwise it waits behind setup, runs only on an OK
     * result, and is dropped on any other result.
     */
    private fun runWhenReady(runnable: Runnable) {
        if (billingClient.isReady) {
            runnable.run()
            return
        }
        startSetup(RunWhenReadyCallback(runnable))
    }

    private class RunWhenReadyCallback(private val runnable: Runnable) : SetupCallback {
        override fun onResult(result: BillingResult) {
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                runnable.run()
            }
        }
    }

    /**
     * Stays -1 until the first setup finishes and then holds the latest setup response code.
     */
    private var setupResponseCode = -1

    /**
     * Answers at once with a built OK result when already connected. Otherwise it queues the
     * callback and starts a connection unless one is in progress. For example, two calls while
     * disconnected queue two callbacks but call startConnection once, and both get the same
     * result.
     */
    private fun startSetup(callback: SetupCallback) {
        Log.d(TAG, "Starting setup.")

        if (billingClient.isReady) {
            val result =  BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.OK)
                .build()
            callback.onResult(result)
            return
        }

        pendingCallbacks.add(callback)
        if (connecting) return
        connecting = true
        billingClient.startConnection(setupListener)
    }

    /**
     * Asks the client whether subscriptions are supported; a non-OK code is logged and read as
     * false.
     */
    fun areSubscriptionsSupported(): Boolean {
        val result = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
        val responseCode = result.responseCode
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "areSubscriptionsSupported() got an error response: $responseCode")
        }
        return responseCode == BillingClient.BillingResponseCode.OK
    }

    /**
     * Product-details support decides between the newer product-details calls and the older SKU
     * calls, both in ProductQueryTask and in queryPurchases; a -1 code fails the check with
     * IllegalStateException.
     */
    fun isInAppBillingSupported(): Boolean {
        val result = billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS)
        val responseCode = result.responseCode
        check(responseCode != -1) { "Check failed." }
        return responseCode == BillingClient.BillingResponseCode.OK
    }

    private var restoring = false

    fun isRestoring(): Boolean {
        return restoring
    }

    /**
     * Only logs the data; the purchase outcome arrives through onPurchasesUpdated.
     */
    fun handlePurchaseFlowResult(data: Intent?) {
        log("callbackPurchaseFlow(), data=" + data)
    }

    fun handleActivityIntent(intent: Intent) {
    }


    /**
     * Ignores force and builds a fresh task for subscription products each time; reading
     * productIds before setProductIds throws the lateinit error.
     */
    override fun skuDetailsTask(force: Boolean): RsTask {
        return ProductQueryTask(this, BillingClient.ProductType.SUBS, productIds)
    }

    /**
     * Returns the stored list itself, so later merges show through to earlier callers.
     */
    override val skuDetailsList: List<SkuDetails>
        get() {
        return skuDetails
    }

    fun getProductDetails(): MutableList<ProductDetailsInfo> {
        return productDetails
    }

    /**
     * Always reports false to the callback.
     */
    fun reportUnsupported(callback: Function1<Boolean, Unit>) {
        callback.invoke(false)
    }

    /**
     * Connects first; a failed setup gives the callback an empty list with the error, and a
     * successful one hands off to queryPurchases.
     */
    override fun fetchPurchases(
        request: BillingRequest?,
        checkInventory: Boolean,
        b: Function2<List<Purchase2>?, RsError?, Unit>?
    ) {
        startSetup(object: SetupCallback {
            override fun onResult(result: BillingResult) {
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    queryPurchases(b)
                } else {
                    b?.invoke(emptyList(), errorFromResult(result))
                }
            }
        })
    }

    /**
     * The launch runs through runWhenReady, so it waits for a connection and does nothing if setup
     * fails.
     */
    fun purchaseSku(
        activity: Activity,
        requestCode: Int,
        skuId: String,
        oldSkuId: String?,
        billingType: String,
        errorCallback: Function1<Boolean, Unit>
    ) {
        runWhenReady { launchSkuPurchase(skuId, oldSkuId, activity) }
    }

    /**
     * Needs the SKU in skuDetails, which the SKU-details query fills. An unknown id writes the id
     * and the list to the crash log and throws. The cast relies on mergeSkuDetails storing
     * GoogleSkuDetails entries.
     */
    private fun launchSkuPurchase(
        skuId: String,
        oldSkuId: String?,
        activity: Activity
    ) {
        Log.d(TAG, "Launching in-app purchase flow. Replace old SKU? ")
        val index = BillingService.indexOfSku(skuDetails, skuId)
        if (index == -1) {
            CrashLog.putString("skuId", skuId)
            CrashLog.putString("mySkuDetailsList", skuDetails.toString())
            throw IllegalStateException("skuId not found in mySkuDetailsList")
        }
        val nativeSkuDetails = (skuDetails[index] as GoogleSkuDetails).details()
        val paramsBuilder = BillingFlowParams.newBuilder()
            .setSkuDetails(nativeSkuDetails)
        // oldSkuId is passed as the old purchase token, so a non-null value turns the flow into a
        // subscription change charged at a prorated price.
        if (oldSkuId != null) {
            val updateParams = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                .setOldPurchaseToken(oldSkuId)
                .setSubscriptionReplacementMode(BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.CHARGE_PRORATED_PRICE)
                .build()
            paramsBuilder.setSubscriptionUpdateParams(updateParams)
        }
        val flowParams = paramsBuilder.build()
        val responseCode = billingClient.launchBillingFlow(activity, flowParams).responseCode
        // A failed launch is only reported to the crash log, with a cause note for an item that is
        // already owned; nothing is returned to the caller.
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            CrashLog.putInt("responseCode", responseCode)
            if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                CrashLog.putString("cause", "item already owned")
            }
            CrashLog.error(IllegalStateException("launchBillingFlow failed"))
        }
    }

    fun isInventoryLoaded(): Boolean {
        return inventoryLoaded
    }

    /**
     * Takes the offer at offerIndex from the product's subscription offers. An index past the end
     * throws IndexOutOfBoundsException, and checkNotNull throws when there are no offers. The cast
     * expects a GoogleProductDetails, as mergeProductDetails makes.
     */
    fun launchSubscription(
        activity: Activity,
        productDetails: ProductDetailsInfo,
        offerIndex: Int,
        oldSkuId: String?,
        errorCallback: Function1<Boolean, Unit>
    ) {
        val nativeDetails = (productDetails as GoogleProductDetails).details()
        val offerToken = nativeDetails.subscriptionOfferDetails?.get(offerIndex)?.offerToken
        checkNotNull(offerToken)
        val productDetailsParamsList = listOf(
            BillingFlowParams.ProductDetailsParams.newBuilder()
                // the details come from queryProductDetailsAsync()
                .setProductDetails(nativeDetails)
                // the offer token comes from ProductDetails.subscriptionOfferDetails
                .setOfferToken(offerToken)
                .build()
        )

        val paramsBuilder = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParamsList)
        if (oldSkuId != null) {
            val updateParams = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                .setOldPurchaseToken(oldSkuId)
                .setSubscriptionReplacementMode(BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.CHARGE_PRORATED_PRICE)
                .build()
            paramsBuilder.setSubscriptionUpdateParams(updateParams)
        }
        // The params are built at once, before any connection check; only the launch itself waits
        // in runWhenReady.
        var flowParams = paramsBuilder.build()

        // Launch the billing flow
        runWhenReady { launchBillingFlow2(activity, flowParams) }
    }

    /**
     * Reports failure like launchSkuPurchase: a non-OK code goes to the crash log, with a cause
     * note for an already owned item.
     */
    private fun launchBillingFlow2(activity: Activity, flowParams: BillingFlowParams) {
        val responseCode =
            billingClient.launchBillingFlow(activity, flowParams).responseCode
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            CrashLog.putInt("responseCode", responseCode)
            if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                CrashLog.putString("cause", "item already owned")
            }
            CrashLog.error(IllegalStateException("launchBillingFlow failed"))
        }
    }

    /**
     * Builds the store's subscription management page address for the given SKU and this app's
     * package name.
     */
    override fun subscriptionUrl(skuId: String): String {
        return ("https://play.google.com/store/account/subscriptions?sku=" + skuId
                + "&package=" + SystemContext.requireInstance().appContext.packageName)
    }

    /**
     * The same id is written as serviceId on each Purchase2 that verifyNativePurchases builds.
     */
    override val id: String
        get() {
        return "play"
    }

    /**
     * On OK, the verified purchases of this update replace every stored purchase. A cancel or any
     * other code leaves the stored list as it was and is only logged.
     */
    override fun onPurchasesUpdated(result: BillingResult, nativePurchases: List<Purchase>?) {
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            replacePurchases(verifyNativePurchases(nativePurchases))
        } else if (result.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping")
        } else {
            Log.w(TAG, "onPurchasesUpdated() got unknown resultCode: " + result.responseCode)
        }
    }

    /**
     * Taken at construction, so the logged and reported elapsed times count from manager creation,
     * not from the start of each query.
     */
    val startTime = Clock.now()

    /**
     * With product-details support, only subscription purchases are queried. Otherwise in-app
     * purchases are queried first, then subscriptions if supported, and both lists are verified
     * and stored together.
     */
    private fun queryPurchases(callback: Function2<List<Purchase2>?, RsError?, Unit>?) {
        if (isInAppBillingSupported()) {
            querySubscriptionPurchases(callback)
            return
        }

        billingClient.queryPurchasesAsync(BillingClient.ProductType.INAPP, object: PurchasesResponseListener {
            override fun onQueryPurchasesResponse(productsBillingResult: BillingResult, productsPurchases: List<Purchase>) {
                // In-app results are copied in by a post to ThreadClock.threadController, and the
                // later steps that read this list are posted there too.
                val backgroundThreadInventory = mutableListOf<Purchase>()
                Log.i(TAG, "Querying purchases elapsed time: " + (Clock.now() - startTime) + "ms")
                ThreadClock.threadController.post {
                    backgroundThreadInventory.addAll(productsPurchases)
                }
                // A failed in-app query ends here, with a null list and the error passed to the
                // callback.
                if (productsBillingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    callback?.invoke(null, errorFromResult(productsBillingResult))
                    return
                }
                // Without subscription support, only the in-app purchases are stored, through
                // onInventoryQueried, which takes no callback.
                if (!areSubscriptionsSupported()) {
                    ThreadClock.threadController.post { onInventoryQueried(backgroundThreadInventory) }
                } else {
                    billingClient.queryPurchasesAsync(
                        BillingClient.ProductType.SUBS,
                        object : PurchasesResponseListener {
                            override fun onQueryPurchasesResponse(
                                subBillingResult: BillingResult,
                                subPurchases: List<Purchase>
                            ) {
                                onSubPurchasesQueried(
                                    callback,
                                    productsBillingResult,
                                    backgroundThreadInventory,
                                    subBillingResult,
                                    subPurchases
                                )
                            }
                        })
                }
            }
        })
    }

    /**
     * Used when product details are supported; it queries subscription purchases only.
     */
    private fun querySubscriptionPurchases(callback: Function2<List<Purchase2>?, RsError?, Unit>?) {
        billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
            object: PurchasesResponseListener {
            override fun onQueryPurchasesResponse(billingResult: BillingResult, nativePurchases: MutableList<Purchase>) {
                Log.i(TAG, "Querying subscriptions result code: " + billingResult.responseCode)
                // On success the list is verified and stored on the thread controller, and the
                // callback is called there as well.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    ThreadClock.threadController.post { processSubscriptions(nativePurchases, callback) }
                    return
                } else if (billingResult.responseCode != BillingClient.BillingResponseCode.SERVICE_DISCONNECTED){
                    Log.e(TAG, "Got an error response trying to query subscription purchases")
                    CrashLog.putInt("responseCode", billingResult.responseCode)
                    CrashLog.putString(
                        "Purchases and subscriptions elapsed time",
                        (Clock.now() - startTime).toString() + "ms"
                    )
                    CrashLog.error(RuntimeException("Got an error response trying to query subscription purchases"))
                }
                callback?.invoke(null, errorFromResult(billingResult))
            }
        })
    }

    /**
     * The callback receives the verified list before the stored purchases are replaced and
     * events fires.
     */
    private fun processSubscriptions(
        nativeSubscriptions: MutableList<Purchase>?,
        callback: Function2<List<Purchase2>?, RsError?, Unit>?
    ) {
        // A null list from the client gives the callback a null list with no error and leaves the
        // stored list empty.
        val verified = verifyNativePurchases(nativeSubscriptions)
        callback?.invoke(verified, null)
        replacePurchases(verified)
    }

    /**
     * Keeps only purchases whose signature checks out and whose state is PURCHASED, and returns
     * null only for null input. For example, three purchases, one badly signed and one pending,
     * give a list of one.
     */
    private fun verifyNativePurchases(nativePurchases: List<Purchase>?): MutableList<Purchase2>? {
        if (nativePurchases == null) return null
        val playPurchases = mutableListOf<Purchase2>()
        for (nativePurchase in nativePurchases) {
            // A bad signature is logged and sent to the crash log; that purchase is skipped and
            // the loop goes on.
            if (!isSignatureValid(nativePurchase.originalJson, nativePurchase.signature)) {
                Log.i(TAG, "Got a nativePurchase: $nativePurchase; but signature is bad. Skipped.")
                CrashLog.putString("sku", nativePurchase.skus[0])
                CrashLog.putString("orderId", nativePurchase.orderId)
                CrashLog.error(SecurityException("Signature is bad"))
                continue
            }
            Log.d(TAG, "Got a verified purchase: $nativePurchase")
            if (nativePurchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                // Unacknowledged purchases are acknowledged in the background; the purchase joins
                // the list without waiting for that result.
                if (!nativePurchase.isAcknowledged) {
                    val acknowledgeParams =
                        AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(nativePurchase.purchaseToken)
                            .build()
                    billingClient.acknowledgePurchase(acknowledgeParams) { onAcknowledged(it) }
                }
                val purchase = Purchase2(nativePurchase.originalJson, nativePurchase.signature)
                purchase.serviceId = "play"
                // The first product id stands for the whole purchase.
                purchase.sku = nativePurchase.products.first()
                playPurchases.add(purchase)
            }
        }
        return playPurchases
    }

    private fun onAcknowledged(billingResult: BillingResult) {
    }

    /**
     * On OK, the merge with the in-app purchases is posted to the thread controller. A dropped
     * connection skips the crash report, and every non-OK result ends with a null list and an
     * error passed to the callback.
     */
    private fun onSubPurchasesQueried(
        callback: Function2<List<Purchase2>?, RsError?, Unit>?,
        billingResult: BillingResult,
        backgroundThreadInventory: MutableList<Purchase>,
        result: BillingResult,
        subPurchases: List<Purchase>
    ) {
        Log.i(TAG, "Querying subscriptions result code: " + result.responseCode)
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            ThreadClock.threadController.post {
                mergeSubscriptions(backgroundThreadInventory, subPurchases, callback)
            }
            return
        } else if (result.responseCode != BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
            Log.e(TAG, "Got an error response trying to query subscription purchases")
            CrashLog.putInt("responseCode", result.responseCode)
            CrashLog.putString(
                "Purchases and subscriptions elapsed time",
                (Clock.now() - startTime).toString() + "ms"
            )
            CrashLog.error(RuntimeException("Got an error response trying to query subscription purchases"))
        }
        callback?.invoke(null, errorFromResult(billingResult))
    }

    /**
     * Appends the subscriptions to the in-app purchases, so both are verified as one list; the
     * callback sees that list before it is stored.
     */
    private fun mergeSubscriptions(
        backgroundThreadInventory: MutableList<Purchase>,
        subPurchases: List<Purchase>,
        callback: Function2<List<Purchase2>?, RsError?, Unit>?
    ) {
        backgroundThreadInventory.addAll(subPurchases)
        val playPurchases = verifyNativePurchases(backgroundThreadInventory)
        callback?.invoke(playPurchases, null)
        replacePurchases(playPurchases)
    }

    /**
     * Verifies and stores the in-app purchases only; no callback is told.
     */
    private fun onInventoryQueried(backgroundThreadInventory: MutableList<Purchase>) {
        Log.d(TAG, "Query inventory was successful.")
        val playPurchases = verifyNativePurchases(backgroundThreadInventory)
        replacePurchases(playPurchases)
    }

    fun setInventoryLoaded(loaded: Boolean) {
        inventoryLoaded = loaded
    }

    /**
     * Marks the inventory loaded even for null input, clears the stored list, then adds what there
     * is before firing events, so listeners see the whole new list.
     */
    private fun replacePurchases(playPurchases: MutableList<Purchase2>?) {
        setInventoryLoaded(true)
        purchases.clear()
        if (playPurchases != null) purchases.addAll(playPurchases)
        events.dispatch()
    }

    /**
     * Loads details for productsList as an RsTask. doStart connects, then the listener picks
     * product-details or SKU queries by client support. Results are posted to the thread
     * controller, merged into the manager and the task is finished there.
     */
    private class ProductQueryTask(private var manager: GoogleBillingManager, private val itemType: String, private val productsList: List<String>) : RsTask() {
        private val listener: SetupCallback = object : SetupCallback {
            override fun onResult(billingResult: BillingResult) {
                // A cancelled task ignores the setup result; a failed setup ends the task with an
                // error unless the task has already finished.
                if (isCancelled) return
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    if (manager.isInAppBillingSupported() ) {
                        queryProductDetails()
                    } else {
                        querySkuDetails()
                    }
                } else if (!isFinished) {
                    errorFinish(errorFromResult(billingResult))
                }
            }
        }

        override fun doStart() {
            manager.startSetup(listener)
        }

        private fun queryProductDetails() {
            // One product entry per id, each with the task's item type.
            val productIds = mutableListOf<QueryProductDetailsParams.Product>()
            for (id in productsList) {
                val product =
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(id)
                        .setProductType(itemType)
                        .build()
                productIds.add(product)
            }

            val queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                    .setProductList(productIds)
                    .build()

            manager.billingClient.queryProductDetailsAsync(
                queryProductDetailsParams
            ) { billingResult, productDetailsList ->
                onProductDetailsResult(billingResult, productDetailsList)
            }

        }

        private fun onProductDetailsResult(
            billingResult: BillingResult,
            productDetailsList: MutableList<ProductDetails>?
        ) {
            ThreadClock.threadController.post {
                processProductDetails(billingResult, productDetailsList)
            }
        }


        /**
         * Cancellation is checked again on the thread controller, since it can happen while the
         * query runs. A non-OK code ends the task with a translated generic error that carries the
         * code.
         */
        private fun processProductDetails(result: BillingResult, details: MutableList<ProductDetails>?) {
            val responseCode = result.responseCode
            if (isCancelled) return
            if (responseCode != BillingClient.BillingResponseCode.OK) {
                val error = RsError("error", Localizer.translate("error"), "responseCode=" + responseCode)
                errorFinish(error)
                return
            }
            // Merges before done, so whoever waits on the task sees the updated details.
            manager.mergeProductDetails(details)
            if (!isFinished) {
                done()
            }
        }


        /**
         * The older SKU query is only built for the subscription type; any other item type fails
         * the check.
         */
        private fun querySkuDetails() {
            val builder = SkuDetailsParams.newBuilder()
            check(itemType == BillingClient.SkuType.SUBS) {"Check failed."}
            builder.setSkusList(productsList).setType(BillingClient.SkuType.SUBS)
            manager.billingClient.querySkuDetailsAsync(
                builder.build()
            ) { billingResult, skuDetailsList ->
                onSkuDetailsResult(billingResult, skuDetailsList)
            }
        }

        private fun onSkuDetailsResult(
            billingResult: BillingResult,
            skuDetailsList: List<com.android.billingclient.api.SkuDetails>?
        ) {
            ThreadClock.threadController.post {
                processSkuDetails(billingResult, skuDetailsList)
            }
        }

        private fun processSkuDetails(result: BillingResult, skuDetailsList: List<com.android.billingclient.api.SkuDetails>?) {
            val responseCode = result.responseCode
            if (isCancelled) return
            if (responseCode != BillingClient.BillingResponseCode.OK) {
                val error = RsError("error", Localizer.translate("error"), "responseCode=" + responseCode)
                errorFinish(error)
                return
            }
            // Merged before done, as on the product-details path.
            manager.mergeSkuDetails(skuDetailsList)
            done()
        }
    }

    /**
     * Adds the given product details, replacing entries with the same product id,
     * and stores the currency of the first subscription offer's first pricing phase.
     */
    private fun mergeProductDetails(productDetailsList: List<ProductDetails>?) {
        productDetailsList?.let { list ->
            for (details in list) {
                val info = GoogleProductDetails(details)
                var skuId = info.productId
                // Finds the index of an entry with the same product id, so a repeated query
                // replaces it in place and keeps the list order.
                var existing = productDetails.withIndex().firstOrNull { it.value.productId == skuId }
                log("productDetails...\n" + details)

                // Each product with a non-empty offer list overwrites the license manager's
                // currency, so the last such product in the list wins; the first offer must have
                // at least one pricing phase.
                details.subscriptionOfferDetails?.let {
                    if (it.isNotEmpty()) {
                        val currencyCode = it[0].pricingPhases.pricingPhaseList[0].priceCurrencyCode
                        log("currencyCode=" + currencyCode)
                        YoModel.licenseManager.playCurrency.value = currencyCode
                    }
                }

                if (existing != null) {
                    val index = existing.index
                    productDetails[index] = info
                } else {
                    productDetails.add(info)
                }

            }
        }
    }

    /**
     * Adds the given SKU details, replacing entries with the same SKU id.
     */
    private fun mergeSkuDetails(skuDetailsList: List<com.android.billingclient.api.SkuDetails>?) {
        if (skuDetailsList != null) {
            for (nativeDetails in skuDetailsList) {
                val details: SkuDetails = GoogleSkuDetails(nativeDetails)
                val skuId = details.sku
                // indexOfSku gives -1 when the SKU is absent, which the check below relies on.
                val index = BillingService.indexOfSku(skuDetails, skuId)
                if (index != -1) {
                    skuDetails[index] = details
                    continue
                }
                skuDetails.add(details)
            }
        }
    }

    /**
     * Verifies that the purchaseJsonString was signed correctly for this signature.
     * @param purchaseJsonString the json string to verify.
     * @param signature the signature to verify.
     * @return true if the signature corresponds to signed data
     */
    private fun isSignatureValid(purchaseJsonString: String, signature: String): Boolean {
        // Sanity check that the placeholder key has been replaced.
        if (BASE_64_ENCODED_PUBLIC_KEY.contains("CONSTRUCT_YOUR")) throw RuntimeException(
            "Please update your app's public key at: "
                    + "BASE_64_ENCODED_PUBLIC_KEY"
        )
        // An IOException from the verifier counts as an invalid signature, so
        // verifyNativePurchases skips that purchase.
        try {
            return SignatureVerifier.verify(
                BASE_64_ENCODED_PUBLIC_KEY, purchaseJsonString,
                signature
            )
        } catch (e: IOException) {
            Log.e(TAG, "Got an exception trying to validate a purchase: $e")
            return false
        }
    }

    /** Set up once: the first connection to Play billing has finished. */
    override fun isInitialized(): Boolean = setupResponseCode != -1

    /** The user's purchases have been loaded. */
    override fun isReady(): Boolean = inventoryLoaded

    /** Play billing answered the last setup with OK. */
    override fun isAvailable(): Boolean = setupResponseCode == BillingClient.BillingResponseCode.OK

    /** Calls back when the connection to Play billing is set up, with whether the purchases were already loaded. */
    override fun onReady(callback: (Boolean) -> Unit) {
        // The ready state is read before setup. The callback runs whether setup succeeds or fails,
        // so callers must check isAvailable themselves.
        val wasReady = isReady()
        startSetup(object : SetupCallback {
            override fun onResult(result: BillingResult) {
                callback(wasReady)
            }
        })
    }

    /**
     * Copies the ids, so later changes to the caller's list do not reach the task; skuDetailsTask
     * needs this call first.
     */
    override fun setProductIds(ids: List<String>) {
        productIds = ArrayList(ids)
    }

    /**
     * Empty until setProductIds runs, so reading it never hits the lateinit error.
     */
    override val skus: List<String>
        get() = if (::productIds.isInitialized) productIds else emptyList()

    /**
     * Price of the first entry with this SKU, or null when no details for it are loaded.
     */
    override fun findPrice(sku: String): String? = skuDetails.find { it.sku == sku }?.price

    /**
     * Only the stored entries that also implement CouponsListDto are returned.
     */
    override fun coupons(): List<CouponsListDto> = productDetails.filterIsInstance<CouponsListDto>()

    /**
     * Listeners are called on each replacePurchases.
     */
    override fun setListener(listener: (task: Any?) -> Unit) {
        events.add(listener)
    }

    /**
     * Goes through replacePurchases, so it also marks the inventory loaded and fires events.
     */
    override fun setPurchases(purchases: ArrayList<Purchase2>) {
        replacePurchases(purchases)
    }

    /** The subscriptions' product details with their offers' pricing phases. */
    override val products: List<billing.ServiceProduct>
        get() = productDetails.map { details ->
            billing.ServiceProduct(details.productId, details.offers?.map { offer ->
                billing.OfferDetail(billing.OfferDetail.Pricing(offer.pricingPhases.pricingPhaseList.map {
                    // Each pricing phase becomes a PriceDetail with its formatted price, amount in
                    // micros and currency code; a product with no offers gets a null offer list.
                    billing.PriceDetail(it.formattedPrice, it.priceAmountMicros, it.priceCurrencyCode)
                }))
            })
        }

    companion object {
        private const val TAG = "GoogleBillingManager"

        private const val BASE_64_ENCODED_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAlbSvg9dJUHkG+BgUDfDyMcJYVkiMG/nJnbN0anqB7gu9sOIPlklBZ1/jldtKTnLbOwpAdiiT9cjyV7qyKVKox+sW5w1stWKv1tdUfEQvViix4oZs4PiJELZSigu7P3BGPcPcHOt5b2cg5nTdUmbkAr+rLoqaEBfF5PlzRm9+LnGFPn5iF/6xTuzZ6QUsXEjKvNPmuxUPi4fX8C6epr/Tzny+mrrwCIVBXVVLIsd1GqcK3826mq+OwXp8KydOjt94wtjdnTNhATgsaf94cwXKYc5oE0GsfnNVpyFA/b35irDUdpxpt7mofFAnPQJHaxJUSVQm1bcCIzhUH3uv3MsYhQIDAQAB"

        /**
         * Builds the error that callbacks and tasks receive: a translated title plus the response
         * code and the client's debug message, so code 3 with message "m" gives "3 (m)".
         */
        private fun errorFromResult(billingResult: BillingResult): RsError {
            return RsError(
                "error",
                Localizer.translate("Error"),
                "" + billingResult.responseCode + " (" + billingResult.debugMessage + ")"
            )
        }
    }

}
