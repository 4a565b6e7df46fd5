/*
 * Builds an AlertDialog from an inflated layout that offers to unlock a feature and opens the
 * store when its button or image is tapped. Callbacks are stored in fields and read when a click
 * or dismiss happens, so setActionCallback and setDismissCallback work before or after
 * createDialog. On dismiss the dismiss callback runs and, while resetOnDismiss is true, both
 * callbacks are then cleared, so a reused instance needs them set again. openStore picks between
 * the unlimited product page and the for-result subscription screen of type 1, its result returned
 * under the requestCode given at construction.
 */
package app.subscription

import device.Device
import viewutils.ViewUtils
import android.app.Activity
import android.app.AlertDialog
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.system.RadarViewModel
import action.Action
import res.R
import rs.core.p

class UnlockDialog(
    private val activity: Activity,
    private val requestCode: Int
) {
    private var dismissCallback: Action? = null

    private var actionCallback: Action? = null

    private var resetOnDismiss = true

    fun createDialog(title: CharSequence, message: CharSequence, buttonText: CharSequence, drawable: Drawable? = null): AlertDialog {
        val builder = AlertDialog.Builder(activity)
        val inflater = LayoutInflater.from(activity)
        // Phones get the phone layout, every other device the tablet layout; both must contain the
        // image, action, title and summary ids used below.
        val layoutRes = if (Device.isPhone()) {
            R.layout.dialog_unlock_temperature
        } else {
            R.layout.dialog_unlock_temperature_tablet
        }
        val view = inflater.inflate(layoutRes, null, false)
        val isPortrait = activity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        val image = view.findViewById<ImageView>(R.id.image)
        // The image shows only with a drawable and when portrait or not a small screen; a small
        // screen in landscape hides it even with a drawable.
        ViewUtils.setVisible(image, drawable != null && (isPortrait || !Device.isSmallScreen()))

        if (drawable != null) {
            image.setImageDrawable(drawable)
            // Attached only when a drawable exists, so a hidden empty image never opens the store.
            image.setOnClickListener {
            p("UnlockDialog", "image clicked")
            actionCallback?.invoke()
            openStore()
         }
        }
        val actionButton = view.findViewById<Button>(R.id.action)
        actionButton.text = buttonText
        // The action callback runs before openStore, so it acts before the store activity is
        // launched.
        actionButton.setOnClickListener {
            p("UnlockDialog", "unlock button clicked")
            actionCallback?.invoke()
            openStore()
        }

        view.findViewById<TextView>(R.id.title).text = title
        view.findViewById<TextView>(R.id.summary).text = message

        builder.setView(view)
        val dialog = builder.create()
        // The dismiss callback is invoked before clearCallbacks, which would otherwise null it
        // first.
        dialog.setOnDismissListener {
            p("UnlockDialog", "dismiss")
            dismissCallback?.invoke()
            if (resetOnDismiss) {
                clearCallbacks()
            }
        }

        return dialog
    }

    private fun openStore() {
        if (RadarViewModel.useUnlimitedStorePage) {
            StoreLauncher.openUnlimitedStorePage(activity)
        } else {
            StoreLauncher.openStoreForResult(activity, 1, requestCode)
        }
    }

    fun clearCallbacks() {
        dismissCallback = null
        actionCallback = null
    }

    fun setDismissCallback(callback: Action?) {
        dismissCallback = callback
    }

    fun setActionCallback(callback: Action?) {
        actionCallback = callback
    }
}
