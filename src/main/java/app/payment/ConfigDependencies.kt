package app.payment

/**
 * Holds the config deserializer and the logger.
 */
class ConfigDependencies(
    val configDeserializer: ConfigParser,
    val logger: ErrorLogger,
)
