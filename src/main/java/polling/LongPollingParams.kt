package polling

/** How long one status request may wait for a change, and how many requests are made at most. */
data class LongPollingParams(
    val waitMillis: Long,
    val maxRetries: Int,
)
