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
}
