/*
 * Loads a texture atlas as a composite task. A child CompositeTask runs an image task for the png
 * and an FbLoader task for the .bin frame data. Once both succeed, an ImmediateTask is added that
 * finishes only after the atlas has been built on the renderer's thread. The source is either a
 * path, which can be placed under a resolution folder, or a pair of resource locators. whenReady
 * callbacks wait in a list until doFinish.
 */
package rs.lib.mp.pixi

import fb.AtlasData
import fb.BinLoadTask
import fb.FbLoader
import graphics.MarkerOptions
import platform.ResourceLocator
import debug.DebugFlags
import rs.core.p
import rs.core.task.CompositeTask
import rs.core.task.ImmediateTask
import rs.core.task.RsTask
import rs.core.task.TaskEvent

open class TextureAtlasLoadTask : CompositeTask {
    private var mipLevel = 1

    /**
     * When this is not -1, doInit inserts DpiUtils.resolutionFolders()[resolutionIndex] into the
     * path, and buildAtlasFor stores it as the texture's textureUnit.
     */
    @JvmField
    var resolutionIndex: Int = -1

    @JvmField
    var scale: Float = 1f
    /**
     * Keeps the task name in step with the path.
     */
    var path: String? = null
        set(value) {
            field = value
            name = "TextureAtlasLoadTask, path=$field"
        }
    @get:JvmName("atlasValue")
    var atlas: TextureAtlas? = null
        private set

    /** The loaded atlas; null until it has loaded, or when it failed. */
    fun getAtlas(): TextureAtlas? = atlas
    @JvmField
    var minSize = -1 // minimal texture height
    private var textureOptions: MpTexture? = null
    private var textureParams: MarkerOptions? = null
    private var extension = "png"
    private var pngPath: String? = null
    private var pngResourceLocator: ResourceLocator? = null
    private var binResourceLocator: ResourceLocator? = null
    /**
     * Filled by whenReady before the task finishes, and emptied in doFinish.
     */
    private val pendingCallbacks = mutableListOf<AtlasCallback>()

    protected var renderer: GlRenderStage
        private set
    private lateinit var mainTask: CompositeTask
    private lateinit var textureTask: TextureTask
    private lateinit var binLoadTask: BinLoadTask
    var isUiMode = false

    constructor(renderer: GlRenderStage, path: String, mipLevel: Int) {
        this.renderer = renderer
        name = "TextureAtlasLoadTask, path=$path"
        this.mipLevel = mipLevel
        this.path = path
    }

    constructor(
        renderer: GlRenderStage,
        pngResourceLocator: ResourceLocator,
        binResourceLocator: ResourceLocator,
        mipLevel: Int,
    ) {
        this.renderer = renderer
        this.pngResourceLocator = pngResourceLocator
        this.binResourceLocator = binResourceLocator
        this.mipLevel = mipLevel
    }

    /**
     * Needs a finished texture task. Copies resolutionIndex, scale and path onto the texture, and
     * uses atlas index 0 when there are no textureParams.
     */
    private fun buildAtlasFor(structure: AtlasData): TextureAtlas {
        val texture: MpTexture = textureTask.requireTexture()
        texture.textureUnit = this.resolutionIndex
        texture.scale = this.scale
        texture.name = this.path
        return createAtlas(texture, structure, textureParams?.index() ?: 0)
    }

    /**
     * Reached once the task has finished: a successful task passes its atlas; otherwise the atlas
     * is built on the caller's thread if both child tasks succeeded, and null is reported when
     * either failed.
     */
    private fun deliverAtlas(callback: AtlasCallback) {
        if (this.isSuccess) {
            callback.onAtlasReady(atlas)
            return
        }
        // binLoadTask and textureTask are lateinit, so this path assumes doInit created both.
        val bin = binLoadTask
        if (!bin.isSuccess) {
            callback.onAtlasReady(null)
            return
        }
        val tex = textureTask
        if (!tex.isSuccess) {
            callback.onAtlasReady(null)
            return
        }
        atlas = buildAtlasFor(bin.resource as AtlasData)
        // The bin task leaves the composite once its frame data is in the atlas.
        remove(bin)
        callback.onAtlasReady(atlas)
    }

    protected open fun createAtlas(texture: MpTexture, structure: AtlasData, i: Int): TextureAtlas {
        return TextureAtlas(texture, structure, i)
    }

    /**
     * Before the task finishes the callback is queued; afterwards it is answered at once.
     */
    fun whenReady(callback: AtlasCallback) {
        if (!isFinished) {
            pendingCallbacks.add(callback)
            return
        }
        deliverAtlas(callback)
    }

    fun requireAtlas(): TextureAtlas = checkNotNull(atlas)

