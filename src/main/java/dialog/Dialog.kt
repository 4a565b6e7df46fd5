package dialog

/** A dialog the window's native UI creates (WindowController.createAlert). */
interface Dialog {
    fun setTitle(title: String)
    fun setMessage(message: String)
    fun getMessage(): String
    fun addButton(button: rs.lib.mp.ui.DialogButton)
    fun show()
    /** [callback] runs when the dialog closes. */
    fun setCallback(callback: () -> Unit)
}
