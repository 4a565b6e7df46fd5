package adcore

/**
 * The reward an ad network grants after a rewarded ad, wrapping the network's own reward object.
 */
interface RewardContent
