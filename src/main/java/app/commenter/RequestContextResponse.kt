package app.commenter

import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonHelper

/** Where a comment is: the page (path) and the comment it answers ("root" for the top level). */
class RequestContextResponse(val success: Boolean, val path: String?, val parentHex: String?) {
    companion object {
        fun fromJson(json: JsonObject): RequestContextResponse = RequestContextResponse(
            JsonHelper.getBoolean(json, "success"),
            JsonHelper.getString(json, "path"),
            JsonHelper.getString(json, "parentHex")
        )
    }
}
