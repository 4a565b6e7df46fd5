/*
 * Runs an in-app update session. startUpdateSession stores a result callback and starts an info
 * task. Its UpdateInfoListener may call startUpdateFlow, which records the update type and info
 * and subscribes installListener to install states. The outcome arrives through onUpdateComplete,
 * or as install state 11 or 5 through installListener; the failure paths call the callback, and
 * they reset resultCallback, updateType and appUpdateInfo. A downloaded update shows a restart
 * dialog whose button asks the update manager to complete the update.
 */
package app.ui2

import analytics.Analytics
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.Toast
import host.HostApp
import i18n.Localizer
import res.Drawables
import rs.core.RsError
import rs.core.event.EventListener
import rs.core.p
import update.AppUpdateInfo
import update.UpdateManager
import yo.app.R
import yo.lib.mp.model.YoModelHelper

class AppUpdateController(private val fragment: MainFragment) {
    /**
     * Set by dispose and read only by showRestartDialog, so no restart dialog is built after
     * disposal.
     */
    private var disposed = false

    private val updateManager: UpdateManager

    init {
        p("AppUpdateController()")
        HostApp.instance
        // Each controller creates its own update manager, which dispose releases.
        updateManager = HostApp.hostFactory.createUpdateManager()
    }

    fun dispose() {
        disposed = true
        p("AppUpdateController.dispose()")
        updateManager.dispose()
    }

    fun registerFinishCallback() {
        val task = updateManager.createInfoTask()
        task.onFinishCallback = UpdateFinishListener(task, this)
    }

