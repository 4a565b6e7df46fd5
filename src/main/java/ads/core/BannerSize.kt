package ads.core

/**
 * A banner size of one ad network: the network's own size object and its width and height in
 * pixels, which each network's subclass sets.
 */
abstract class BannerSize(val native: Any) {
    var width = 0
    var height = 0
}
