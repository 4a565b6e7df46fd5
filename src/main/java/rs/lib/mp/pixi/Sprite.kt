package rs.lib.mp.pixi

/** The engine's sprite: a picture of the sprite tree, held by SubTextureImage. */
typealias Sprite = SubTextureImage
