package yo.radar.view

/** A signal of the radar's controls: its listeners, of type [T], take no value. */
class EventSignal<T : () -> Unit> {
    private var listeners: List<() -> Unit> = emptyList()

    fun add(listener: () -> Unit) {
        listeners = listeners + listener
    }

    fun dispatch() {
        for (listener in listeners) listener()
    }

    fun disconnectAll() {
        listeners = emptyList()
    }
}
