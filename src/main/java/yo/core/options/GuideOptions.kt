/*
 * Records guide progress in the "guide" options group: the ids of seen features, launch counters
 * for several guides, and completion flags. The public setters report each change through
 * invalidateOnChange, and markFeatureSeen calls invalidate only for a new id. doReadJson reloads
 * every field from JSON and doWriteJson writes them back.
 */
package yo.core.options

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import rs.core.json.JsonHelper

/** What the guides and tutorials have shown: features seen, launch counters, completed tours. */
object GuideOptions : OptionsGroup("guide") {
    /**
     * Keeps insertion order, so features are written in the order they were first seen; duplicates
     * are ignored.
     */
    private val seenFeatures = LinkedHashSet<String>()
    private var isLandscapeDiscoveryComplete = false
    private var isLandscapeDiscoveryDisabled = false

    /**
     * Each counter's setter passes the old and new value to invalidateOnChange before storing the
     * new one.
     */
    var weatherReportGuideLaunchCount: Int = 0
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    var radarGuideLaunchCount: Int = 0
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    var landscapeDiscoveryLaunchCount: Int = 0
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    var timeSwipeReminderCount: Int = 0
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    var timeSwipeTutorialComplete: Boolean = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    var openAnyLandscapeOffered: Boolean = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    fun isFeatureSeen(id: String): Boolean = seenFeatures.contains(id)

    fun markFeatureSeen(id: String) {
        // add returns false for an id already present, so marking it again does not invalidate.
        if (seenFeatures.add(id)) invalidate()
    }

    fun isLandscapeDiscoveryComplete(): Boolean = isLandscapeDiscoveryComplete

    fun isLandscapeDiscoveryDisabled(): Boolean = isLandscapeDiscoveryDisabled

    override fun doReadJson(json: JsonObject?) {
        // Cleared first, so a reload drops ids missing from the new JSON; a missing or non-array
        // "seenFeatures" leaves the set empty.
        seenFeatures.clear()
        val seen = json?.get("seenFeatures") as? JsonArray
        seen?.jsonArray?.forEach { seenFeatures.add(it.jsonPrimitive.content) }
        // These assignments go through the property setters, so each loaded value also passes
        // through invalidateOnChange.
        weatherReportGuideLaunchCount = JsonHelper.getIntOrDefault(json, "weatherReportGuideLaunchCount", 0)
        radarGuideLaunchCount = JsonHelper.getIntOrDefault(json, "radarGuideLaunchCount", 0)
        landscapeDiscoveryLaunchCount = JsonHelper.getIntOrDefault(json, "landscapeDiscoveryLaunchCount", 0)
        timeSwipeReminderCount = JsonHelper.getIntOrDefault(json, "timeSwipeReminderCount", 0)
        timeSwipeTutorialComplete = JsonHelper.getBoolean(json, "timeSwipeTutorialComplete", false)
        openAnyLandscapeOffered = JsonHelper.getBoolean(json, "openAnyLandscapeOffered", false)
        // These two flags have no setters in this object, so reading is their only source.
        isLandscapeDiscoveryComplete = JsonHelper.getBoolean(json, "landscapeDiscoveryComplete", false)
        isLandscapeDiscoveryDisabled = JsonHelper.getBoolean(json, "landscapeDiscoveryDisabled", false)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        // An empty set writes no key, and reading a missing key gives an empty set, so an empty
        // set survives the round trip unchanged.
        if (seenFeatures.isNotEmpty()) {
            JsonHelper.putArray(parent, "seenFeatures", JsonArray(seenFeatures.map { JsonPrimitive(it) }))
        }
        // Counters and flags go through the IfChanged helpers with their defaults, 0 and false, as
        // the values to compare against.
        JsonHelper.putIntIfChanged(parent, "weatherReportGuideLaunchCount", weatherReportGuideLaunchCount, 0)
        JsonHelper.putIntIfChanged(parent, "radarGuideLaunchCount", radarGuideLaunchCount, 0)
        JsonHelper.putIntIfChanged(parent, "landscapeDiscoveryLaunchCount", landscapeDiscoveryLaunchCount, 0)
        JsonHelper.putIntIfChanged(parent, "timeSwipeReminderCount", timeSwipeReminderCount, 0)
        JsonHelper.putBooleanIfChanged(parent, "timeSwipeTutorialComplete", timeSwipeTutorialComplete, false)
        JsonHelper.putBooleanIfChanged(parent, "openAnyLandscapeOffered", openAnyLandscapeOffered, false)
        JsonHelper.putBooleanIfChanged(parent, "landscapeDiscoveryComplete", isLandscapeDiscoveryComplete, false)
        JsonHelper.putBooleanIfChanged(parent, "landscapeDiscoveryDisabled", isLandscapeDiscoveryDisabled, false)
    }
}
