package app.location

import app.thread.Clock
import rs.core.json.JsonHelper
import storage.DbSource

/**
 * The location infos in memory, by id, on the main thread. Infos come in one by one (from the
 * database or the server); changed ones are written to the database by [flush].
 */
object LocationInfoCache {
    private val map = HashMap<String, LocationInfo>()
    private val changed = LinkedHashSet<LocationInfo>()

    fun get(id: String?): LocationInfo? {
        Clock.mainThread.checkThread()
        return map[IdUtils.normalize(id) ?: return null]
    }

    /** get, as WeatherLoadController names it. */
    fun find(id: String?): LocationInfo? = get(id)

    fun put(info: LocationInfo) {
        Clock.mainThread.checkThread()
        map[info.id] = info
        changed.add(info)
    }

    /** The infos in memory, by id. */
    val cache: Map<String, LocationInfo>
        get() {
            Clock.mainThread.checkThread()
            return map
        }

    /** Writes the changed infos (flush). */
    fun save() = flush()

    /** Infos are loaded one at a time by their tasks, never as a whole, so the cache is never loading. */
    fun isLoading(): Boolean = false

    internal fun markChanged(info: LocationInfo) {
        changed.add(info)
    }

    /** Writes the infos put or changed since the last flush to the database, off the main thread. */
    fun flush() {
        Clock.mainThread.checkThread()
        if (changed.isEmpty()) return
        val rows = changed.map { it.id to JsonHelper.toJsonString(it.toJson()) }
        changed.clear()
        Clock.io.post {
            val db = DbSource.database()
            db.transaction {
                for ((id, json) in rows) db.locationQueries.insertOrReplace(id, json)
            }
        }
    }
}
