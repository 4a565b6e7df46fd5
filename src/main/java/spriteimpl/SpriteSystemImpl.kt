package spriteimpl

import rs.lib.mp.pixi.GlRenderStage
import rs.lib.mp.pixi.UiAtlas
import sprites.SpriteSystem

/** The sprite system of one renderer; the atlas belongs to the stage, which releases it. */
class SpriteSystemImpl(val renderer: GlRenderStage) : SpriteSystem {
    var atlas: UiAtlas? = null
        private set

    override fun setAtlas(atlas: UiAtlas) {
        this.atlas = atlas
    }

    override fun dispose() {
        atlas = null
    }
}
