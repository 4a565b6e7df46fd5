package logging

/**
 * Gives the payment sheet's classes their tagged loggers.
 */
open class LoggerFactory {

    open fun get(tag: String): Logger = Logger(tag)
}
