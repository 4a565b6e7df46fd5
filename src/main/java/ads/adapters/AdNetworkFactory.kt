/*
 * Maps network identifiers to ad loader factories, with one fixed default.
 */
package ads.adapters

import ads.AdLoaderFactory

class AdNetworkFactory {
    fun createDefaultAdapter(): AdLoaderFactory {
        return AdMobProvider()
    }

    /**
     * Matching is exact and case-sensitive, and unknown identifiers yield null.
     */
    fun createAdapter(networkId: String): AdLoaderFactory? {
        return when (networkId) {
            "myTarget" -> MyTargetAdNetwork()
            "yandex" -> YandexAdNetwork()
            else -> null
        }
    }
}
