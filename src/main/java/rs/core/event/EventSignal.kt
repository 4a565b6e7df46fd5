package rs.core.event

/**
 * Keeps listeners and calls each of them, in the order they were added, with every dispatched
 * value. A listener may take any value type; the dispatcher passes values its listeners accept.
 */
open class EventSignal {
    private var listeners: List<(Any?) -> Any?> = emptyList()

    @Suppress("UNCHECKED_CAST")
    fun add(listener: (Nothing) -> Any?) {
        listeners = listeners + (listener as (Any?) -> Any?)
    }

    /** Lambdas whose parameter type is not written take their values as Any?. */
    @JvmName("addAny")
    fun add(listener: (Any?) -> Unit) {
        listeners = listeners + listener
    }

    fun remove(listener: (Nothing) -> Any?) {
        listeners = listeners.filter { it != listener }
    }

    fun removeAll() {
        listeners = emptyList()
    }

    fun dispose() = removeAll()

    fun dispatch(value: Any? = null) {
        // Listeners added or removed while dispatching take effect from the next dispatch.
        for (listener in listeners) {
            listener(value)
        }
        (value as? Event)?.dispatchComplete()
    }

    /** Adds a listener that takes no value (addListener). */
    fun subscribe(listener: SimpleEventListener) = addListener(listener::onEvent)

    fun unsubscribe(listener: SimpleEventListener) = removeListener(listener::onEvent)

    /** Adds a listener that takes a typed value (add). */
    @JvmName("subscribeTyped")
    fun subscribe(listener: (Nothing) -> Any?) = add(listener)

    /** Adds a listener that gets every dispatch (add). */
    fun each(listener: (Any?) -> Unit) = add(listener)

    /** Adds a listener that is removed after the first dispatch it receives. */
    fun addOnce(listener: (Nothing) -> Any?) {
        @Suppress("UNCHECKED_CAST")
        val target = listener as (Any?) -> Any?
        var once: ((Any?) -> Any?)? = null
        once = { value ->
            listeners = listeners.filter { it !== once }
            target(value)
        }
        listeners = listeners + once
    }

    /** addOnce for lambdas whose parameter type is not written: they take their values as Any?. */
    @JvmName("addOnceAny")
    fun addOnce(listener: (Any?) -> Unit) {
        addOnce(listener as (Nothing) -> Any?)
    }

    /** True when the listener (equal by ==, as function references of one receiver are) is added. */
    fun has(listener: (Nothing) -> Any?): Boolean = listeners.contains(listener)

    private var onceWrappers: Map<Any, (Any?) -> Any?> = emptyMap()

    /** Adds a listener for the next dispatch only; off removes it before. */
    fun once(listener: (Nothing) -> Any?) {
        @Suppress("UNCHECKED_CAST")
        val target = listener as (Any?) -> Any?
        var wrapper: ((Any?) -> Any?)? = null
        wrapper = { value ->
            listeners = listeners.filter { it !== wrapper }
            onceWrappers = onceWrappers - listener
            target(value)
        }
        onceWrappers = onceWrappers + (listener to wrapper)
        listeners = listeners + wrapper
    }

    /** once for lambdas whose parameter type is not written: they take their values as Any?. */
    @JvmName("onceAny")
    fun once(listener: (Any?) -> Unit) {
        once(listener as (Nothing) -> Any?)
    }

    /** Removes a listener added with add or once. */
    fun off(listener: (Nothing) -> Any?) {
        remove(listener)
        onceWrappers[listener]?.let { wrapper -> listeners = listeners.filter { it !== wrapper } }
        onceWrappers = onceWrappers - listener
    }

    fun off2(callback: Callback2) = off(callback)

    private var plainWrappers: Map<() -> Unit, (Any?) -> Unit> = emptyMap()

    /** Adds a listener that takes no value. */
    fun addListener(listener: () -> Unit) {
        val wrapper: (Any?) -> Unit = { listener() }
        plainWrappers = plainWrappers + (listener to wrapper)
        add(wrapper)
    }

    fun addListener(listener: EventListener<*>) = add(listener)

    fun removeListener(listener: EventListener<*>) = remove(listener)

    fun removeListener(listener: () -> Unit) {
        plainWrappers[listener]?.let { remove(it) }
        plainWrappers = plainWrappers - listener
    }

    /** add under the name observers use. */
    fun subscribe(listener: (Any?) -> Unit) = add(listener)

    /** add under the name the time bar's layers use (off removes). */
    fun on(listener: (Nothing) -> Any?) = add(listener)
}

/** Adds a listener that takes no value (an extension: lambdas keep to the members). */
fun EventSignal.add(listener: () -> Unit) = add(NoValueListener(listener))

fun EventSignal.remove(listener: () -> Unit) = remove(NoValueListener(listener))

/** A listener that takes no value; equal to another for the same function, so that it can be removed. */
private data class NoValueListener(val listener: () -> Unit) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = listener()
}
