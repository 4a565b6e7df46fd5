package di

/** Checks on what the payment library's providers hand out. */
object ProviderUtils {
    /** A provided value as the type its user expects. */
    @Suppress("UNCHECKED_CAST")
    fun <T> unwrap(value: Any?): T = value as T

    /** Fails unless the value is of the given type. */
    fun checkInstance(value: Any?, type: Class<*>) {
        check(type.isInstance(value)) { "$value is not a ${type.name}" }
    }

    /** A tool set's provider as the component's holder keeps it (it has no value to cache). */
    fun wrap(provider: inject.ToolsProvider): inject.ToolsProvider = provider
}
