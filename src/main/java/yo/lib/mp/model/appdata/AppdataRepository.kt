package yo.lib.mp.model.appdata

import time.Clock

/** The appdata files kept on this device: when each was last used and until when it is kept. */
class AppdataRepository {
    private val keepUntil = HashMap<String, Long>()

    /** Records that [path] is in use now; it is kept at least [retentionMs] from now. */
    fun markFileUsage(path: String, retentionMs: Long) {
        val until = Clock.now() + retentionMs
        keepUntil[path] = maxOf(until, keepUntil[path] ?: 0L)
    }
}
