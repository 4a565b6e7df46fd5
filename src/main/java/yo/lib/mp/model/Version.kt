package yo.lib.mp.model

/** The build's version kind: RELEASE is set by the host at start (false for debug builds). */
object Version {
    @JvmField
    var RELEASE = false
}
