/*
 * Runs the subscription picker screen. When the host is ready, it gets a SubscriptionViewModel,
 * subscribes to its action events and passes it the lifecycle calls: view created, start, stop and
 * view destroyed. onAction carries out each Action the model emits: a store purchase through
 * whichever billing manager YoModel.billingController holds, a purchases refresh, flag changes on
 * YoModel.billingModel followed by finish, or an alert dialog. The listener is added in initHost
 * and removed in onBeforeDestroy.
 */
package yo.activity.subscription

import android.app.AlertDialog
import android.os.Bundle
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.host.TaskHostActivity
import app.subscription.SubscriptionViewModel
import args.Arguments
import host.HostApp
import i18n.Localizer
import rs.core.RsError
import rustore.billing.GoogleBillingManager
import rustore.billing.RuStoreBillingManager
import state.DialogState
import store.BillingRequest
import yo.app.R
import yo.lib.mp.model.YoModel

/**
 * The subscription screen that store.RuStoreIntents opens: once the host is loaded it shows the
 * picker (SubscriptionPickerFragment) and carries out what its view model asks for: a purchase
 * through the attached billing service, the purchases' refresh, an unlock, a dialog, closing.
 */
class SubscriptionActivity : TaskHostActivity(HostApp.hostReadiness, R.id.main_content) {
    /**
     * Null until initHost runs; each lifecycle hook uses ?. so calls made before then are skipped.
     */
    private var viewModel: SubscriptionViewModel? = null

    /**
     * Kept in a field so the same instance can be removed from actionEvent; it assumes every event
     * value is a SubscriptionViewModel.Action.
     */
    private val actionListener: (Any?) -> Unit = { action -> onAction(action as SubscriptionViewModel.Action) }

    override fun onBeforeCreate(savedInstanceState: Bundle?) {
        val content = FrameLayout(this)
        content.id = R.id.main_content
        setContentView(content)
    }

    override fun initHost(state: Bundle?) {
        // The provider is scoped to this activity, so the same model is returned while the
        // activity's ViewModelStore lives.
        val model = ViewModelProvider(this)[SubscriptionViewModel::class.java]
        viewModel = model
        model.actionEvent.add(actionListener)
        model.onViewCreated(Arguments(intent.extras))
        // If the activity is already started when initHost runs, onStart found viewModel null, so
        // the start is replayed here.
        if (isStarted()) model.onStart()
    }

    override fun createFragment(state: Bundle?): Fragment = SubscriptionPickerFragment.newInstance(intent)

    override fun onStart() {
        super.onStart()
        viewModel?.onStart()
    }

    override fun onStop() {
        // The model stops before the base class, the reverse of onStart's order.
        viewModel?.onStop()
        super.onStop()
    }

    override fun onBeforeDestroy() {
        viewModel?.actionEvent?.remove(actionListener)
        viewModel?.onViewDestroyed()
    }

    /**
     * RequestPurchases passes a BillingRequest bound to this activity only when UI is allowed,
     * otherwise null. SubscriptionChanged closes the screen only if the licence is now unlimited.
     */
    private fun onAction(action: SubscriptionViewModel.Action) {
        val billingModel = YoModel.billingModel
        when (action) {
            is SubscriptionViewModel.Action.PurchaseFlow -> purchase(action.sku, action.skuType)
            is SubscriptionViewModel.Action.RequestPurchases ->
                YoModel.billingController.requestPurchases(if (action.isUiAllowed) BillingRequest(this) else null, true)
            is SubscriptionViewModel.Action.SubscriptionChanged -> if (YoModel.licenseManager.isUnlimited) finish()
            is SubscriptionViewModel.Action.CouponUnlocked -> {
                // The current coupon becomes the licence key coupon before the screen closes.
                billingModel.licenseKeyCoupon = billingModel.coupon
                finish()
            }
            is SubscriptionViewModel.Action.TemporaryUnlimited -> {
                // TemporaryUnlimited and BackToFree set and clear this same flag, and each then
                // closes the screen.
                billingModel.isTemporaryUnlocked = true
                finish()
            }
            is SubscriptionViewModel.Action.BackToFree -> {
                billingModel.isTemporaryUnlocked = false
                finish()
            }
            is SubscriptionViewModel.Action.Close -> finish()
            is SubscriptionViewModel.Action.RuStoreUnavailable ->
                showMessage(Localizer.get("Error"), Localizer.get("RuStore is not available"))
            is SubscriptionViewModel.Action.BuyLifetimeWhileSubscribedDialog -> showDialog(action.dialog)
            is SubscriptionViewModel.Action.ShowProductListError -> {
                // Any internal detail goes on its own line under the message, e.g. "Failed" and
                // "code 3" give "Failed\ncode 3". Retry asks the model to try again; Cancel only
                // closes the dialog.
                AlertDialog.Builder(this)
                    .setTitle(action.internalMessageTitle)
                    .setMessage(action.message + (action.internalMessage?.let { "\n$it" } ?: ""))
                    .setPositiveButton(action.retry) { _, _ -> viewModel?.retry() }
                    .setNegativeButton(Localizer.get("Cancel"), null)
                    .show()
            }
        }
    }

    /** Starts the store's purchase flow for sku on the attached billing service. */
    private fun purchase(sku: String, skuType: String) {
        // Only the RuStore branch reports errors through this handler; the Google callbacks are
        // empty.
        val onError: (RsError) -> Unit = { error -> showMessage(Localizer.get("Error"), error.userMessage) }
        // Any other service type matches no branch, and nothing is bought.
        when (val service = YoModel.billingController.service) {
            is GoogleBillingManager -> {
                // If the Google product list already holds details for this sku, the subscription
                // flow is launched with them; otherwise the purchase goes by sku and skuType.
                val details = service.getProductDetails().find { it.productId == sku }
                if (details != null) {
                    service.launchSubscription(this, details, 0, null) {}
                } else {
                    service.purchaseSku(this, REQUEST_PURCHASE, sku, null, skuType) {}
                }
            }
            is RuStoreBillingManager -> service.purchase(this, REQUEST_PURCHASE, sku, null, skuType, onError)
        }
    }

    private fun showMessage(title: String?, message: String?) {
        AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(Localizer.get("OK"), null).show()
    }

    private fun showDialog(state: DialogState) {
        val builder = AlertDialog.Builder(this).setTitle(state.title).setMessage(state.message)
        // Each button is added only when its text is set; a null click handler leaves a button
        // that just closes the dialog.
        state.positiveButtonText?.let { builder.setPositiveButton(it) { _, _ -> state.onPositiveButtonClick?.invoke() } }
        state.negativeButtonText?.let { builder.setNegativeButton(it) { _, _ -> state.onNegativeButtonClick?.invoke() } }
        builder.show()
    }

    companion object {
        /**
         * The request code passed to both billing managers' purchase calls.
         */
        private const val REQUEST_PURCHASE = 10001
    }
}
