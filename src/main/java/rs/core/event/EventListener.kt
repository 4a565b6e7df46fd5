package rs.core.event

/**
 * A listener that signals call with the dispatched value. Being a function type too, it can be
 * added to any signal beside plain lambdas and function references.
 */
fun interface EventListener<T> : (T) -> Unit {
    fun onEvent(value: T)

    override fun invoke(value: T) = onEvent(value)
}
