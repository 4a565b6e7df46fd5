package yo.lib.mp.model.radar

import app.thread.Clock
import rallelix.radar.RallelixRetrofitWebClient
import rs.core.RsError
import rs.core.json.JsonHelper
import rs.core.task.ScopedTask
import kotlinx.serialization.json.JsonObject

/**
 * Loads the radar server's capabilities off the main thread: it signs in with the server login
 * (an empty one when the credentials can't be decoded), then reads the capabilities with the token.
 */
class CapabilitiesLoadTask(private val baseUrl: String, private val login: String, private val password: String) :
    ScopedTask(Clock.getScope()) {

    class Result(val authenticationData: AuthenticationData?, val capabilities: Capabilities?)

    var result: Result? = null
        private set

    override fun doRun() {
        try {
            val client = RallelixRetrofitWebClient(baseUrl)
            val auth = client.authenticate(login, password)
            auth?.timestamp = System.currentTimeMillis()
            auth?.authHeaderValue = "Bearer ${auth?.accessToken}"
            val text = client.getCapabilities(auth?.authHeaderValue ?: "")
            val json = JsonHelper.parseObjectOrNull(text)
            if (json == null) {
                errorFinish(RsError("error", "Radar capabilities not loaded", "url=$baseUrl"))
                return
            }
            result = Result(auth, Capabilities(CapabilitiesData(json as JsonObject), System.currentTimeMillis()))
        } catch (e: Exception) {
            errorFinish(RsError("error", e.message, "url=$baseUrl"))
        }
    }

    fun setOnFinishCallbackFun(callback: () -> Unit) {
        onFinishCallback = { callback() }
    }
}
