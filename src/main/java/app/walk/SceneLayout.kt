package app.walk

import util.Bounds

/** Where the arena's fixed objects stand, as seen on its levels. */
class SceneLayout {
    /**
     * The x range on a level at depth [levelZ] that an object standing over [key] at depth [z] hides
     * from view: its range seen from the camera, carried back to the level's depth.
     */
    fun createBounds(key: Bounds, z: Float, levelZ: Float): Bounds = Bounds(key.min * levelZ / z, key.max * levelZ / z)
}
