package yo.lib.mp.model.ad

import ads.AdProvider

/**
 * The ad networks the model requests ads from: the primary network (set by the host at start) and
 * the network in use, which is the primary one unless the Russian network replaces it.
 */
object YoAdvertisingAccess {
    var primaryAdvertising: AdProvider? = null

    var advertising: AdProvider? = null
}
