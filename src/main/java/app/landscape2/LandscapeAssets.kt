package app.landscape2

import rs.lib.mp.pixi.SpriteTree

/** The pictures a landscape's parts share: the scene's sprite tree, set by the part that loads it. */
class LandscapeAssets {
    val sceneAssets = SceneAssets()

    /** The assets themselves, as the landscape's bundle. */
    val bundle: LandscapeAssets
        get() = this

    class SceneAssets {
        val textureBank = TextureBank()
    }

    class TextureBank {
        var tree: SpriteTree? = null
    }
}
