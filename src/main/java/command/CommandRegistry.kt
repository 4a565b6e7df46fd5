package command

import app.command.Command
import kotlin.reflect.KClass

/**
 * Registry of command factories keyed by command class; create makes a new command of a registered class.
 */
class CommandRegistry {
    private val factories = HashMap<KClass<out Command>, () -> Command>()

    fun register(type: KClass<out Command>, factory: () -> Command) {
        factories[type] = factory
    }

    /** Throws IllegalStateException when no factory is registered for [type]. */
    fun create(type: KClass<out Command>): Command {
        val factory = checkNotNull(factories[type]) { "No command registered for $type" }
        return factory()
    }
}
