/*
 * Holds one weather alert for a location, built from a JSON object by parse and written back as
 * JSON by putInto. Only parse fills the fields, since their setters are private. A missing title
 * makes parse return null, and so does a missing id unless MpLogger.rd is set. Expiry uses expires
 * and falls back to ends. The comparator orders alerts for the feed that groups them.
 */
package app.alerts

import logging.Log
import rs.core.MpLogger
import rs.core.json.JsonHelper
import time.Clock
import weather.AlertSeverities
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

class Alert(val locationId: String) {

    lateinit var id: String
        private set
    lateinit var title: String
        private set
    var summary: String? = null
        private set
    var description: String? = null
        private set
    var instruction: String? = null
        private set
    /**
     * Stays "unknown" unless parse finds a value listed in AlertSeverities.severities().
     */
    var severity: String = "unknown"
        private set
    private var icon: String? = null
    var onset: Long = 0
        private set

    var ends: Long = 0
        private set
    private var expires: Long = 0

    var area: Area? = null

    /**
     * Adds a prefix to the stored icon, so an icon value x gives "alert_x". It is null when parse
     * kept no icon.
     */
    val iconResource: String?
        get() = icon?.let { "alert_$it" }

    /**
     * AlertFeed uses this when a single alert sets the feed icon. Without a kept icon, it falls
     * back to the default icon for the alert's severity.
     */
    val iconResourceOrDefault: String
        get() = iconResource ?: AlertSeverities.defaultIcon(severity)

    // Falls back to the end time when no expiration is given
    val effectiveExpires: Long
        get() = if (Clock.isNaN(expires)) ends else expires

    /**
     * Throws when Clock.isNaN reports both expires and ends as NaN. Otherwise it is true once
     * Clock.now() is past the effective expiration.
     */
    val isExpired: Boolean
        get() {
            val expiration = effectiveExpires
            if (Clock.isNaN(expiration)) throw IllegalStateException("expirationGmt is NaN")
            return Clock.now() > expiration
        }

    /**
     * Gives the severity and id, with the summary on its own line when present. AlertFeed.toString
     * joins these.
     */
    override fun toString() = buildString {
        append(severity)
        append(", id=").append(id)
        summary?.let { append('\n'); append(it) }
    }

    fun putInto(map: MutableMap<String, JsonElement>) {

        // The area is written only when set, and its names array only when non-empty, so an area
        // with no names becomes an empty object.
        area?.let { a ->
            JsonHelper.putObject(map, "area", JsonObject(buildMap<String, JsonElement> {
                if (a.names.isNotEmpty()) {
                    JsonHelper.putArray(this, "names", JsonArray(a.names.map { JsonPrimitive(it) }))
                }
            }))
        }

        JsonHelper.putString(map, "id", id)
        JsonHelper.putString(map, "title", title)
        JsonHelper.putString(map, "summary", summary)
        JsonHelper.putString(map, "description", description)
        JsonHelper.putString(map, "instruction", instruction)
        JsonHelper.putString(map, "severity", severity)
        JsonHelper.putString(map, "icon", icon)
        // All three times go through Clock.format. The raw expires is written, not
        // effectiveExpires.
        JsonHelper.putString(map, "onset", Clock.format(onset))
        JsonHelper.putString(map, "ends", Clock.format(ends))
        JsonHelper.putString(map, "expires", Clock.format(expires))

    }

    class Area {

        var names: Array<String> = arrayOf()
            private set

        fun readFrom(json: JsonObject) {
            // Names are replaced only when the JSON has a names array. An element that is not a
            // JSON primitive makes jsonPrimitive throw.
            JsonHelper.getArray(json, "names")?.let {
                names = it.map { it.jsonPrimitive.content }.toTypedArray()
            }

        }

    }

    companion object {

        /**
         * AlertFeed.parse uses this to build sortedAlerts.
         */
        val comparator: Comparator<Alert> = Comparator { a, b ->
            val comp = compareAlerts(a, b)
            comp
        }

        // Higher severity first, then earlier onset
        private fun compareAlerts(a: Alert, b: Alert): Int {
            (-AlertSeverities.compare(a.severity, b.severity)).let { severityScore ->
                return if (severityScore != 0) severityScore else a.onset.compareTo(b.onset)
            }
        }

        fun parse(locationId: String, json: JsonObject): Alert? = Alert(locationId).apply {

            // A missing id is logged. Under MpLogger.rd the onset string is used as the id.
            // Otherwise, or if onset is also missing, the return null exits parse itself, not just
            // the lambda.
            JsonHelper.getString(json, "id").let {
                if (it != null) {
                    id = it
                } else {
                    Log.error(IllegalStateException("id missing"))
                    if (MpLogger.rd) {
                        id = JsonHelper.getString(json, "onset") ?: return null
                    } else {
                        return null
                    }
                }
            }

            // The title is required: without it, parse logs an error and returns null.
            title = JsonHelper.getString(json, "title") ?: let {
                Log.error(IllegalStateException("title missing"))
                return null
            }

            summary = JsonHelper.getString(json, "summary")
            description = JsonHelper.getString(json, "description")
            instruction = JsonHelper.getString(json, "instruction")
            // A severity or icon that is not in the matching AlertSeverities list is ignored, and
            // the default stays.
            JsonHelper.getString(json, "severity")?.let {
                if (it in AlertSeverities.severities()) {
                    severity = it
                }
            }
            JsonHelper.getString(json, "icon")?.let {
                if (it in AlertSeverities.icons()) {
                    icon = it
                }
            }

            // Missing timestamps go through Clock.parse as null, which gives the unset time (0).
            onset = Clock.parse(JsonHelper.getString(json, "onset"))
            ends = Clock.parse(JsonHelper.getString(json, "ends"))
            expires = Clock.parse(JsonHelper.getString(json, "expires"))

            // The area is read only when an "area" object is present; otherwise it stays null.
            area = JsonHelper.getObjectAtPath(json, "area")?.let {
                Area().also { a ->
                    a.readFrom(it)
                }
            }

        }

    }

}
