package rs.lib.mp.ui

import dialog.Dialog

/**
 * The base of the window's alert (WindowController.createAlert, an Android AndroidDialog): a title,
 * a message and up to two buttons, the first positive and the next neutral.
 */
abstract class ChickenAction : Dialog {
    @get:JvmName("titleText")
    var title: String? = null
        private set
    @get:JvmName("messageText")
    var message: String? = null
        private set
    var positiveButton: DialogButton? = null
    var neutralButton: DialogButton? = null
    var canceledOnTouchOutside = true
    /** Runs when the dialog closed. */
    var onDismissed: ((ChickenAction) -> Unit)? = null

    abstract fun hide()

    override fun setTitle(title: String) {
        this.title = title
    }

    override fun setMessage(message: String) {
        this.message = message
    }

    override fun getMessage(): String = message ?: ""

    override fun addButton(button: DialogButton) {
        if (positiveButton == null) positiveButton = button else neutralButton = button
    }

    override fun setCallback(callback: () -> Unit) {
        onDismissed = { callback() }
    }
}
