package yo.lib.mp.model.landscape.eggHunt

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import rs.core.event.EventSignal
import rs.core.json.JsonHelper

/**
 * The egg hunt game: eggs hidden in landscapes (by number), which of them the user found, and
 * whether the game is on. Read from and written to the JSON kept in EggHuntOptions:
 * {"enabled": true, "found": [0, 3]}.
 */
class EggHuntModel(jsonString: String?) {
    /** One egg: its number and, once a landscape shows it, the landscape's id. */
    inner class Egg(val index: Int) {
        var landscapeId: String? = null
        var isFound: Boolean = false

        /** The user found this egg: it counts, and the game is saved. */
        fun find() {
            if (isFound) return
            isFound = true
            onEggFound.dispatch(this)
            onChange.dispatch(null)
        }

        /** The game this egg belongs to. */
        val model: EggHuntModel get() = this@EggHuntModel
    }

    /** Any change of the game (to be saved). */
    val onChange = EventSignal()

    /** An egg was found; dispatched with the egg. */
    val onEggFound = EventSignal()

    val onEnabledChange = EventSignal()

    private val eggs = Array(EGG_COUNT) { Egg(it) }

    var isEnabled: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            onEnabledChange.dispatch(value)
            onChange.dispatch(null)
        }

    init {
        val json = JsonHelper.parseObjectOrNull(jsonString)
        if (json != null) {
            isEnabled = JsonHelper.getBoolean(json, "enabled", false)
            JsonHelper.getArray(json, "found")?.forEach { e ->
                e.jsonPrimitive.intOrNull?.let { i -> eggs.getOrNull(i)?.isFound = true }
            }
        }
    }

    fun getEgg(index: Int): Egg = eggs[index]

    fun findMissingEggsCount(): Int = eggs.count { !it.isFound }

    /**
     * A missing egg of [landscapeId] if there is one, else a missing egg of a landscape that has
     * shown it (a hint names its landscape); null when there is none.
     */
    fun findNextMissingEgg(landscapeId: String?): Egg? =
        eggs.firstOrNull { !it.isFound && it.landscapeId == landscapeId } ?: eggs.firstOrNull { !it.isFound && it.landscapeId != null }

    /** Starts the game again: no egg found. */
    fun restart() {
        eggs.forEach { it.isFound = false }
        onChange.dispatch(null)
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        JsonHelper.putBoolean(map, "enabled", isEnabled)
        map["found"] = JsonArray(eggs.filter { it.isFound }.map { JsonPrimitive(it.index) })
    }

    companion object {
        const val EGG_COUNT = 7
    }

    @JvmName("isEnabledNow")
    fun isEnabled(): Boolean = isEnabled
}
