/*
 * Shows the title, message and optional positive and neutral buttons inherited from ChickenAction
 * as a platform AlertDialog, builds a new dialog on every show(), and reports dismissal through
 * onDismissed.
 */
package rs.lib.mp.ui

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context

class AndroidDialog(private val context: Context) : ChickenAction() {

    private var dialog: Dialog? = null

    /**
     * Dialog.hide keeps the dialog without dismissing it, so onDismissed does not fire.
     */
    override fun hide() {
        dialog?.let {
            it.hide()
        }
    }

    override fun show() {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(title)
            .setMessage(message)
            .setCancelable(true)
        
        positiveButton?.let { button ->
            builder.setPositiveButton(button.text) { dialog, which ->
                button.action?.invoke()
                // The action runs before the dismiss; the dismiss then triggers onDismissed.
                if (button.dismissOnClick) {
                    dialog.dismiss()
                }
            }
        }
        
        neutralButton?.let { button ->
            builder.setNeutralButton(button.text) { dialog, which ->
                button.action?.invoke()
                if (button.dismissOnClick) {
                    dialog.dismiss()
                }
            }
        }
        
        // The old dialog's listener is cleared before it is dismissed, so replacing it does not
        // fire onDismissed.
        this.dialog?.setOnDismissListener(null)
        this.dialog?.dismiss()
        val dialog: Dialog = builder.create()
        dialog.setOnDismissListener {
            onDismissed?.invoke(this)
        }
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside)
        dialog.show()

        this.dialog = dialog
    }
}
