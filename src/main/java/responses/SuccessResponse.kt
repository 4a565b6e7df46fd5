package responses

import org.json.JSONObject

/**
 * A 2xx answer. Its body may still carry an "error" object (codes 5 and 511 are auth failures).
 */
open class SuccessResponse(jsonString: String) : NetworkResponse(jsonString) {

    fun errorInfo(): ErrorInfo? {
        val error = runCatching { JSONObject(jsonString).optJSONObject("error") }.getOrNull() ?: return null
        return ErrorInfo(error.optInt("code"), error.optString("message").ifEmpty { null })
    }
}
