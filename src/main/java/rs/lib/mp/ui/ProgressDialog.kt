package rs.lib.mp.ui

/** A modal "please wait" dialog the window's native UI shows (WindowController.createProgressDialog). */
abstract class ProgressDialog {
    var title: String? = null
        private set
    var text: String? = null
        private set

    fun setTitle(value: String) {
        title = value
    }

    fun setText(value: String) {
        text = value
    }

    abstract fun show()

    abstract fun dismiss()
}
