package rs.lib.mp.pixi

/** The optional capabilities a stage offers, by numeric id; this build's stages offer none. */
class StageFeatures {
    private val ids = HashSet<Int>()

    fun hasFeature(id: Int): Boolean = ids.contains(id)
}
