package state

/**
 * A dialog as a view model asks for it: title, message and up to two buttons with their actions;
 * a screen that offers up to three choices runs [primaryAction], [secondaryAction] or [tertiaryAction].
 */
open class DialogState(message: String = "") {
    var title: String? = null
    var message: String = message
    var positiveButtonText: String? = null
    var negativeButtonText: String? = null
    var onPositiveButtonClick: (() -> Unit)? = null
    var onNegativeButtonClick: (() -> Unit)? = null

    fun setPositiveButton(text: String) {
        positiveButtonText = text
    }

    fun setNegativeButton(text: String) {
        negativeButtonText = text
    }

    /** The dialog is to be shown; false asks to close it. */
    var isOpen = false

    var primaryAction: (() -> Unit)? = null
    var secondaryAction: (() -> Unit)? = null
    var tertiaryAction: (() -> Unit)? = null
}
