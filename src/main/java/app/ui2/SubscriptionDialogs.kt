/*
 * Shows dialogs for the main fragment driven by the billing model's subscription state: a
 * cancelled-subscription prompt, a thanks dialog and a store billing upgrade notice.
 * subscribeToChanges registers a listener and handles any pending change at once. It falls through
 * to the upgrade check only when nothing was pending. unsubscribeFromChanges removes the same
 * listener. The cancelled and thanks dialogs are bracketed by the fragment's before-open and
 * after-closed hooks. Only the upgrade dialog is kept in a field, so a later subscription change
 * can cancel it.
 */
package app.ui2

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import analytics.Analytics
import logging.Log
import i18n.Localizer
import icons.Icons
import rs.core.p
import store.BillingRequest
import store.RuStoreIntents
import app.subscription.StoreLauncher
import time.Clock
import yo.core.options.AppPrefs
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.billing.BillingModel
import yo.lib.mp.model.billing.RuStoreSdkUpgradeInfo
import yo.lib.mp.model.mp.R

/**
 * Dialogs related to subscription state
 */
class SubscriptionDialogs(private val fragment: MainFragment) {

    private fun getActivity(): Activity {
        return fragment.requireActivity()
    }

    private var dialog: AlertDialog? = null

    /**
     * Held as a single instance so the same reference can be both added to and removed from the
     * change event.
     */
    private val subscriptionListener: (Any?) -> Unit = { onSubscriptionChanged() }

    /**
     * Cancels any open upgrade dialog first, then skips pending-change handling while the fragment
     * reports itself restricted.
     */
    private fun onSubscriptionChanged() {
        dialog?.cancel()
        if (fragment.isRestricted()) return
        handlePendingSubscription()
    }

    /**
     * Returns true only when a pending change was found. A change with no purchase, no temporary
     * unlimited access and no license coupon counts as a cancellation; anything else counts as a
     * new subscription. applyPendingSubscriptionChange is called after either dialog is opened.
     */
    private fun handlePendingSubscription(): Boolean {
        val model = YoModel.billingModel
        if (!model.isSubscriptionChangePending) return false

        if (model.purchase == null && !model.isTemporaryUnlimitedUser && model.licenseKeyCoupon == null) {
            openSubscriptionCancelledDialog()
        } else {
            Log.error(Exception("Thanks for subscribing"))
            openSubscriptionThanksDialog2()
        }
        model.applyPendingSubscriptionChange()
        return true
    }

    private fun openSubscriptionCancelledDialog() {
        p("openSubscriptionCancelledResponseDialog(), before native-window open")
        fragment.onBeforeNativeWindowOpen()
        val builder = AlertDialog.Builder(getActivity())
        builder.setMessage(
            Localizer.translate("Your subscription is over.") + " " +
                    Localizer.translate("Would you like to subscribe again?")
        )
        builder.setTitle("YoWindow")
        builder.setIcon(Icons.dialogIcon)
        builder.setPositiveButton(
            Localizer.translate("Yes"),
            ::onSubscribeAgainClicked
        )
        builder.setNegativeButton(
            Localizer.translate("No"),
            ::ignoreDialogClick
        )
        builder.setOnDismissListener { dialog: DialogInterface -> onCancelledDialogDismissed(dialog) }
        val dialog = builder.create()
        dialog.show()
    }

    private fun onCancelledDialogDismissed(dialog: DialogInterface) {
        fragment.onAfterNativePopupClosed()
    }

    /**
     * Yes leads to the subscription screen through openSubscription(0).
     */
    private fun onSubscribeAgainClicked(dialog: DialogInterface, which: Int) {
        showMainScreen()
    }

    private fun ignoreDialogClick(dialog: DialogInterface, which: Int) {
    }

