/*
 * Stand-in for the radar tile server (its host cannot be reached from here, and its credentials
 * stay hidden). Serves what the radar client calls, relative to the base URL it returns:
 * POST auth (any login, the empty one too) gives a token; capabilities lists each layer's frames
 * (the last FRAME_COUNT ten-minute steps up to now, the latest current) and zoom range; and
 * tiles/<z>/<x>/<y>?time=<frame>&layer=<layer> draws the tile's rain from the request: a band that
 * moves east with time, in the legend's colours, as a 256-pixel PNG. A request without a token it
 * gave gets 401, an unreadable time 400 "Invalid date format", a frame time it does not have, a
 * zoom outside the layer's range or a tile outside the layer's area 404.
 * The program is pointed at it by the debug option "mapServerUrl" (options.json).
 */
package server.radar

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.sin
import kotlin.math.sinh

object RadarServer {
    /** A layer: its id in the capabilities and in tile requests, and the area it has tiles for. */
    private class Layer(val id: String, val layerId: Int, val south: Double, val west: Double, val north: Double, val east: Double)

    private val layers = listOf(
        Layer("nws_radar", 1, 24.0, -125.0, 50.0, -66.0),
        Layer("na_radar", 2, 24.0, -125.0, 50.0, -66.0),
        Layer("eu_radar", 3, 34.0, -25.0, 72.0, 40.0),
        Layer("au_radar", 4, -45.0, 112.0, -10.0, 155.0),
        Layer("east_asia_radar", 5, 18.0, 100.0, 50.0, 146.0),
        Layer("precip_15min", 6, -60.0, -180.0, 75.0, 180.0)
    )
    private const val FRAME_COUNT = 8
    private const val STEP_MS = 10 * 60_000L
    private const val MIN_ZOOM = 3
    private const val MAX_ZOOM = 10
    private val tokens = java.util.Collections.synchronizedSet(HashSet<String>())

    /** Tile requests answered, as "<layer>/<z>/<x>/<y> <code>". */
    val requests = java.util.Collections.synchronizedList(ArrayList<String>())

    /** Starts the server on 127.0.0.1 on a free port; returns its base URL ("http://127.0.0.1:PORT/"). */
    @JvmStatic
    fun start(): String {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.executor = java.util.concurrent.Executors.newFixedThreadPool(4)
        server.start()
        return "http://127.0.0.1:" + server.address.port + "/"
    }

    private fun formatter() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("GMT") }

    private fun frames(): List<Long> {
        val last = System.currentTimeMillis() / STEP_MS * STEP_MS
        return (FRAME_COUNT - 1 downTo 0).map { last - it * STEP_MS }
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/')
        if (path == "auth" && exchange.requestMethod == "POST") {
            val token = UUID.randomUUID().toString()
            tokens.add(token)
            return send(exchange, 200, """{"access_token":"$token","expires_in":3600}""".toByteArray(), "application/json")
        }
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (token == null || token !in tokens) return send(exchange, 401, "Unauthorized".toByteArray(), "text/plain")
        if (path == "capabilities") return send(exchange, 200, capabilities().toByteArray(), "application/json")
        val parts = path.split("/")
        if (parts.size == 4 && parts[0] == "tiles") {
            val query = parseQuery(exchange.requestURI.rawQuery)
            val (z, x, y) = parts.drop(1).map { it.toIntOrNull() ?: -1 }
            val layer = query["layer"]?.toIntOrNull() ?: -1
            val code = tile(exchange, layer, z, x, y, query["time"] ?: "")
            requests.add("$layer/$z/$x/$y $code")
            return
        }
        send(exchange, 404, "Not found".toByteArray(), "text/plain")
    }

    private fun capabilities(): String {
        val times = frames().joinToString(",") { "\"" + formatter().format(it) + "\"" }
        val entries = layers.joinToString(",") {
            """"${it.id}":{"times":{"available":[$times],"current":${FRAME_COUNT - 1}},"extent":{"minZoom":$MIN_ZOOM,"maxZoom":$MAX_ZOOM}}"""
        }
        return """{"layers":{$entries}}"""
    }

    private fun parseQuery(raw: String?): Map<String, String> = (raw ?: "").split("&").filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun tile(exchange: HttpExchange, layerId: Int, z: Int, x: Int, y: Int, timeText: String): Int {
        val time = try {
            formatter().parse(timeText).time
        } catch (e: Exception) {
            send(exchange, 400, "Invalid date format: $timeText".toByteArray(), "text/plain")
            return 400
        }
        val layer = layers.firstOrNull { it.layerId == layerId }
        val n = 1 shl z.coerceIn(0, 30)
        val west = x.toDouble() / n * 360.0 - 180.0
        val east = (x + 1).toDouble() / n * 360.0 - 180.0
        val north = latOf(y, n)
        val south = latOf(y + 1, n)
        val inArea = layer != null && west >= layer.west && east <= layer.east && south >= layer.south && north <= layer.north
        if (time !in frames() || z !in MIN_ZOOM..MAX_ZOOM || !inArea) {
            send(exchange, 404, "No tile".toByteArray(), "text/plain")
            return 404
        }
        send(exchange, 200, png(x, y, z, time), "image/png")
        return 200
    }

    private fun latOf(y: Int, n: Int): Double = Math.toDegrees(atan(sinh(PI * (1.0 - 2.0 * y / n))))

    /** The rain over the tile: ARGB rows, transparent where there is none. */
    private fun png(x: Int, y: Int, z: Int, time: Long): ByteArray {
        val colors = intArrayOf(0x00e182, 0x00a541, 0x008737, 0xffeb00, 0xb40000)
        val shift = (time / STEP_MS % 1000) * 6.0
        val raw = ByteArrayOutputStream()
        for (py in 0 until 256) {
            raw.write(0)
            for (px in 0 until 256) {
                val wx = (x * 256 + px).toDouble() / (1 shl z) * 64
                val wy = (y * 256 + py).toDouble() / (1 shl z) * 64
                val v = sin((wx - shift) / 40.0) * sin(wy / 55.0)
                val level = ((v - 0.3) / 0.7 * colors.size).toInt()
                val c = if (v > 0.3) colors[level.coerceIn(0, colors.size - 1)] else 0
                raw.write(c shr 16 and 255); raw.write(c shr 8 and 255); raw.write(c and 255); raw.write(if (v > 0.3) 180 else 0)
            }
        }
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        val header = ByteArrayOutputStream().apply { writeInt(256); writeInt(256); write(byteArrayOf(8, 6, 0, 0, 0)) }
        chunk(out, "IHDR", header.toByteArray())
        chunk(out, "IDAT", ByteArrayOutputStream().also { DeflaterOutputStream(it).use { d -> d.write(raw.toByteArray()) } }.toByteArray())
        chunk(out, "IEND", ByteArray(0))
        return out.toByteArray()
    }

    private fun ByteArrayOutputStream.writeInt(v: Int) {
        write(v ushr 24); write(v ushr 16 and 255); write(v ushr 8 and 255); write(v and 255)
    }

    private fun chunk(out: ByteArrayOutputStream, type: String, data: ByteArray) {
        out.writeInt(data.size)
        val body = type.toByteArray() + data
        out.write(body)
        out.writeInt(CRC32().apply { update(body) }.value.toInt())
    }

    private fun send(exchange: HttpExchange, code: Int, body: ByteArray, type: String) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}
