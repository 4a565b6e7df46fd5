/*
 * Loads a sprite tree from two sibling files, path.png for the texture and path.bin for the
 * display object data, as two child tasks of one composite task. When the task succeeds, the
 * texture is named after the path and paired with the data in a new SpriteTree, which becomes the
 * task's drawer. On failure the loaded texture, if any, is released.
 */
package rs.lib.mp.pixi

import fb.DisplayObjectData
import fb.BinLoadTask
import fb.FbLoader
import locator.PathLocator
import logging.Log
import rs.core.task.TaskEvent

class SpriteTreeDiskLoadTask(renderer: GlRenderStage, private val path: String, private val loadPriority: Int): RendererTask(renderer) {

    private lateinit var textureLoadTask: TextureTask

    private lateinit var dobTreeTask: BinLoadTask

    private var displayObject: DisplayObjectData? = null

    init {
        name = "SpriteTreeDiskLoadTask(), path=$path"
    }

    /**
     * If the renderer is already disposed the task cancels and no child task is made, so both
     * lateinit fields stay unset.
     */
    override fun doInit() {
        if (renderer.isDisposed()) {
            cancel()
            return
        }
        textureLoadTask = ImageFactory.createImageFromLocator(renderer, PathLocator("$path.png")).apply {
            priority = loadPriority
            // The texture task takes this task's useCache setting and the priority given to the
            // constructor.
            useCache = this@SpriteTreeDiskLoadTask.useCache
            this@SpriteTreeDiskLoadTask.add(this)
        }

        dobTreeTask = FbLoader.createTask(PathLocator("$path.bin"), "FbDisplayObject").apply {
            this@SpriteTreeDiskLoadTask.add(this)
        }
    }

    override fun doFinish(event: TaskEvent) {
        super.doFinish(event)
        // Nothing is built when the task never started.
        if (!isStarted) return
        if (isSuccess) {
            // Success without data is treated as a broken state: the child's error and cancel
            // flags are logged before throwing.
            if (dobTreeTask.resource == null) {
                Log.putString("dobTreeTask.error", "${dobTreeTask.error}")
                Log.putBoolean("dobTreeTask.isCancelled", dobTreeTask.isCancelled)
                Log.putBoolean("isCancelled", this.isCancelled)
                throw IllegalStateException("fbObject is null, while SpriteTreeDiskLoadTask is successful")
            }
            val fbObject = dobTreeTask.resource as DisplayObjectData
            displayObject = fbObject
            textureLoadTask.requireTexture().apply {
                name = path
                drawer = SpriteTree(
                    this,
                    fbObject
                )
            }
        } else if (::textureLoadTask.isInitialized) {
            textureLoadTask.texture?.release()
        }
    }

    override fun toString(): String {
        return super.toString() + ", path=$path"
    }

    /** The loaded tree (the task's drawer); null until the load succeeds. */
    val spriteTree: SpriteTree? get() = drawer
}
