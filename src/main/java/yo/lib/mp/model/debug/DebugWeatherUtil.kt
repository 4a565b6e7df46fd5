package yo.lib.mp.model.debug

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import rs.core.json.JsonHelper
import time.Clock

/**
 * Moves stored weather samples to the present, so that a saved "current" or "forecast" node reads
 * as today's weather.
 */
object DebugWeatherUtil {
    /** A copy of the current-weather node observed at [time] (ms GMT). */
    fun adjustCurrentDomStartTime(json: JsonObject, time: Long): JsonObject =
        JsonObject(json + ("time" to JsonPrimitive(Clock.format(time))))

    /**
     * A copy of the forecast node whose intervals are shifted together so that the first starts at
     * today's midnight at [timeZone] (hours from GMT).
     */
    fun adjustForecastDomStartTime(json: JsonObject, timeZone: Float): JsonObject {
        val intervals = JsonHelper.getArray(json, "intervals") ?: return json
        val first = intervals.firstOrNull()?.let { Clock.parse(JsonHelper.getString(it, "start")) } ?: return json
        val delta = Clock.toUtc(Clock.dayStartGmt(timeZone), timeZone) - first
        val shifted = intervals.map { node ->
            JsonObject((node as JsonObject).mapValues { (key, value) ->
                if (key == "start" || key == "end") JsonPrimitive(Clock.format(Clock.parse(JsonHelper.getString(node, key)) + delta)) else value
            })
        }
        return JsonObject(json + ("intervals" to JsonArray(shifted)))
    }
}
