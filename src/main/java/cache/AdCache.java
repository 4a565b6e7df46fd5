package cache;

/**
 * The ads kept for one placement (ads.core.PlacementConfig's cache). The placement only creates
 * it: no file puts an ad in it or reads one.
 */
public class AdCache {
}
