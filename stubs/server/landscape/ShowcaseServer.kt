/*
 * Stand-in for the landscape server's showcase (its host cannot be reached from here). Answers
 * "<base>/l/showcase" with the showcase's groups of landscapes below ({"groups": [{"id", "name",
 * "premium", "landscapes": [{"id", "name", "downloads", "premium", "water", "views"}]}]}), some
 * of them premium; any other path under /l (a landscape's files, thumbnails) gets 404: no
 * landscape files are served. Served on the location server's port, since the program derives the
 * landscape server from the same server setting (LandscapeServer: "<yoserverName>/l").
 */
package server.landscape

import com.sun.net.httpserver.HttpExchange

object ShowcaseServer {
    private val SHOWCASE = """
        {"groups": [
          {"id": 1, "name": "Mountains", "premium": false, "landscapes": [
            {"id": 634, "name": "Alpine lake", "downloads": 1200, "premium": false, "water": true, "views": ["day", "night"]},
            {"id": 712, "name": "Glacier", "downloads": 800, "premium": true, "water": false, "views": ["day"]}
          ]},
          {"id": 13, "name": "Popular", "premium": true, "landscapes": [
            {"id": 901, "name": "Harbour", "downloads": 5400, "premium": true, "water": true, "views": ["day", "night"]},
            {"id": 902, "name": "Old town", "downloads": 4100, "premium": false, "water": false, "views": ["day"]}
          ]}
        ]}
    """.trimIndent()

    fun handle(exchange: HttpExchange) {
        exchange.use {
            val found = exchange.requestURI.path.trimEnd('/') == "/l/showcase"
            val bytes = (if (found) SHOWCASE else """{"error":"not found"}""").toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(if (found) 200 else 404, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }
}
