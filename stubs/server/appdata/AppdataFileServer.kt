/*
 * Stand-in for the appdata server's files (yo.lib.mp.model.appdata.AppdataServer: <base>/appdata/<path>,
 * the base following the program's server setting, debug "yoserverName" in options.json). It holds
 * the country flags, flag/<height>/<country code>.png: a placeholder picture twice as wide as high,
 * in two stripes whose colours are made from the code's letters, so that flags of two countries
 * differ. Anything else gets 404. Served on the location stand-in's port (LocationServer.start()).
 */
package server.appdata

import com.sun.net.httpserver.HttpExchange
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

object AppdataFileServer {
    private val FLAG = Regex("flag/(\\d+)/([a-z]{2})\\.png")

    fun handle(exchange: HttpExchange) {
        exchange.use {
            val match = FLAG.matchEntire(exchange.requestURI.path.removePrefix("/appdata/"))
            val height = match?.groupValues?.get(1)?.toInt()
            if (match == null || height == null || height !in 1..1024) {
                exchange.sendResponseHeaders(404, -1)
                return
            }
            val body = flag(match.groupValues[2], height)
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
    }

    private fun flag(code: String, height: Int): ByteArray {
        val top = stripe(code[0])
        val bottom = stripe(code[1])
        val image = BufferedImage(height * 2, height, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until height) for (x in 0 until height * 2) image.setRGB(x, y, if (y < height / 2) top else bottom)
        val out = ByteArrayOutputStream()
        ImageIO.write(image, "png", out)
        return out.toByteArray()
    }

    /** A strong colour for a letter: the letters go round the colour wheel. */
    private fun stripe(letter: Char): Int = java.awt.Color.HSBtoRGB((letter - 'a') / 26f, 0.8f, 0.9f) and 0xFFFFFF
}
