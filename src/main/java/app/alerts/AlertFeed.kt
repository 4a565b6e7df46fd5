/*
 * Groups the alerts one provider sent for a location. parse checks the feed JSON and drops alerts
 * that fail Alert.parse or have already expired. It returns null when nothing usable is left, so a
 * feed returned by parse has a provider and at least one alert. From that list the feed derives a
 * severity-sorted copy, the icon to show and the highest severity among visible alerts, and
 * putInto writes it back as JSON.
 */
package app.alerts

import time.Clock
import logging.Log
import rs.core.json.JsonHelper
import weather.AlertSeverities
import weather.WeatherStore
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

class AlertFeed(val locationId: String) {

    /**
     * Optional. It is set only when the feed JSON has an area object with a name.
     */
    var area: Area? = null
        private set
    /**
     * Set by parse. Reading it on a feed not built by parse throws, and putInto reads it.
     */
    lateinit var provider: Provider
        private set
    /**
     * Kept in feed order, which putInto and toString use.
     */
    var alerts: List<Alert> = emptyList()
        private set

    /**
     * The same alerts, ordered by Alert.comparator.
     */
    var sortedAlerts: List<Alert> = emptyList()
        private set

    /**
     * Null when there are no alerts. A single alert uses its own icon or its severity's default.
     * With several, the loop keeps the highest severity and the alert holding it, and clears that
     * alert when another alert ties it. For example, severities X, Y, Y with Y above X leave Y
     * with no alert, so Y's default icon is used.
     */
    val iconInfo: IconInfo?
        get() {
            if (alerts.isEmpty()) return null
            return if (alerts.size == 1) {
                val alert = alerts[0]
                createIconInfo(alert.iconResourceOrDefault, alert.severity)
            } else {
                // The alert's own icon is used only when a single alert has the highest severity
                var anAlert: Alert? = null
                var totalSeverity: String = "unknown"
                for (a in alerts) {
                    // While the running severity is still "unknown", each alert is taken as it is,
                    // so an alert of unknown severity never blocks a later one.
                    if (totalSeverity == "unknown") {
                        anAlert = a
                        totalSeverity = a.severity
                    } else {
                        val severityScore = AlertSeverities.compare(a.severity, totalSeverity)
                        // A tie clears anAlert. A later lower alert cannot restore it; only a
                        // strictly higher one can.
                        if (severityScore == 0) anAlert = null
                        if (severityScore > 0) {
                            anAlert = a
                            totalSeverity = a.severity
                        }
                    }
                }
                val icon = anAlert?.iconResource ?: AlertSeverities.defaultIcon(totalSeverity)
                createIconInfo(icon, totalSeverity)
            }
        }

    /**
     * Severities ranked at or below "minor" always show "info_outline", whatever icon was chosen.
     */
    private fun createIconInfo(icon: String, severity: String) = IconInfo(
        if (AlertSeverities.compare(severity, "minor") <= 0) "info_outline" else icon,
        severity
    )
    /**
     * Unlike iconInfo, this skips alerts that are expired now or hidden by a filter in
     * WeatherStore.alertFilters, which is keyed by alert id. It returns "unknown" when no alert
     * passes.
     */
    fun getMaxSeverity(): String {
        Clock.now()
        var totalSeverity: String = "unknown"
        for (a in alerts) {
            // isExpired checks against the current time, so alerts kept by parse can drop out
            // later.
            if (a.isExpired) continue
            val fil = WeatherStore.alertFilters.byId[a.id]
            if (fil != null && fil.isHidden) continue
            if (AlertSeverities.compare(a.severity, totalSeverity) > 0) totalSeverity = a.severity
        }
        return totalSeverity
    }

    /**
     * Writes the area, the provider and every alert under name in parent, replacing any entry
     * already there.
     */
    fun putInto(parent: MutableMap<String, JsonElement>, name: String) {

        buildMap<String, JsonElement> {
            area?.let { a ->
                put("area", JsonObject(buildMap<String, JsonElement> {
                    JsonHelper.putString(this, "name", a.name)
                }))
            }
            provider.let { p ->
                put("provider", JsonObject(buildMap<String, JsonElement> {
                    JsonHelper.putString(this, "id", p.id)
                    JsonHelper.putString(this, "name", p.name)
                    JsonHelper.putString(this, "url", p.url)
                }))
            }
            // Each alert fills its own object through Alert.putInto.
            JsonHelper.putArray(this, "alerts", JsonArray(alerts.map { a ->
                JsonObject(buildMap<String, JsonElement> {
                    a.putInto(this)
                })
            }))
        }.let { json ->
            parent.put(name, JsonObject(json))
        }

    }

