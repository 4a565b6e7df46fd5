package rs.lib.mp.pixi

import graphics.MarkerOptions
import rs.core.RsError
import rs.core.task.CompositeTask

/** A task whose result is a texture. */
abstract class TextureTask : CompositeTask() {
    var texture: MpTexture? = null

    /** MpTexture flags the texture is created with (filtering, mipmaps, wrapping). */
    var flags = 0

    /** Where the load stands: 0 not loaded, 1 loaded, 2 failed. */
    var loadState = 0

    /** The error of a failed load. */
    var loadResult: RsError? = null

    /** Higher loads go first. */
    var priority = 0

    /** How many times a failed load is tried again. */
    var retryLimit = 0

    /** Mip level and minimal height the texture is made with. */
    var mipLevel = 0

    var minSize = -1

    /** A texture to load into instead of a new one. */
    var textureOptions: MpTexture? = null

    var textureParams: MarkerOptions? = null

    /** Loaded for the UI (the UI atlas). */
    var isUiMode = false

    fun requireTexture(): MpTexture = checkNotNull(texture)

    /** Makes a new task that loads the texture again, as after the GL context was lost. */
    open class Loader(private val createTask: () -> TextureTask) {
        open val task: TextureTask
            get() = createTask()
    }

    /** A loader that makes the new task itself. */
    abstract class Copy : Loader({ error("unused") }) {
        abstract fun createTask(): TextureTask

        override val task: TextureTask
            get() = createTask()
    }

    /** The layer the texture is loaded for; a task that loads it again keeps it. */
    var layer = 0

    @JvmName("assignLayer")
    fun setLayer(value: Int) {
        layer = value
    }

    /** The loaded texture; null until loaded. */
    fun texture(): MpTexture? = texture
}

/** A task that loads a picture into a texture (what ImageFactory makes). */
typealias BitmapTextureLoadTask = TextureTask
