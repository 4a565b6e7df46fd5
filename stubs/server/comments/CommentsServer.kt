/*
 * Stand-in for the program's comment server (a Commento server at commento.<root domain>, which
 * cannot be reached from here). Serves the API CommentoWebClient calls (CommentoWebService: POST
 * <base>/api/comment/new, delete, subtree, context; commenter/self, block, blocked, unblock) and
 * the moderator's calls that CommentoUrls builds (commenter/ban, banned, unban), each a JSON object
 * in and out, with comments, blocks and bans kept in memory. Any token is a commenter: its hex is
 * derived from the token. Bound to loopback on a free port. The client addresses the
 * server by name (http://commento.<domain>/api/), so the stand-in also takes requests in proxy
 * form (absolute URI): a caller routes the client's requests to it as an HTTP proxy
 * (http.proxyHost/http.proxyPort), whatever the domain.
 */
package server.comments

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.InetSocketAddress
import java.security.MessageDigest

/**
 * Answers each request under /api/ by reading its JSON body (a blank body counts as an empty
 * object), taking the call name from the path after /api/, and running answer while holding this
 * object's lock, so the comment list, the per-commenter block sets and the ban set change one
 * request at a time; an unknown call gets 404. Comments, blocks and bans live only in memory and
 * outlast stop, unlike a Commento server, which keeps them in its PostgreSQL database. A deleted
 * comment drops out of subtree but context still finds it.
 */
class CommentsServer {
    private class Comment(
        val commentHex: String, val commenterHex: String, val path: String, val parentHex: String,
        val markdown: String, val creationDate: Long,
    ) {
        var deleted = false
    }

    private val comments = ArrayList<Comment>()
    private val blocks = HashMap<String, MutableSet<String>>()
    private val bans = LinkedHashSet<String>()
    private var server: HttpServer? = null

    /** Starts on 127.0.0.1 on a free port; returns the port. */
    fun start(): Int {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/api/") { exchange -> handle(exchange) }
        s.start()
        server = s
        return s.address.port
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) = exchange.use {
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val request = if (body.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(body).jsonObject
        val path = exchange.requestURI.path.substringAfter("/api/")
        val answer = synchronized(this) { answer(path, request) }
        if (answer == null) send(exchange, 404, """{"success":false,"message":"no such call"}""")
        else send(exchange, 200, answer.toString())
    }

    private fun answer(call: String, request: JsonObject): JsonObject? {
        fun str(key: String) = request[key]?.jsonPrimitive?.contentOrNull ?: ""
        val self = commenterHexOf(str("commenterToken"))
        return when (call) {
            "commenter/self" -> ok(
                "commenter" to JsonObject(mapOf("commenterHex" to JsonPrimitive(self), "name" to JsonPrimitive("Commenter " + self.take(6))))
            )
            "comment/new" -> {
                if (str("markdown").isBlank()) return fail("comment is empty")
                val hex = hexOf("comment-" + comments.size + "-" + System.nanoTime())
                comments.add(Comment(hex, self, str("path"), str("parentHex").ifEmpty { "root" }, str("markdown"), System.currentTimeMillis()))
                ok("commentHex" to JsonPrimitive(hex))
            }
            "comment/delete" -> {
                val comment = comments.firstOrNull { it.commentHex == str("commentHex") && !it.deleted } ?: return fail("no such comment")
                if (comment.commenterHex != self) return fail("not the commenter's comment")
                comment.deleted = true
                ok()
            }
            "comment/subtree" -> {
                val blocked = blocks[self].orEmpty()
                val list = comments.filter {
                    !it.deleted && it.path == str("path") && it.parentHex == str("parentHex").ifEmpty { "root" } && it.commenterHex !in blocked
                }
                ok(
                    "comments" to JsonArray(list.map { toJson(it) }),
                    "commenters" to JsonObject(list.map { it.commenterHex }.distinct().associateWith {
                        JsonObject(mapOf("commenterHex" to JsonPrimitive(it), "name" to JsonPrimitive("Commenter " + it.take(6))))
                    })
                )
            }
            "comment/context" -> {
                val comment = comments.firstOrNull { it.commentHex == str("commentHex") } ?: return fail("no such comment")
                ok("path" to JsonPrimitive(comment.path), "parentHex" to JsonPrimitive(comment.parentHex))
            }
            "commenter/block" -> {
                blocks.getOrPut(self) { LinkedHashSet() }.add(str("commenterHex"))
                ok()
            }
            "commenter/blocked" -> ok("commenters" to JsonArray(blocks[self].orEmpty().map {
                JsonObject(mapOf("commenterHex" to JsonPrimitive(it), "name" to JsonPrimitive("Commenter " + it.take(6))))
            }))
            "commenter/unblock" -> {
                blocks[self]?.remove(str("commenterHex"))
                ok()
            }
            "commenter/ban" -> {
                bans.add(str("commenterHex"))
                ok()
            }
            "commenter/banned" -> ok("commenters" to JsonArray(bans.map {
                JsonObject(mapOf("commenterHex" to JsonPrimitive(it), "name" to JsonPrimitive("Commenter " + it.take(6))))
            }))
            "commenter/unban" -> {
                bans.remove(str("commenterHex"))
                ok()
            }
            else -> null
        }
    }

    private fun toJson(c: Comment) = JsonObject(mapOf(
        "commentHex" to JsonPrimitive(c.commentHex), "commenterHex" to JsonPrimitive(c.commenterHex),
        "markdown" to JsonPrimitive(c.markdown), "parentHex" to JsonPrimitive(c.parentHex),
        "creationDate" to JsonPrimitive(c.creationDate),
    ))

    private fun ok(vararg fields: Pair<String, JsonElement>) = JsonObject(mapOf("success" to JsonPrimitive(true)) + fields)

    private fun fail(message: String) = JsonObject(mapOf("success" to JsonPrimitive(false), "message" to JsonPrimitive(message)))

    private fun commenterHexOf(token: String) = hexOf("commenter-$token")

    private fun hexOf(text: String) =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun send(exchange: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
