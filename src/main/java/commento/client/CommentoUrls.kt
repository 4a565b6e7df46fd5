/*
 * Builds the URLs and headers for the comment API. The API base is derived from a domain: either
 * one passed in or the cached domain, which falls back to the environment default. All paths are
 * appended to apiUrl, which already ends with a slash, so each path is relative. The cached domain
 * is shared mutable state, so changing it changes every later URL built from apiRootUrl.
 */
package commento.client

import env.Environment
import platform.Platform

object CommentoUrls {

    private const val CONTENT_TYPE_JSON = "application/json"
    private const val ORIGIN_HEADER = "Origin"

    /**
     * Null until setCachedDomain stores a value, and reset to null when null is passed.
     */
    private var cachedDomain: String? = null

    /**
     * A non-null domain is used as given, while a null one falls back to the normalized cached
     * domain.
     */
    fun banCommenterUrl(domain: String?) =
        "${apiUrl(domain ?: Environment.normalizeDomain(getCachedDomain()))}commenter/ban"

    fun bannedListUrl(): String =
        "${apiRootUrl()}commenter/banned"

    fun unbanUrl(): String =
        "${apiRootUrl()}commenter/unban"

    /**
     * The header map has a single entry, so requests claim the landscape site as their Origin.
     */
    fun originHeaders(): Map<String, String> {
        val result = mutableMapOf<String, String>()
        result[ORIGIN_HEADER] = landscapeUrl()
        return result
    }

    fun apiRootUrl() = apiUrl(Environment.normalizeDomain(getCachedDomain()))

    fun rootListUrl(): String = "${apiRootUrl()}comment/rootlist"

    fun selfUrl() = "${apiRootUrl()}commenter/self"

    /**
     * Like the other paths, this one carries no leading slash, since apiUrl already ends with one.
     */
    fun newTokenUrl() = "${apiRootUrl()}commenter/token/new"

    fun updateNameUrl() = "${apiRootUrl()}commenter/update-name"

    fun landscapeUrl() = "${Environment.protocol()}landscape.${Platform.domain}"

    fun landscapePath(shortLandscapeId: String) = "/l/$shortLandscapeId"

    private fun oauthCallbackUrl() = "${apiRootUrl()}oauth/skyapp/callback"

    fun apiUrl(domain: String) = "${Environment.protocol()}commento.${domain}/api/"

    private fun huaweiCallbackUrl() = "${apiRootUrl()}oauth/skyapp/huawei_callback"

    /**
     * Both tokens are inserted into the query string exactly as they are passed in.
     */
    fun googleLoginUrl(commenterToken: String, googleAccessToken: String) =
        "${oauthCallbackUrl()}?commenterToken=$commenterToken&googleAccessToken=$googleAccessToken"

    fun huaweiLoginUrl(commenterToken: String, huaweiIdToken: String) =
        "${huaweiCallbackUrl()}?commenterToken=$commenterToken&idToken=$huaweiIdToken"

    // Falls back to the environment's default domain when none was set
    fun getCachedDomain() =
        cachedDomain ?: Environment.defaultDomain()

    /**
     * Passing null makes getCachedDomain fall back to the environment default again.
     */
    fun setCachedDomain(domain: String?) {
        cachedDomain = domain
    }

}