    class IconInfo(
        val iconId: String,
        private val severity: String
    )

    class Area(val name: String)

    class Provider(
        val id: String,
        val name: String,
        val url: String?
    )

    override fun toString(): String {
        if (alerts.isEmpty()) return "No alerts"
        return buildString {
            for (a in alerts) {
                // This checks the builder, not the list, so newlines go only between alerts.
                if (this@buildString.isNotEmpty()) append('\n')
                append(a.toString())
            }
        }
    }

    companion object {

        // Sample alert feed
        private val sampleJson by lazy {
            JsonHelper.tryParse("""
                {
                    "provider": {
                        "name": "Deutscher Wetterdienst, Deutscher Wetterdienst, Deutscher Wetterdienst, Deutscher Wetterdienst",
                        "id": "owm",
                        "url": null
                    },
                    "alerts": [
                        {
                            "ends": "2024-12-25T14:00:00Z",
                            "icon": null,
                            "summary": "Es treten Sturmböen mit Geschwindigkeiten um 80km/h (22 m/s, 44 kn, Bft 9) anfangs aus westlicher, später aus nordwestlicher Richtung auf. In exponierten Lagen muss mit schweren Sturmböen bis 95 km/h (26 m/s, 51 kn, Bft 10) gerechnet werden.",
                            "onset": "2024-12-19T23:00:00Z",
                            "severity": "moderate",
                            "title": "STURMBÖEN",
                            "id": "2.49.0.0.276.0.DWD.PVW.1734631320000.e8ae0fbb-32f2-435f-b46d-0b5d8e3095cb.MUL:DE052:3b10473b24df3ac6a9d843eb90a4e951",
                            "expires": "2024-12-28T14:00:00Z",
                            "description": "Es treten Sturmböen mit Geschwindigkeiten um 80km/h (22 m/s, 44 kn, Bft 9) anfangs aus westlicher, später aus nordwestlicher Richtung auf.
                            In exponierten Lagen muss mit schweren Sturmböen bis 95 km/h (26 m/s, 51 kn, Bft 10) gerechnet werden.",
                            "impacts": null
                        }
                    ]
                }    
            """.trimIndent())?.let { parse ->
                parse.exception?.let { Log.error(it) }
                parse.element?.jsonObject
            }
        }

        fun parse(locationId: String, json: JsonObject?): AlertFeed? {

            // A null input gives null before anything is built.
            json ?: return null

            // Each return null inside run exits parse itself and discards the partly filled feed.
            return AlertFeed(locationId).run {

                // The area is optional: a missing object or name leaves it null.
                area = JsonHelper.getString(JsonHelper.getObjectAtPath(json, "area"), "name")?.let { Area(it) }

                val alertsJson = JsonHelper.getArray(json, "alerts") ?: let {
                    Log.error(IllegalStateException("alerts missing"))
                    return null
                }
                // An empty alerts array counts as no feed.
                if (alertsJson.size == 0) return null

                // The provider object and its id and name are required; url may be absent.
                provider = JsonHelper.getObjectAtPath(json, "provider")?.let { jp ->
                    Provider(
                        JsonHelper.getString(jp, "id") ?: let {
                            Log.error(IllegalStateException("Provider id missing"))
                            return null
                        },
                        JsonHelper.getString(jp, "name") ?: let {
                            Log.error(IllegalStateException("Provider name missing"))
                            return null
                        },
                        JsonHelper.getString(jp, "url")
                    )
                } ?: let {
                    Log.error(IllegalStateException("provider missing"))
                    return null
                }

                alerts = ArrayList<Alert>().apply {
                    for (ae in alertsJson) {
                        // Each element must be a JSON object, or the cast throws. Alerts that
                        // Alert.parse rejects are skipped. isExpired can throw for an alert with
                        // no usable expiry or end time.
                        Alert.parse(locationId, ae as JsonObject)?.let { ob ->
                            if (!ob.isExpired) this.add(ob)
                        }
                    }
                    // If every alert was rejected or expired, parse returns null.
                    if (this.isEmpty()) return null
                }

                sortedAlerts = alerts.sortedWith(Alert.comparator)

                this

            }

        }

    }

}