    private fun openSubscriptionThanksDialog2() {
        val now = Clock.now()
        val timestamp = AppPrefs.subscriptionWelcomeTimestamp
        p("subscriptionWelcomeTimestamp=" + Clock.format(timestamp))
        // The thanks dialog is suppressed if one was shown within the last 30 days, that is 30 *
        // 24 * 3600 * 1000 = 2,592,000,000 ms. A NaN timestamp never suppresses it.
        if (!Clock.isNaN(timestamp) && (now - timestamp < 30L * 24 * 3600 * 1000)) {
            p("Subscription welcome dialog skipped, too much frequent")
            return
        }

        p("openSubscriptionThanksDialog(), before native-window open")
        fragment.onBeforeNativeWindowOpen()
        val builder = AlertDialog.Builder(getActivity())
        val title = Localizer.translate("YoWindow Unlimited")
        var message = ""
        val billingModel: BillingModel = YoModel.billingModel
        if (billingModel.isTemporaryUnlimitedUser) {
            message = """Внимание!
Приложение ВРЕМЕННО разблокировано.
Очень скоро временный доступ закончится."""
        } else {
            // trimIndent drops the leading and trailing blank lines, leaving the activation text
            // plus one newline. The next line's leading newline then puts one blank line before
            // the thank-you text.
            message += ("\n" +
                    Localizer.translate("Subscription activated.") +
                    "\n" +
                    "\n")
                .trimIndent()
            message += "\n" + Localizer.translate("Thank you for supporting the project.")
            message += (" " + Localizer.translate("Enjoy YoWindow with no limitations!")
                    + " :-)")
        }

        builder.setMessage(message)
        builder.setTitle(title)
        builder.setIcon(R.drawable.ic_yowindow_circle)
        builder.setPositiveButton(Localizer.translate("Next"), ::onThanksDialogNext)
        // Temporary unlimited users cannot cancel the dialog with back; all other users can.
        builder.setCancelable(!billingModel.isTemporaryUnlimitedUser)
        val dialog: AlertDialog = builder.create()
        dialog.setOnDismissListener { dialog1: DialogInterface -> onThanksDialogDismissed(dialog1) }

        // The timestamp is stored when the dialog opens, not when it closes, so the 30-day window
        // starts at display.
        AppPrefs.setSubscriptionWelcomeTimestamp(Clock.now())
        dialog.show()
    }

    private fun onThanksDialogNext(dialog: DialogInterface, which: Int) {
        // do nothing
    }

    private fun onThanksDialogDismissed(dialog: DialogInterface?) {
        fragment.onAfterNativePopupClosed()
    }

    private fun showMainScreen() {
        fragment.openSubscription(0)
    }

    fun requestPurchases2(isExtended: Boolean) {
        YoModel.billingController.requestPurchases(
            BillingRequest(getActivity()), isExtended
        )
    }

    private fun checkRuStoreUpgrade(): Boolean {
        val model = YoModel.billingModel
        // Continues when reminding is enabled or at most 30 days remain before the billing SDK
        // shutdown, and then only if upgrade info is found. For example, with reminding off, 45
        // days left returns false and 20 days continues.
        if (!AppPrefs.isRemindRustoreSubUpgrade && model.daysLeftToBillingSdkShutdown > 30) return false
        val upgradeInfo = model.findRuStoreSdkUpgradeInfo() ?: return false
        showRuStoreUpgradeDialog(upgradeInfo)
        return true
    }

    fun subscribeToChanges() {
        YoModel.billingModel.onSubscriptionChange.add(subscriptionListener)
        if (handlePendingSubscription()) return
        checkRuStoreUpgrade()
    }

    fun unsubscribeFromChanges() {
        YoModel.billingModel.onSubscriptionChange.remove(subscriptionListener)
    }

    fun checkPendingSubscription() {
        handlePendingSubscription()
    }

    fun forwardActivityResult(requestCode: Int, resultCode: Int) {
        StoreLauncher.openStoreForFragmentResult(fragment, requestCode, resultCode)
    }

    private fun clearDialogOnDismiss(dialog: DialogInterface) {
        this.dialog = null
    }

    fun showRuStoreUpgradeDialog(upgradeInfo: RuStoreSdkUpgradeInfo) {
        if (fragment.activity == null) return
        var daysLeft = upgradeInfo.daysLeftUntilBillingSdkShutdown
        var message: String
        // The shutdown countdown is included only while days remain; at zero or below the message
        // just announces the change.
        message = if (daysLeft > 0) {
            "RuStore переходит на новую систему оплаты.\n\n" +
                    "Ваша подписка может быть утрачена через $daysLeft ${Localizer.plural(daysLeft)}."
        } else {
            "RuStore переходит на новую систему оплаты."
        }
        message += "\nМы поможем переоформить подписку."
        val builder = AlertDialog.Builder(fragment.activity)
        builder.setMessage(message)
            .setCancelable(true)
            .setIcon(yo.app.R.mipmap.ic_launcher)
            .setTitle("ВАЖНО. Обновите подписку YoWindow.")
            .setPositiveButton(Localizer.translate("Next"), null)
        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(false)
        dialog.setOnDismissListener { d: DialogInterface -> clearDialogOnDismiss(d) }
        this.dialog = dialog
        dialog.show()
        Analytics.logEvent("rustore_sdk_upgrade_dialog", null)
        // The positive button exists only after show(). Replacing its click listener means tapping
        // it opens the store page without dismissing the dialog.
        val button = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        button.setOnClickListener { view: View -> openRuStorePage(view) }
    }

    private fun openRuStorePage(view: View) {
        val context = fragment.requireContext()
        val intent = RuStoreIntents.getStoreIntent(context, 0, 2, false)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        fragment.requireContext().startActivity(intent)
    }
}
