package host

/** Log tags switched on for debugging (for example "notification"). */
object DebugLogs {
    private val tags = HashSet<String>()

    @JvmStatic
    fun enableTag(tag: String) {
        synchronized(tags) { tags.add(tag) }
    }
}
