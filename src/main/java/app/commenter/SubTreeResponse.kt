package app.commenter

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import rs.core.json.JsonHelper

/**
 * The comments of a page under one parent, each a JSON object ("commentHex", "commenterHex",
 * "markdown", "parentHex", "creationDate"), and the commenters they name by hex. domain is the
 * server domain the list came from (null: the default one).
 */
class SubTreeResponse(val success: Boolean, val comments: List<JsonObject>, val commenters: JsonObject?) {
    var domain: String? = null

    companion object {
        fun fromJson(json: JsonObject): SubTreeResponse = SubTreeResponse(
            JsonHelper.getBoolean(json, "success"),
            JsonHelper.getArray(json, "comments")?.map { it.jsonObject } ?: emptyList(),
            JsonHelper.getObjectAtPath(json, "commenters")
        )
    }
}
