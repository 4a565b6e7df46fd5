package logging

/** The payment library's logging tools. */
interface PaylibLoggingTools {
    fun getLoggerFactory(): LoggerFactory?
}
