package model

import rs.lib.mp.pixi.GlRenderStage

/** The GL side of a view: the renderer its stage draws with. */
class GlModel(private val renderer: GlRenderStage) {
    fun getRenderer(): GlRenderStage = renderer
}
