package rs.lib.mp.pixi

/** A display object that draws itself with GL instead of going through the batch. */
interface Renderable {
    fun draw(renderer: GlRenderStage): Unit = render(renderer)

    /** [draw] under the name some display objects implement; a class implements one of the two. */
    fun render(renderer: GlRenderStage): Unit = draw(renderer)
}
