package sprites

import rs.lib.mp.pixi.UiAtlas

/** A stage's source of UI sprites (labels, icons), drawn from the stage's UI texture atlas. */
interface SpriteSystem {
    fun setAtlas(atlas: UiAtlas)

    fun dispose()
}
