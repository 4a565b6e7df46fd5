package yo.lib.mp.model.radar

import kotlinx.serialization.json.JsonElement
import rs.core.json.JsonHelper

/** The radar server's access token: when it was received (ms), how long it lasts (s), the header value built from it. */
class AuthenticationData {
    var accessToken: String? = null
    var expiresIn: Int = 0
    var timestamp: Long = 0L
    var authHeaderValue: String? = null

    companion object {
        /** The server's answer {"access_token", "expires_in"}; null without a token. */
        fun parseJson(json: JsonElement): AuthenticationData? {
            val token = JsonHelper.getString(json, "access_token") ?: return null
            val result = AuthenticationData()
            result.accessToken = token
            result.expiresIn = JsonHelper.getIntOrDefault(json, "expires_in", 0)
            return result
        }
    }
}
