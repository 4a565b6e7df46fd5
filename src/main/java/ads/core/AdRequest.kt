package ads.core

/**
 * An ad request built by an ad network's request builder; requestData is the network's own
 * request object, which only that network's loaders read.
 */
interface AdRequest {
    val requestData: Any
}
