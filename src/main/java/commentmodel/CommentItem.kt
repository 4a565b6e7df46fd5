package commentmodel

import app.commenter.CommenterStore
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The author of a comment: the commenter's id and name. */
class CommentAuthor(val hex: String, val name: String)

/** One comment of a landscape: its id, author, text, the comment it answers and its depth in the thread. */
class CommentItem(val hex: String, val author: CommentAuthor, val text: String, val parentHex: String, val depth: Int) {
    /** The signed-in commenter wrote it. */
    val isOwn: Boolean
        get() = author.hex == CommenterStore.commenterHex

    companion object {
        /** A comment of the server's list ("commentHex", "commenterHex", "markdown"), its author named in commenters. */
        fun fromJson(json: JsonObject, commenters: JsonObject?, depth: Int): CommentItem {
            fun text(obj: JsonObject?, key: String) = obj?.get(key)?.jsonPrimitive?.contentOrNull ?: ""
            val authorHex = text(json, "commenterHex")
            val name = text(commenters?.get(authorHex)?.jsonObject, "name")
            return CommentItem(text(json, "commentHex"), CommentAuthor(authorHex, name), text(json, "markdown"), text(json, "parentHex"), depth)
        }
    }
}
