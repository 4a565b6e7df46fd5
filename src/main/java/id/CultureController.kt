package id

import rs.core.event.Signal

/** The landscape's culture, western or russian, that picks culture skins; signals each change. */
class CultureController {
    val onChange = Signal<CultureController>()

    var isWestern: Boolean = true
        set(value) {
            if (field == value) return
            field = value
            onChange.dispatch(this)
        }

    /** Cultures are equal when both are western or both russian. */
    override fun equals(other: Any?): Boolean = other is CultureController && other.isWestern == isWestern

    override fun hashCode(): Int = if (isWestern) 1 else 0

    companion object {
        /** The russian culture. */
        fun russian(): CultureController = CultureController().apply { isWestern = false }
    }
}
