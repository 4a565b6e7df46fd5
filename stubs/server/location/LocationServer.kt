/*
 * Stand-in for the program's location server (its host cannot be reached from here). Serves the
 * location API the client calls (ServerConfig: <base>/api/location?...&id=ID or &lat=..&lon=..),
 * answering {"l": node} from the places in Places.kt: by id, or the nearest place to the
 * coordinates. An unknown id gets 404. Bound to loopback on a free port; the client is pointed at
 * it by the debug option "yoserverName" (options.json: {"debug": {"yoserverName": <base URL>}}).
 * Weather requests (a "request" parameter) are answered by the weather stand-in, WeatherServer;
 * landscape files (/l/...) by LandscapeFileServer.
 */
package server.location

import server.appdata.AppdataFileServer
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import server.landscape.LandscapeFileServer
import server.landscape.ShowcaseServer
import server.weather.WeatherServer
import java.net.InetSocketAddress
import java.net.URLDecoder

object LocationServer {
    /** The places it knows (Places.kt), each its "l" node; the device's geocoder stand-in finds them by name too. */
    val places: List<JsonObject> by lazy {
        Json.parseToJsonElement(PLACES_JSON).jsonArray.map { it.jsonObject }
    }

    /** Starts a server on 127.0.0.1 on a free port and returns its base URL ("http://127.0.0.1:PORT"). */
    @JvmStatic
    fun start(): String {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/l/showcase") { exchange -> ShowcaseServer.handle(exchange) }
        server.createContext("/api/location") { exchange -> handle(exchange) }
        server.createContext("/api/weather") { exchange -> exchange.use { WeatherServer.report(it, ::send) } }
        server.createContext("/l/") { exchange -> LandscapeFileServer.handle(exchange) }
        server.createContext("/appdata/") { exchange -> AppdataFileServer.handle(exchange) }
        server.start()
        return "http://127.0.0.1:" + server.address.port
    }

    private fun handle(exchange: HttpExchange) {
        exchange.use {
            val query = parseQuery(exchange.requestURI.rawQuery)
            // Weather requests go to the same API, with the kind of weather in "request".
            if (query["request"] != null) return WeatherServer.handle(exchange, query, ::send)
            val id = query["id"]
            val place = when {
                id != null -> places.firstOrNull { it["id"]?.jsonPrimitive?.content == id.removePrefix("gn ") }
                query["lat"] != null && query["lon"] != null ->
                    nearest(query.getValue("lat").toDouble(), query.getValue("lon").toDouble())
                else -> null
            }
            if (place == null) {
                send(exchange, 404, """{"error":"location not found"}""")
            } else {
                send(exchange, 200, JsonObject(mapOf("l" to place)).toString())
            }
        }
    }

    private fun nearest(lat: Double, lon: Double): JsonObject? = places.minByOrNull {
        val dLat = it.getValue("lat").jsonPrimitive.double - lat
        val dLon = it.getValue("lon").jsonPrimitive.double - lon
        dLat * dLat + dLon * dLon
    }

    private fun parseQuery(raw: String?): Map<String, String> {
        if (raw.isNullOrEmpty()) return emptyMap()
        return raw.split("&").associate {
            val i = it.indexOf('=')
            if (i < 0) URLDecoder.decode(it, "UTF-8") to ""
            else URLDecoder.decode(it.substring(0, i), "UTF-8") to URLDecoder.decode(it.substring(i + 1), "UTF-8")
        }
    }

    private fun send(exchange: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
