package rs.core.event

/**
 * A value dispatched by a signal. After every listener has had it, the signal marks it dispatched
 * and calls doDispatchComplete.
 */
open class Event(val type: String) {
    open var target: Any? = null

    var myIsDispatched: Boolean = false
        internal set

    internal fun dispatchComplete() {
        myIsDispatched = true
        doDispatchComplete()
    }

    protected open fun doDispatchComplete() {
    }
}
