package rs.lib.mp.pixi

/** A loaded sprite tree that its holder builds from; dispose releases the tree and its texture. */
class SpriteTreeRef(private val task: RendererTask) {
    fun requireTree(): SpriteTree = task.requireDrawer()

    fun dispose() = task.dispose()
}
