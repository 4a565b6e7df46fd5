package rs.core.event

/** Listeners from lambdas, for signals that take an EventListener. */
object ListenerFactory {
    fun <T> create(block: (T) -> Unit): EventListener<T> = EventListener { block(it) }
}

fun <T> createListener(block: (T) -> Unit): EventListener<T> = ListenerFactory.create(block)

typealias EventListeners = ListenerFactory
