package rs.lib.mp.pixi

/** A sprite of the display tree: a textured image (see README, "Engine names"). */
typealias Sprite = SubTextureImage
