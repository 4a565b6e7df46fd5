/*
 * Stand-in for the weather part of the program's server (its host cannot be reached from here).
 * It answers the weather request the client builds (weather.WeatherLoadTask:
 * <base>/api/location?v=2&request=current|forecast&id=ID&...), on the location server stand-in's
 * loopback port, from the data in WeatherData.kt: {"w": {"providerId", "updateTime", "expireTime",
 * "current"|"forecast": {...}, "alerts": {...}}} with times in ISO GMT, made from the data's hour
 * offsets at the time of the request; with "provider", that provider's weather of the place. An
 * unknown id, request or provider gets 404. request=providers&kind=current|forecast answers the
 * providers of that kind and the stations near the place: {"providers": [...], "stations": [...]}.
 * It also takes users' weather reports (ugc.UgcWebClient: POST <base>/api/weather, a JSON object):
 * a report of a known place with its clouds or precipitation is kept in [reports] and answered 200;
 * any other report gets 400.
 */
package server.weather

import com.sun.net.httpserver.HttpExchange
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

object WeatherServer {
    private val places: JsonObject by lazy { Json.parseToJsonElement(WEATHER_JSON).jsonObject }
    private val providers: JsonObject by lazy { Json.parseToJsonElement(PROVIDERS_JSON).jsonObject }

    private const val HOUR = 3_600_000L

    /** Answers one weather request; [query] is the request's decoded parameters. */
    @JvmStatic
    fun handle(exchange: HttpExchange, query: Map<String, String>, send: (HttpExchange, Int, String) -> Unit) {
        val id = query["id"]?.removePrefix("gn ")
        val requestId = query["request"]
        val place = id?.let { places[it]?.jsonObject }?.let { p ->
            p["sameAs"]?.jsonPrimitive?.content?.let { places[it]?.jsonObject } ?: p
        }
        if (requestId == "providers" && place != null) {
            val providers = providers[query["kind"] ?: "current"] ?: JsonArray(emptyList())
            val stations = if (query["kind"] == "forecast") null else place["stations"]
            send(exchange, 200, JsonObject(mapOf("providers" to providers, "stations" to (stations ?: JsonArray(emptyList())))).toString())
            return
        }
        // Another provider's weather comes from the place's "byProvider"; one it lacks is not found.
        val provider = query["provider"]?.takeIf { it != place?.get("providerId")?.jsonPrimitive?.content }
        val source = if (provider == null) place else (place?.get("byProvider") as? JsonObject)?.get(provider) as? JsonObject
        val node = requestId?.let { source?.get(it) as? JsonObject }
        if (place == null || node == null || (requestId != "current" && requestId != "forecast")) {
            send(exchange, 404, """{"error":"weather not found"}""")
            return
        }
        val now = System.currentTimeMillis()
        val w = LinkedHashMap<String, JsonElement>()
        w["providerId"] = provider?.let { JsonPrimitive(it) } ?: place["providerId"] ?: JsonPrimitive("stub")
        w["updateTime"] = JsonPrimitive(format(now))
        w["expireTime"] = JsonPrimitive(format(now + hours(node["expireHours"]) ))
        w[requestId] = withTimes(node, now)
        if (requestId == "current") (place["alerts"] as? JsonObject)?.let { w["alerts"] = withTimes(it, now) }
        send(exchange, 200, JsonObject(mapOf("w" to JsonObject(w))).toString())
    }

    /** Replaces every "<name>Hour" offset with "<name>" as an ISO time, and drops "expireHours". */
    private fun withTimes(element: JsonElement, now: Long): JsonElement = when (element) {
        is JsonObject -> JsonObject(LinkedHashMap<String, JsonElement>().also { out ->
            for ((key, value) in element) {
                when {
                    key == "expireHours" -> {}
                    key.endsWith("Hour") -> out[key.removeSuffix("Hour")] = JsonPrimitive(format(now + hours(value)))
                    else -> out[key] = withTimes(value, now)
                }
            }
        })
        is JsonArray -> JsonArray(element.map { withTimes(it, now) })
        else -> element
    }

    private fun hours(value: JsonElement?): Long = ((value?.jsonPrimitive?.double ?: 0.0) * HOUR).toLong()

    private fun format(time: Long): String {
        val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        f.timeZone = TimeZone.getTimeZone("GMT")
        return f.format(time)
    }

    /** The reports taken, newest last. */
    @JvmStatic
    val reports: MutableList<JsonObject> = java.util.Collections.synchronizedList(ArrayList())

    /** Takes one weather report. */
    @JvmStatic
    fun report(exchange: HttpExchange, send: (HttpExchange, Int, String) -> Unit) {
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val report = if (exchange.requestMethod == "POST") runCatching { Json.parseToJsonElement(body).jsonObject }.getOrNull() else null
        val id = report?.get("locationId")?.jsonPrimitive?.content?.removePrefix("gn:")?.removePrefix("gn ")
        if (report == null || id == null || places[id] == null || (report["clouds"] == null && report["precipitation"] == null)) {
            send(exchange, 400, """{"error":"empty or unknown report"}""")
            return
        }
        reports.add(report)
        send(exchange, 200, """{"ok":true}""")
    }
}
