package app.startup

import android.app.Activity
import android.app.AlertDialog
import dialog.Dialog
import rs.lib.mp.ui.DialogButton

/** The window's alert (WindowController.createAlert): an Android alert dialog of the window's activity. */
class AndroidAlert(private val activity: Activity) : Dialog {
    private var title = ""
    private var message = ""
    private val buttons = ArrayList<DialogButton>()
    private var callback: (() -> Unit)? = null

    override fun setTitle(title: String) {
        this.title = title
    }

    override fun setMessage(message: String) {
        this.message = message
    }

    override fun getMessage(): String = message

    override fun addButton(button: DialogButton) {
        buttons.add(button)
    }

    override fun setCallback(callback: () -> Unit) {
        this.callback = callback
    }

    /** Up to three buttons: the first positive, the second negative, the third neutral. */
    override fun show() {
        val builder = AlertDialog.Builder(activity).setTitle(title).setMessage(message)
        buttons.forEachIndexed { i, button ->
            val listener = { _: android.content.DialogInterface, _: Int -> button.action?.invoke(); Unit }
            when (i) {
                0 -> builder.setPositiveButton(button.text, listener)
                1 -> builder.setNegativeButton(button.text, listener)
                2 -> builder.setNeutralButton(button.text, listener)
            }
        }
        builder.setOnDismissListener { callback?.invoke() }
        builder.show()
    }
}
