package rs.lib.mp.pixi

/**
 * Loads a sprite tree of the UI ("ui/<name>.png" and "ui/<name>.bin", see [SpriteTreeDiskLoadTask])
 * while the caller waits, for controls that build from it right away.
 */
object SpriteTreeLoader {
    fun load(renderer: GlRenderStage, name: String): SpriteTreeDiskLoadTask {
        val task = SpriteTreeDiskLoadTask(renderer, "ui/$name", 2)
        task.start()
        // The task starts its two loads through the thread's queue: run them now.
        task.threadController.flush()
        check(task.isSuccess) { "sprite tree $name not loaded: ${task.error}" }
        return task
    }
}
