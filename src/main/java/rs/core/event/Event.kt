package rs.core.event

/**
 * A value dispatched by a signal. After every listener has had it, the signal marks it dispatched
 * and calls doDispatchComplete.
 */
open class Event(val type: String) {
    open var target: Any? = null

    var myIsDispatched: Boolean = false
        internal set

    /**
     * Set by a listener that used the event, so later ones leave it. (Pointer events keep their
     * own isConsumed; the JVM names differ so the two do not clash.)
     */
    @get:JvmName("isEventConsumed")
    @set:JvmName("setEventConsumed")
    var consumed = false

    internal fun dispatchComplete() {
        myIsDispatched = true
        doDispatchComplete()
    }

    protected open fun doDispatchComplete() {
    }

    companion object {
        /** The type of an event that names no type of its own. */
        const val eventType = "event"

        fun defaultType(): String = eventType
    }

    /** The value the event carries ([DataEvent.data]); null for a plain event. */
    open val data: Any? get() = null

    val value: Any? get() = data
}
