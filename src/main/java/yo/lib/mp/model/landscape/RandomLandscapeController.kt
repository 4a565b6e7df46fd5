package yo.lib.mp.model.landscape

import platform.Platform
import rs.core.event.EventSignal
import yo.lib.mp.model.LandscapeManager

/**
 * Picks the landscape shown for "#random". seeCurrent() is called when the random landscape is
 * about to be shown: once a day has passed since the last pick, another one is picked and onSwitch
 * is dispatched.
 */
open class RandomLandscapeController(val manager: LandscapeManager) {
    val onSwitch = EventSignal()

    var currentId: String? = Platform.prefs.getString(PREF_CURRENT, null)
        private set

    private var pickTimestamp: Long = Platform.prefs.getLong(PREF_TIMESTAMP, 0L)

    /** The landscapes the pick is made from. */
    protected open val candidateIds: List<String>
        get() = listOf(manager.defaultLandscapeId)

    fun seeCurrent() {
        val now = time.Clock.now()
        if (currentId != null && now - pickTimestamp < time.Clock.DAY) return
        val candidates = candidateIds.filter { it != currentId }.ifEmpty { candidateIds }
        val next = candidates.random()
        pickTimestamp = now
        Platform.prefs.edit().putString(PREF_CURRENT, next).putLong(PREF_TIMESTAMP, now).apply()
        if (next == currentId) return
        currentId = next
        onSwitch.dispatch()
    }

    companion object {
        private const val PREF_CURRENT = "randomLandscape.current"
        private const val PREF_TIMESTAMP = "randomLandscape.timestamp"
    }
}
