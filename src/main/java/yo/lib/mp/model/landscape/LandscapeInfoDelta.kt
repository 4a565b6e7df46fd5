package yo.lib.mp.model.landscape

/** What changed in a [LandscapeInfo] since its last apply(). */
class LandscapeInfoDelta {
    /** Everything may have changed. */
    var all: Boolean = false

    /** The manifest changed. */
    var manifest: Boolean = false

    /** A time-related value changed. */
    var timeChanged: Boolean = false
}
