package state

/** A dialog as a view model asks for it: title, message and up to two buttons with their actions. */
open class DialogState {
    var title: String? = null
    var message: String? = null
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
}