    /**
     * Install states arrive as numbers. Codes other than 20, 11 and 5 are ignored, and the
     * listener stays registered until it sees 20.
     */
    private val installListener = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            val e = event as Number
            when (e.toInt()) {
                // 20: stop listening for install states
                20 -> {
                    updateManager.installStateSignal.remove(this)
                }

                // 11: the update has been downloaded
                11 -> {
                    showRestartDialog()
                }

                // 5: the update has failed
                5 -> {
                    // Assumes a session from startUpdateSession is still open; if the callback was
                    // already cleared, this throws.
                    val callback = resultCallback ?: throw IllegalStateException("Required value was null.")
                    callback.invoke(RsError("error", Localizer.translate("Error")))
                    resultCallback = null
                    updateType = -1
                    appUpdateInfo = null
                }
            }
        }
    }

    /**
     * Reports an error to the callback for every result other than RESULT_OK and clears the session
     * before looking at resultCode. The callback must be set here or this throws.
     */
    fun onUpdateComplete(resultCode: Int) {
        p("AppUpdateController.onUpdateComplete()")
        val activity = fragment.activity
        updateManager.onUpdateFlowFinished()
        val localUpdateType = updateType
        // appUpdateInfo is set only by startUpdateFlow, so calling this without a flow in progress
        // throws.
        val localAppUpdateInfo = appUpdateInfo ?: throw IllegalStateException("Required value was null.")
        // The values are copied before the session fields are reset because the canceled branch
        // below still needs them to retry.
        updateType = -1
        appUpdateInfo = null
        val callback = resultCallback ?: throw IllegalStateException("Required value was null.")
        if (resultCode != Activity.RESULT_OK) {
            callback.invoke(RsError("error", Localizer.translate("Error")))
        }
        resultCallback = null

        when (resultCode) {
            Activity.RESULT_OK -> {
                p("ok")
                Toast.makeText(activity, "App update complete ok", Toast.LENGTH_LONG).show()
                Analytics.logEvent("app_update_success", null)
                return
            }

            Activity.RESULT_CANCELED -> {
                p("Activity.RESULT_CANCELED")
                Analytics.logEvent("app_update_cancelled", null)
                // For update type 1 a cancel immediately restarts the flow with the same info and
                // type.
                if (localUpdateType == 1) {
                    startUpdateFlow(localAppUpdateInfo, localUpdateType)
                }
            }

            1 -> {
                p("ActivityResult.RESULT_IN_APP_UPDATE_FAILED")
                Analytics.logEvent("app_update_failed", null)
            }

            else -> {
                p("Unexpected resultCode=$resultCode")
            }
        }

        // Every result other than RESULT_OK reaches this toast, including the canceled retry path.
        Toast.makeText(activity, "App update error, resultCode=$resultCode", Toast.LENGTH_LONG).show()
    }

    internal var resultCallback: ((RsError) -> Unit)? = null
    /**
     * -1 means no flow is running; startUpdateFlow sets the real type.
     */
    private var updateType: Int = -1

    fun startUpdateSession(
        updateType: Int,
        resultCallback: (RsError) -> Unit
    ) {
        p("AppUpdateController.startUpdateSession(), updateType=$updateType")
        this.resultCallback = resultCallback
        val task = updateManager.createInfoTask()
        // UpdateInfoListener decides from the fetched info whether to start the flow or report an
        // error.
        task.onFinishCallback = UpdateInfoListener(task, this, updateType)
        task.start()
    }

    private var appUpdateInfo: AppUpdateInfo? = null

    internal fun startUpdateFlow(appUpdateInfo: AppUpdateInfo, updateType: Int) {
        p("AppUpdateController.startUpdateFlow(), updateType=$updateType")
        Analytics.logEvent("app_update_start_flow", null)
        this.updateType = updateType
        this.appUpdateInfo = appUpdateInfo
        val activity = fragment.activity
        // Without an activity the flow cannot start, so the caller is told to try again and no
        // install listener is added.
        if (activity == null) {
            resultCallback?.invoke(RsError("tryAgain", "Try again"))
            return
        }
        // The listener is subscribed before the flow starts so that no install state emitted
        // during the flow is missed; only state 20 removes it.
        updateManager.installStateSignal.add(installListener)
        p("Before startUpdateFlowForResult()")
        updateManager.startUpdateFlowForResult(
            appUpdateInfo,
            updateType,
            activity,
            18
        )
    }

    internal fun showRestartDialog() {
        if (disposed) return

        val builder = AlertDialog.Builder(fragment.requireActivity())
        builder.setMessage(Localizer.translate("YoWindow update has just been downloaded."))
        builder.setIcon(Drawables.appIcon)
        val s = Localizer.translate("Restart").uppercase()
        builder.setPositiveButton(s, this::onRestartClicked)
        val dialog = builder.create()
        dialog.setOnDismissListener(this::onRestartDismissed)
        dialog.show()
    }

    private fun onRestartClicked(dialog: DialogInterface, which: Int) {
        // Completes with the type recorded by startUpdateFlow.
        updateManager.completeUpdate(updateType)
    }

    private fun onRestartDismissed(d: DialogInterface) {
        // Lets the fragment restore its state after a native popup closes, whether or not Restart
        // was pressed.
        fragment.onAfterNativePopupClosed()
    }

    companion object {
        fun showUpdateDialog(fragment: MainFragment) {
            if (fragment.activity == null) {
                return
            }
            val title = Localizer.translate("Download new version!")
            val message = Localizer.translate("You need to update YoWindow")
            val builder = AlertDialog.Builder(fragment.activity)
            builder
                .setMessage(message).setCancelable(true)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(title)
                .setPositiveButton(Localizer.translate("Update"), null)
            // This overrides the setCancelable(true) above, so back presses and outside touches do
            // not close the dialog.
            builder.setCancelable(false)
            val dialog = builder.create()
            dialog.show()
            // The listener is attached after show so it replaces the builder's default handler,
            // which would dismiss the dialog; the dialog therefore stays open after the store page
            // is opened.
            val btn = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            btn.setOnClickListener {
                val h = fragment.requireActivity()
                YoModelHelper.openStoreRatePage(h)
            }
        }
    }
}
