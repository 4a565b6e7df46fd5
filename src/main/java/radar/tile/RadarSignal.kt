package radar.tile

/** Listeners of a radar event, each called with the event's value in the order added. */
class RadarSignal<T> {
    private var listeners: List<(T) -> Unit> = emptyList()

    fun add(listener: (T) -> Unit) {
        listeners = listeners + listener
    }

    fun removeAll() {
        listeners = emptyList()
    }

    fun dispatch(value: T) {
        for (listener in listeners) listener(value)
    }
}
