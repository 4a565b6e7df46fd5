/*
 * Tracks the GL textures of one GlRenderStage, caches textures loaded from paths and keeps the sum
 * of their GPU memory. MpTexture registers itself when it gets data or a GL id and unregisters
 * when it is disposed. load() reuses a cached texture or a running load for the same path before
 * starting a new one. invalidateTextures() drops every GL id and reruns the loaders in one
 * composite task, and disposeAll() force-disposes whatever textures are left.
 */
package rs.lib.mp.pixi

import logging.Log
import rs.core.event.BooleanSignal
import rs.core.p
import rs.core.task.CompositeTask

open class MpTextureManager {
    /**
     * Sum of the textures' gpuMemory; each MpTexture adds and subtracts its own share, and
     * invalidateTextures sets it to zero.
     */
    var memoryUsage = 0
    var reloadTask: CompositeTask? = null
        private set
    val renderer: GlRenderStage
    @JvmField
    val invalidateSignal: BooleanSignal = BooleanSignal()

    /**
     * Loads in flight, keyed by path; each entry is removed when its load finishes.
     */
    private val loadingTasks: MutableMap<String, TextureTask> = LinkedHashMap()
    val textures: ArrayList<MpTexture> = ArrayList()
    /**
     * Successful loads keyed by path; unregister removes a texture from it.
     */
    private val loadedTextures: MutableMap<String, MpTexture> = LinkedHashMap()

    constructor(renderer: GlRenderStage) {
        this.renderer = renderer
    }

    fun contains(texture: MpTexture): Boolean {
        return textures.contains(texture)
    }

    open fun disposeAll() {
        // Iterates over a copy because each disposeUnsafe ends in unregister, which removes the
        // texture from textures.
        for (texture in ArrayList(textures)) {
            Log.putString("texture", texture.toString())
            Log.error(IllegalStateException("Texture has not been disposed naturally"))
            texture.disposeUnsafe()
        }
        textures.clear()
        loadedTextures.clear()
        reloadTask = null
    }

    /**
     * Sets each texture's glId to -1 without deleting anything, so later create() calls allocate
     * new names, and adds each texture's loader to one composite reload task. Listeners receive
     * invalidateSignal before that task starts.
     */
    fun invalidateTextures() {
        if (TextureDebug.enabled) p("RELOAD TEXTURES, TextureManager.invalidateTextures(), textures.size()=" + textures.size + ", name=" + renderer.name)
        memoryUsage = 0
        val task = CompositeTask()
        task.name = "TextureManager.ReloadTask"
        reloadTask = task
        for (i in 0 until textures.size) {
            val texture = textures[i]
            texture.glId = -1
            val loadTask = texture.loadTask ?: continue
            val newTask = loadTask.task
            newTask.threadController.checkThread()
            task.add(newTask, true)
        }
        invalidateSignal.dispatch(null)
        task.start()
    }

    fun load(path: String, priority: Int, retryLimit: Int = 0): TextureTask {
        return load(renderer, path, priority, retryLimit)
    }

    /**
     * A cached texture or a pending load for the same path returns a watcher instead of starting a
     * second load; retryLimit and start() apply to whichever task is returned.
     */
    fun load(renderer: GlRenderStage, path: String, priority: Int, retryLimit: Int = 0): TextureTask {
        val result = loadedTextures[path]
        if (result != null) {
            return TextureLoadWatcherTask(result)
        }
        val pendingTask: TextureTask? = loadingTasks[path]
        val loadTask: TextureTask
        if (pendingTask != null) {
            loadTask = TextureLoadWatcherTask(pendingTask)
        } else {
            val newTask = ImageFactory.createImageFromPath(renderer, path)
            loadTask = newTask
            newTask.priority = priority
            loadingTasks[path] = loadTask
            // When the load finishes, the path leaves the pending map and, on success, the texture
            // is cached so that later calls return at once.
            loadTask.onFinishSignal.add {
                loadingTasks.remove(path)
                if (loadTask.isSuccess) {
                    val texture = loadTask.requireTexture()
                    loadedTextures[path] = texture
                }
            }
        }
        loadTask.retryLimit = retryLimit
        loadTask.start()
        return loadTask as TextureTask
    }

    /**
     * Skipped with a logged error if the renderer is disposed; it must run on the renderer thread
     * and throws if the texture is registered a second time.
     */
    fun register(texture: MpTexture) {
        if (renderer.isDisposed()) {
            Log.error(IllegalStateException("PixiRenderer is already disposed, skipped"))
            return
        }
        renderer.threadController.checkThread()
        if (TextureDebug.enabled) p("registerTexture(), name=" + texture.name + ", renderer.name=" + renderer.name)
        if (textures.contains(texture)) {
            throw RuntimeException("Texture is already registered")
        }
        textures.add(texture)
    }

    /**
     * Removes the texture from the list; its gl texture, if any, is deleted by a frame start task.
     * @param texture
     */
    fun unregister(texture: MpTexture) {
        val threadController = renderer.threadController
        threadController.checkThread()
        // The deletion is deferred to the next frame start and checks glId again, because the
        // texture may already have deleted it.
        if (texture.hasGlId()) {
            renderer.postFrameStartTask {
                if (texture.glId != -1) {
                    texture.deleteGlTexture()
                }
            }
        } else if (TextureDebug.enabled) {
            p("Unregister texture, texture was not bind, name=" + texture.name + ", skipped, name=" + renderer.name)
        }
        textures.remove(texture)
        // Removes every cache entry that points at this texture, whatever its path.
        loadedTextures.values.removeAll { it == texture }
    }

    open fun onCleanup() {

    }
}
