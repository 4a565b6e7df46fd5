package host

import ads.adapters.AdNetworkFactory
import ads.AdLoaderFactory
import platform.Platform

/** The ad networks activities load ads from: made once at the host's load, when the edition shows ads. */
class ActivityAdvertisingFactory {
    var networks: List<AdLoaderFactory> = emptyList()
        private set

    fun init() {
        if (!Platform.hasAds()) return
        val factory = AdNetworkFactory()
        networks = listOfNotNull(factory.createDefaultAdapter(), factory.createAdapter("yandex"), factory.createAdapter("myTarget"))
    }
}
