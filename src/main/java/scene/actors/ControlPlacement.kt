package scene.actors

/**
 * A plain class, so caches keyed by it compare by instance identity.
 */
class ControlPlacement(val fontName: String, val fontSize: Int) {
    var locale: String? = null
    var name: String? = null

    companion object
}
