package dialog

/** A native dialog of a guide: title, text and one button; built by the window's dialogs. */
interface GuideDialog {
    fun setTitle(text: String)

    fun setText(text: String)

    fun setButtonText(text: String)

    /** The id the dialog is known by in analytics and the window's dialog list. */
    fun setId(id: String)

    fun setOnCloseAction(action: () -> Unit)

    fun setOnAcceptAction(action: () -> Unit)

    /** Whether the dialog was closed through its button. */
    fun isAccepted(): Boolean

    fun show()
}
