/*
 * Fetches radar tile bytes and authenticates on demand. getTile calls ensureAuthenticated when the
 * model's authentication data is not valid. authenticate caches the token with its fetch time,
 * builds the bearer header and publishes it on the model, where getTile then reads it.
 */
package rallelix.radar

import logging.Logger
import analytics.Analytics
import time.Clock
import debug.DebugFlags
import rs.core.severe
import kotlinx.serialization.SerializationException
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.radar.AuthenticationData

class RadarTileProvider(private val webClient: RallelixRetrofitWebClient) {

    private var authData: AuthenticationData? = null

    /**
     * Auth stays valid while the whole seconds elapsed stay below expiresIn. With expiresIn 3600
     * and 3600999 ms elapsed, the division truncates to 3600, which is no longer valid. Null data
     * counts as invalid.
     */
    private fun isAuthValid(): Boolean {
        return (Clock.currentTimeMillis() - (authData?:return false).timestamp) / 1000L < authData!!.expiresIn
    }

    private fun authenticate(): Boolean{
        if (authData != null && isAuthValid()) return true
        // Cleared first so that a failed or throwing request leaves no stale token cached.
        authData = null
        val model = YoModel
        val authData = webClient.authenticate(model.radar.serverLogin, model.radar.serverPassword)
        logEvent("auth")
        Logger.info("Radar::RallelixWebClient", "authenticate: success=${authData != null}")
        if (authData != null) {
            authData.timestamp = Clock.currentTimeMillis()
            this.authData = authData
            this.authData!!.authHeaderValue = "Bearer ${this.authData!!.accessToken}"
            model.radar.authenticationData = this.authData
            return true
        }
        return false
    }

    private fun logEvent(action: String) {
        Analytics.trackEvent("radar_rallelix", mapOf("action" to action))
    }

    fun getTile(x: Int, y: Int, z: Int, id: Int, time: String): ByteArray? {
        val model = YoModel
        if (!model.radar.isAuthenticationDatValid()) {
            if (!ensureAuthenticated()) return null
        }
        // Missing data or a missing header gives null instead of a request with no auth.
        val authHeaderValue = (model.radar.authenticationData ?: return null).authHeaderValue ?: return null
        return try {
            webClient.getTile(z, x, y, time, id, authHeaderValue).also { logEvent("tile") }
        } catch (e: Exception) {
            severe(e)
            null
        }
    }

    fun ensureAuthenticated(): Boolean {
        try {
            return authenticate()
        } catch (e: SerializationException) {
            // In debug builds a malformed auth response throws; otherwise it is reported and the
            // method returns false.
            if (DebugFlags.isDebug) {
                throw IllegalStateException(e)
            }
            severe(e)
        } catch (e: Exception) {
            severe(e)
        }
        return false
    }

    companion object {

    }
}
