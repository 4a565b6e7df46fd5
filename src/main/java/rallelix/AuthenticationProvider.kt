package rallelix

import yo.lib.mp.model.radar.AuthenticationData

/** Hands out the radar server's authentication in place of a sign-in request. */
interface AuthenticationProvider {
    fun getAuthenticationData(): AuthenticationData
}
