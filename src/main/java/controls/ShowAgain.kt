package controls

/** A "remind me later" option: shown when visible, offered to the user when available. */
class ShowAgain {
    var visible = false
    var title: String? = null
    private var available = false

    fun setAvailable(value: Boolean) {
        available = value
    }

    fun isAvailable(): Boolean = available
}
