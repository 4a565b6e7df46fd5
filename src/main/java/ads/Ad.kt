package ads

import ads.core.AdRequest

/** An app-open ad of one network; a loaded ad expires after a while (isExpired). */
interface Ad {
    fun isExpired(): Boolean

    /** True while a loaded ad waits to be shown. */
    fun isLoaded(): Boolean

    fun load(request: AdRequest, callback: AdLoadCallback)
}
