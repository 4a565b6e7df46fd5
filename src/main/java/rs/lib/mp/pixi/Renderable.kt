package rs.lib.mp.pixi

/** A display object that draws itself with GL instead of going through the batch. */
interface Renderable {
    fun draw(renderer: GlRenderStage)
}
