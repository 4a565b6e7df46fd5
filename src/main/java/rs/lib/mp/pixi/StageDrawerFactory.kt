package rs.lib.mp.pixi

import spriteimpl.SpriteSystemImpl
import sprites.SpriteSystem

/**
 * Creates a stage's sprite system as SpriteSystemImpl over the renderer.
 */
object StageDrawerFactory {
    fun createDrawer(renderer: GlRenderStage): SpriteSystem {
        return SpriteSystemImpl(renderer)
    }
}