    override fun doDispose() {
        // After success the atlas holds the texture; otherwise any texture the child loaded is
        // released directly.
        if (isSuccess) {
            atlas?.releaseTexture()
        }
        // These checks cover doInit returning before it creates the children, as with no source or
        // a disposed renderer.
        if (::textureTask.isInitialized) {
            val textureTask = this.textureTask
            if (!textureTask.isFinished) {
                textureTask.cancel()
            }
            if (!isSuccess) {
                textureTask.texture?.release()
            }
        }
        if (::binLoadTask.isInitialized) {
            val binLoadTask = this.binLoadTask
            if (!binLoadTask.isFinished) {
                binLoadTask.cancel()
            }
        }
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        // Taking a snapshot before clearing means a callback that calls whenReady cannot change
        // the list being iterated.
        val callbacks = pendingCallbacks.toList()
        pendingCallbacks.clear()
        callbacks.forEach { it.onAtlasReady(atlas) }
        if (DebugFlags.isDebug) {
            p("TextureAtlasLoadTask.doFinish(), path=$path, name=$name")
        }
    }

    override fun doInit() {
        pngPath = null
        var atlasPath: String? = path
        val pngResourceLocator = pngResourceLocator
        if (atlasPath == null && pngResourceLocator == null) {
            return
        }
        if (renderer.isDisposed()) {
            cancel()
            return
        }
        mainTask = CompositeTask()
        mainTask.name = "TextureAtlasLoadTask.mainTask"
        if (resolutionIndex != -1) {
            val fullPath = atlasPath ?: throw IllegalStateException("Required value was null.")

            // the resolution folder is inserted after the first path segment
            val separatorIndex = fullPath.indexOf("/")
            // For path a/b/icons and folder F, bundle is a and basePath is b/icons, giving
            // a/F/b/icons. A path with no slash, such as icons, becomes F/icons.
            val bundle = if (separatorIndex != -1) {
                fullPath.substring(0, separatorIndex)
            } else {
                null
            }
            val basePath = if (separatorIndex != -1) {
                fullPath.substring(separatorIndex + 1)
            } else {
                fullPath
            }

            val dpi = DpiUtils.resolutionFolders()[resolutionIndex]
            var updatedPath = "$dpi/$basePath"
            if (bundle != null) {
                updatedPath = "$bundle/$updatedPath"
            }
            atlasPath = updatedPath
        }
        // The png and the bin are read from the same base: atlasPath plus .png and .bin.
        if (atlasPath != null) {
            if (extension == "png") {
                pngPath = "$atlasPath.png"
            }
            val path = pngPath
            if (path != null) {
                val textureTask = ImageFactory.createImageFromLocator(renderer, ResourceLocator(path))
                textureTask.mipLevel = mipLevel
                textureTask.minSize = this.minSize
                textureTask.textureOptions = textureOptions
                textureTask.textureParams = textureParams
                this.textureTask = textureTask
                mainTask.add(textureTask)
            }
            val binTask = FbLoader.createTask(ResourceLocator("$atlasPath.bin"), "FbTextureAtlas")
            mainTask.add(binTask)
            binLoadTask = binTask
        } else if (pngResourceLocator != null) {
            name = "TextureAtlasLoadTask, pngResourceId=$pngResourceLocator"
            val textureTask = ImageFactory.createImageFromLocator(renderer, pngResourceLocator)
            textureTask.mipLevel = mipLevel
            textureTask.minSize = this.minSize
            textureTask.textureOptions = textureOptions
            textureTask.textureParams = textureParams
            textureTask.isUiMode = isUiMode
            this.textureTask = textureTask
            mainTask.add(textureTask)

            val binTask = FbLoader.createTask(
                binResourceLocator ?: throw IllegalStateException("Required value was null."),
                "FbTextureAtlas",
            )
            mainTask.add(binTask)
            binLoadTask = binTask
        }
        // When cancelled, this returns silently; on error it only logs. On success, glTask keeps
        // this task unfinished until the atlas exists.
        mainTask.onFinishCallback = object  : RsTask.FinishCallback {

            override fun onFinish(e: TaskEvent) {
                if (mainTask.isCancelled) return
                if (mainTask.error != null) {
                    val error = mainTask.error

                    val currentPath = path
                    p("TextureAtlasLoadTask error=$error, path=$currentPath")
                    return
                }
                val glTask = ImmediateTask()
                glTask.name = "TextureAtlasLoadTask, glTask"
                add(glTask)
                val threadController = renderer.threadController
                // Skips building when the task was cancelled or disposed before the posted block
                // runs.
                threadController.post {
                    if (isCancelled) {
                        return@post
                    }
                    if (isDisposed) {
                        return@post
                    }
                    val structure = binLoadTask.resource as AtlasData
                    atlas = buildAtlasFor(structure)
                    glTask.done()
                }
            }
        }
        add(mainTask)
    }



    /**
     * Receives the atlas, or null when it could not be loaded.
     */
    interface AtlasCallback {
            fun onAtlasReady(atlas: TextureAtlas?)
        }

}
