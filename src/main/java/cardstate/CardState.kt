package cardstate

/** A screen the card asks to open: its uri, its arguments and the request code of its result. */
class ActivityRequest(val uri: String, val args: Map<String, Any?>?, val requestCode: Int)

/** One of the card's switches: its text and whether it is on. */
class SwitchState(val text: String, val isChecked: Boolean)

/** A short message for the user; duration is SHORT or LONG. */
class ToastMessage(val text: String, val duration: Int = SHORT) {
    companion object {
        const val SHORT = 0
        const val LONG = 1
    }
}

/** A question for the user: a message to confirm, or options to pick from. */
class DialogRequest(val message: String?, val options: List<String>? = null)

/** How the card ends: the result code, the result's arguments and an optional uri. */
class CardResult(val resultCode: Int, val args: Map<String, Any?>, val uri: String? = null)

/** Requests of the card's model to its view, each heard by the view's listeners. */
class RequestEvent<T> {
    private val listeners = ArrayList<(T) -> Unit>()

    fun addListener(listener: (T) -> Unit) {
        listeners.add(listener)
    }

    fun dispatch(value: T) = listeners.toList().forEach { it(value) }
}
