package ads

/** What a native ad load ended with: errorCode is the network's code, 0 when the ad loaded. */
class AdLoadResult {
    var errorCode = 0
}
