package inject

/** The null checks of the payment library's dependency graphs. */
object Checks {
    /** The value a component method returns; it fails when the value is null. */
    @JvmStatic
    fun fromComponent(value: Any?): Any = kotlin.checkNotNull(value) { "Cannot return null from a non-@Nullable component method" }

    /** The value a provider's factory returns; it fails when the value is null. */
    @JvmStatic
    fun fromProvides(value: Any?): Any = kotlin.checkNotNull(value) { "Cannot return null from a non-@Nullable @Provides method" }

    @JvmStatic
    fun notNull(value: Any?): Any = checkNotNull(value)

    @JvmStatic
    fun <T : Any> checkNotNull(value: T?): T = kotlin.checkNotNull(value)

    /** Fails unless a component builder's requirement has been set. */
    @JvmStatic
    fun checkBuilderRequirement(requirement: Any?, type: Class<*>) {
        check(requirement != null) { "${type.canonicalName} must be set" }
    }
}
