/*
 * Wraps either another texture task or a texture that is already available. It retains the texture
 * once and, when finishing, copies the watched task's texture, flags, load state and result.
 */
package rs.lib.mp.pixi

import rs.core.task.TaskEvent

class TextureLoadWatcherTask : TextureTask {
    private var textureRetained = false
    private var masterTask: TextureTask? = null

    constructor(masterTask: TextureTask) : super() {
        this.masterTask = masterTask
        val texture = masterTask.texture
        if (texture != null) {
            texture.retain()
            textureRetained = true
        }
    }

    constructor(texture: MpTexture) : super() {
        texture.retain()
        textureRetained = true
        this.texture = texture

        flags = texture.flags
    }

    override fun doFinish(e: TaskEvent) {
        val masterTask = masterTask
        if (masterTask != null) {
            val texture = masterTask.texture
            if (texture != null) {
                // textureRetained stops a texture already retained in the constructor from being
                // retained a second time.
                if (!textureRetained) texture.retain()
            }
            this.texture = texture
            flags = masterTask.flags
            loadState = masterTask.loadState
            loadResult = masterTask.loadResult
        }
    }

    override fun doInit() {
        name = "MpBitmapTextureLoadWatcherTask"
        setWatcher(true)
        // With the texture constructor there is no watched task, so only the name and the watcher
        // flag are set.
        masterTask?.let {
            add(it)
        }
    }
}
