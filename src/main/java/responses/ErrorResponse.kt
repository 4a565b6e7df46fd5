package responses

import org.json.JSONObject
import payments.ErrorResult

/**
 * A non-2xx answer; code and errorMessage come from the body's "error" object when it has one.
 */
class ErrorResponse(jsonString: String) : NetworkResponse(jsonString), ErrorResult {

    private val error = runCatching { JSONObject(jsonString).optJSONObject("error") }.getOrNull()

    val code: Int? = error?.takeIf { it.has("code") }?.optInt("code")

    val errorMessage: String? = error?.optString("message")?.ifEmpty { null }

    override fun details(): ErrorInfo? = code?.let { ErrorInfo(it, errorMessage) }
}
